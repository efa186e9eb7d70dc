/*
 * Opens a folder of CSV files as a JDBC connection. The constructor checks that the folder exists
 * and stores the path, file extension, default schema and case flag. It then passes itself to
 * CsvStatement, CsvPreparedStatement and CsvDatabaseMetaData, which can read those settings. There
 * is no transaction or cursor handling: auto-commit is fixed on, commit and rollback do nothing,
 * and most optional JDBC features throw SQLFeatureNotSupportedException. The read-only flag lives
 * in the static CsvDatabase.readOnly, so the constructor and setReadOnly set it for every
 * connection at once, and the last one to write it wins.
 */
package com.inet.csv;

import java.io.File;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to a folder of CSV files. The properties extension (default .csv), schema (a
 * subfolder), caseSensitive and readOnly are read once, here.
 */
public class CsvConnection implements Connection {
    /**
     * The folder path given to the constructor, reported unchanged as the catalog by getCatalog
     * and by CsvDatabaseMetaData.
     */
    String dataDirectory;

    /**
     * Null unless the schema property is set; getSchema returns it as is and setSchema can't
     * change it.
     */
    String defaultSchema;

    /**
     * Falls back to .csv only when the extension property is absent.
     */
    String fileExtension;

    /**
     * Passed on by the metadata as the answer to mixed-case identifier questions.
     */
    boolean caseSensitive;

    /**
     * The static logger of CsvDatabase, so every connection logs through one shared instance.
     */
    CsvLogger logger = CsvDatabase.logger;

    /**
     * Set only by close; isClosed and isValid report it.
     */
    private boolean closed;

    CsvConnection(String dataDirectory, Properties info) throws SQLException {
        // A missing path or a plain file fails here with SQLState 08001, the standard code for a
        // connection that could not be established, before any field is set.
        if (!new File(dataDirectory).isDirectory()) throw new SQLException("[CsvDriver] Folder '" + dataDirectory + "' not found.", "08001");
        this.dataDirectory = dataDirectory;
        this.defaultSchema = info.getProperty("schema");
        this.fileExtension = info.getProperty("extension", ".csv");
        // Boolean.valueOf yields true only for the text true in any letter case, so a missing or
        // misspelt caseSensitive property means false.
        this.caseSensitive = Boolean.valueOf(info.getProperty("caseSensitive"));
        // Writes the static flag shared by all connections: opening another connection without
        // readOnly sets it back to false for every earlier connection as well.
        CsvDatabase.readOnly = Boolean.valueOf(info.getProperty("readOnly"));
    }

    public Statement createStatement() throws SQLException {
        // Only the no-argument form is supported; the overloads that take a result set type or
        // holdability throw.
        return new CsvStatement(this);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The SQL text goes to CsvPreparedStatement together with this connection, and nothing is
        // checked at this point.
        return new CsvPreparedStatement(this, sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String nativeSQL(String sql) throws SQLException {
        // No escape translation is done, so the SQL comes back unchanged.
        return sql;
    }

    /**
     * Ignored, since getAutoCommit always reports true.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
    }

    public boolean getAutoCommit() throws SQLException {
        return true;
    }

    /**
     * There is nothing to commit or roll back: this class keeps no pending changes, which matches
     * the TRANSACTION_NONE reported below.
     */
    public void commit() throws SQLException {
    }

    public void rollback() throws SQLException {
    }

    public void close() throws SQLException {
        // Only marks the connection closed.
        closed = true;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return new CsvDatabaseMetaData(this);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        // Changes the static flag, so it affects every open connection and every
        // CsvDatabaseMetaData, not just this one.
        CsvDatabase.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException {
        return CsvDatabase.readOnly;
    }

    /**
     * Ignored, because the catalog is always the data directory.
     */
    public void setCatalog(String catalog) throws SQLException {
    }

    public String getCatalog() throws SQLException {
        return dataDirectory;
    }

    public void setTransactionIsolation(int level) throws SQLException {
    }

    public int getTransactionIsolation() throws SQLException {
        return TRANSACTION_NONE;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are collected, so getWarnings is always null and clearWarnings has nothing
        // to clear.
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Map<String,Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTypeMap(Map<String,Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setHoldability(int holdability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getHoldability() throws SQLException {
        // Reported even though setHoldability rejects any change.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isValid(int timeout) throws SQLException {
        // The timeout is ignored; the answer depends only on whether close has been called.
        return !closed;
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Thrown for any name and value, without a map of failed properties.
        throw new SQLClientInfoException();
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    public String getClientInfo(String name) throws SQLException {
        return null;
    }

    public Properties getClientInfo() throws SQLException {
        // Returns a fresh empty Properties on each call, so changes made to it are not kept.
        return new Properties();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setSchema(String schema) throws SQLException {
        // The schema is fixed by the connection property; getSchema returns that value or null.
        throw new SQLFeatureNotSupportedException();
    }

    public String getSchema() throws SQLException {
        return defaultSchema;
    }

    public void abort(Executor executor) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // S1000 is the general-error SQLState; no interface is ever unwrapped, which matches
        // isWrapperFor returning false.
        throw new SQLException("[CsvDriver] Not a wrapper for " + iface, "S1000");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
}
