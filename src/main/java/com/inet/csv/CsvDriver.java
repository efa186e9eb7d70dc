/*
 * Registers one driver instance with the DriverManager when the class loads, so loading the class
 * is enough to make jdbc:csv: URLs resolvable. connect cuts the prefix off the URL and hands the
 * rest, the folder, together with the properties to a new CsvConnection. The static helpers give
 * the rest of the package one shared way to print exceptions to the DriverManager log writer, turn
 * any exception into an SQLException and chain warnings.
 */
package com.inet.csv;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs of the form jdbc:csv:&lt;folder&gt;. The properties extension, schema,
 * caseSensitive and readOnly configure the connection.
 */
public class CsvDriver implements Driver {
    /**
     * The match is case-sensitive, and connect cuts off exactly this many chars, so
     * "jdbc:csv:/data" gives the folder "/data".
     */
    static final String URL_PREFIX = "jdbc:csv:";

    static {
        try {
            // A failed registration becomes an ExceptionInInitializerError, so loading the class
            // fails instead of leaving the driver unregistered.
            DriverManager.registerDriver(new CsvDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign URL, rather than throwing, lets the DriverManager go on and
        // try its other registered drivers.
        if (!acceptsURL(url)) return null;
        // A null info is replaced by an empty Properties, so the connection always receives a
        // non-null object.
        return new CsvConnection(url.substring(URL_PREFIX.length()), info == null ? new Properties() : info);
    }

    public boolean acceptsURL(String url) throws SQLException {
        // A null URL gives false here instead of a NullPointerException.
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * True while the DriverManager has a log writer.
     */
    static boolean isLogging() {
        return DriverManager.getLogWriter() != null;
    }

    static void logException(Exception e) {
        // Without a log writer the exception is dropped silently; it is never rethrown from here.
        if (isLogging()) e.printStackTrace(DriverManager.getLogWriter());
    }

    static SQLException toSQLException(Exception e) {
        // An SQLException passes through unchanged and keeps its own state. Any other exception is
        // wrapped with state S1000 and its toString as the message, so an IOException "x" gives
        // "[CsvDriver] java.io.IOException: x".
        if (e instanceof SQLException) return (SQLException) e;
        return new SQLException("[CsvDriver] " + e, "S1000");
    }

    /**
     * Appends a warning to the end of a chain and returns the chain's head.
     */
    static SQLWarning addWarning(SQLWarning chain, SQLWarning warning) {
        // With no chain yet, the new warning becomes the head.
        if (chain == null) return warning;
        // setNextWarning walks to the last link before attaching, so earlier warnings stay in
        // order and the head is returned unchanged.
        chain.setNextWarning(warning);
        return chain;
    }
}
