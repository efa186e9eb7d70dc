/*
 * Gives each test its own temporary folder, helpers that write and read files there (ISO-8859-1 by
 * default), and a connect call that opens a jdbc:csv connection on that folder. A test writes its
 * CSV and schema.ini files first, then connects, then queries. Each result row is flattened to
 * cells joined by '|' so expectations are plain strings, and the open connection is closed after
 * every test.
 */
package com.inet.csv;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Writes the files of a test into a new folder and connects to it through the DriverManager.
 */
public abstract class CsvTestBase {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by connect; a later connect overwrites it, and only the last one is closed after the
     * test.
     */
    Connection connection;

    @After
    public void closeConnection() throws SQLException {
        // Stays null when the test never connected.
        if (connection != null) connection.close();
    }

    void write(String name, String text) throws Exception {
        // Same charset as read uses, so Latin-1 text written here reads back unchanged.
        write(name, text, "ISO-8859-1");
    }

    void write(String name, String text, String charset) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Needed for names in subfolders such as shop/schema.ini.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "ISO-8859-1");
    }

    /**
     * Connects with properties given as name, value, name, value, ...
     */
    Connection connect(String... properties) throws SQLException {
        Properties info = new Properties();
        for (int i = 0; i < properties.length; i += 2) info.setProperty(properties[i], properties[i + 1]);
        // The URL is jdbc:csv: followed by the folder path.
        return connection = DriverManager.getConnection("jdbc:csv:" + folder.getRoot(), info);
    }

    List<String> query(String sql) throws SQLException {
        return rows(connection.createStatement().executeQuery(sql));
    }

    /**
     * Each row as its cells joined by '|'.
     */
    static List<String> rows(ResultSet resultSet) throws SQLException {
        List<String> rows = new ArrayList<>();
        int count = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            StringBuilder row = new StringBuilder();
            // A null cell appends as the text null, as in 2|20|7|15.01.24|null|20|Bob|2.
            for (int i = 1; i <= count; i++) row.append(i > 1 ? "|" : "").append(resultSet.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }

    static String state(ThrowingRunnable action) {
        // Fails the test when the action throws nothing; otherwise returns the SQLState of the
        // thrown exception.
        return assertThrows(SQLException.class, action).getSQLState();
    }
}
