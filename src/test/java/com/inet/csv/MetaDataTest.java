/*
 * Checks the driver's DatabaseMetaData over a folder that holds orders.csv, people.txt and a
 * subfolder sub with other.csv. The folder is the catalog and the subfolder is a schema. A
 * schema.ini section gives orders.csv typed columns, which getColumns then reports. The last test
 * switches DriverManager's log writer on and off around a few statement calls and compares the
 * captured text.
 */
package com.inet.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * DatabaseMetaData, and the driver's log.
 */
public class MetaDataTest extends CsvTestBase {
    /**
     * Runs before each test, so every test starts with these four files and a fresh connection.
     */
    @Before
    public void writeTables() throws Exception {
        write("schema.ini", "[orders.csv]\r\nCol1=id INTEGER NOT NULL\r\nCol2=price DECIMAL(8,2)\r\nCol3=item VARCHAR(10)\r\n");
        write("orders.csv", "id,price,item\r\n1,2.5,pen\r\n");
        write("people.txt", "name\r\nAnn\r\n");
        write("sub/other.csv", "x\r\n");
        connect();
    }

    @Test
    public void listsTablesAndColumns() throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        // A null schema lists only the root folder's tables: both the .csv and the .txt file, but
        // not sub/other.csv.
        assertEquals(Arrays.asList("orders.csv", "people.txt"),
                rows(meta.getTables(null, null, "%", null)).stream().map(row -> row.split("\\|")[2]).sorted().toList());
        // Each getTables row is catalog (the folder path), an empty schema for the root, the table
        // name, the type TABLE and null remarks.
        assertEquals(Arrays.asList(folder.getRoot() + "||orders.csv|TABLE|null"), rows(meta.getTables(null, null, "ord%", null)));
        // The pattern i% picks id and item but not price. The fields after the type name are
        // COLUMN_SIZE (0 for INTEGER, 10 for VARCHAR(10)), NULLABLE (0 for the NOT NULL id, 1 for
        // item) and, near the end, ORDINAL_POSITION 1 and 3.
        assertEquals(Arrays.asList(folder.getRoot() + "||orders.csv|id|4|INTEGER|0|null|0|10|0|null|null|null|null|null|1|YES",
                folder.getRoot() + "||orders.csv|item|12|VARCHAR|10|null|0|10|1|null|null|null|null|null|3|YES"),
                rows(meta.getColumns(null, null, "orders%", "i%")));
        // A schema pattern su% reaches the subfolder, and its rows carry sub as the schema.
        assertEquals(Arrays.asList(folder.getRoot() + "|sub|other.csv|TABLE|null"), rows(meta.getTables(null, "su%", "%", null)));
        // Each row is cut before |12| so that only catalog, schema, table and column are compared.
        assertEquals(Arrays.asList(folder.getRoot() + "|sub|other.csv|x"), rows(meta.getColumns(null, "sub", "oth%", "%")).stream()
                .map(row -> row.substring(0, row.indexOf("|12|"))).toList());
        // With the schema property set to sub, a null schema means the subfolder, so only
        // other.csv's column x is listed.
        connect("schema", "sub");
        assertEquals(Arrays.asList("other.csv|x"), rows(connection.getMetaData().getColumns(null, null, "%", null)).stream()
                .map(row -> row.split("\\|")[2] + "|" + row.split("\\|")[3]).toList());
        // an escaped '_' after '%', a '_' after '%', and a suffix that may not reuse the start
        write("sub/x_y.csv", "k\r\n");
        DatabaseMetaData sub = connection.getMetaData();
        String xy = folder.getRoot() + "|sub|x_y.csv|TABLE|null";
        // The escaped underscore must match a literal '_'; a leading % may match nothing.
        assertEquals(Arrays.asList(xy), rows(sub.getTables(null, "sub", "%x" + sub.getSearchStringEscape() + "_y%", null)));
        assertEquals(Arrays.asList(xy), rows(sub.getTables(null, "sub", "%_y.csv", null)));
        // After the fixed prefix x_y, the remaining .csv must end in y, so nothing matches.
        assertEquals(Arrays.asList(), rows(sub.getTables(null, "sub", "x_y%y", null)));
    }

    @Test
    public void listsCatalogsSchemasAndTableTypes() throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        assertEquals(Arrays.asList(folder.getRoot().toString()), rows(meta.getCatalogs()));
        // Each getSchemas row is the schema name followed by its catalog.
        assertEquals(Arrays.asList("sub|" + folder.getRoot()), rows(meta.getSchemas()));
        ResultSet types = meta.getTableTypes();
        assertEquals("TABLE_TYPE", types.getMetaData().getColumnName(1));
        assertEquals(Types.VARCHAR, types.getMetaData().getColumnType(1));
        assertTrue(types.next());
        assertEquals("TABLE", types.getString("TABLE_TYPE"));
        assertFalse(types.next());
        ResultSet columns = meta.getColumns(null, null, "orders", "price");
        columns.next();
        assertEquals(Types.DECIMAL, columns.getInt("DATA_TYPE"));
        // COLUMN_SIZE comes back from getObject as an Integer and still converts through
        // getBigDecimal.
        assertEquals(Integer.valueOf(8), columns.getObject("COLUMN_SIZE"));
        assertEquals(new BigDecimal("8"), columns.getBigDecimal("COLUMN_SIZE"));
        // Column 9 is DECIMAL_DIGITS, the scale 2 of DECIMAL(8,2).
        assertEquals(2L, columns.getLong(9));
        // Column names in metadata result sets are matched case-sensitively here, so lower-case
        // data_type fails with S0022.
        assertEquals("S0022", state(() -> columns.findColumn("data_type")));
        // TYPE_NAME holds the text DECIMAL, which cannot be read as an int, so getInt fails with
        // S1004.
        assertEquals("S1004", state(() -> columns.getInt("TYPE_NAME")));
    }

    @Test
    public void logsOnlyWhileALogWriterIsSet() throws Exception {
        StringWriter log = new StringWriter();
        PreparedStatement select = connection.prepareStatement("SELECT * FROM orders WHERE id = ?");
        select.setInt(1, 1);
        // Runs before a log writer is set, so it must not appear in the captured log.
        select.executeQuery().close();
        // The PrintWriter flushes on every line, so the text is in the StringWriter as soon as it
        // is logged.
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            select.executeQuery().close();
            connection.prepareStatement("INSERT INTO orders (id) VALUES (2)").executeUpdate();
        } finally {
            DriverManager.setLogWriter(null);
        }
        // Runs after the writer is reset to null, so it must leave no trace.
        connection.createStatement().executeQuery("SELECT * FROM orders").close();
        // The expected log holds the executeQuery, the close of its result set and the
        // executeUpdate. Preparing the INSERT leaves no line. Line ends are normalised to \n so
        // the comparison holds whatever separator println writes.
        assertEquals("[CsvDriver] PreparedStatement.executeQuery(SELECT * FROM orders WHERE id = ?)\n[CsvDriver] ResultSet.close()\n"
                + "[CsvDriver] PreparedStatement.executeUpdate(INSERT INTO orders (id) VALUES (2))\n", log.toString().replace("\r\n", "\n"));
    }
}
