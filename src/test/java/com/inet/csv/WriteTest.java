/*
 * Tests CREATE TABLE, DROP TABLE and INSERT ... VALUES by reading back both the data and the files
 * they leave. create makes a fresh connection and a five-column table t, whose schema.ini section
 * is written by the driver. readBack reads t back through typed getters. Other tables are prepared
 * in schema.ini by the test itself to check writing in their own separator, charset, locale and
 * fixed widths. Values that do not fit a column must be refused before anything is written, and
 * read-only mode must block every kind of change.
 */
package com.inet.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * CREATE TABLE, DROP TABLE and INSERT ... VALUES.
 */
public class WriteTest extends CsvTestBase {
    /**
     * Opens a new connection and creates t, so each caller starts with an empty table whose
     * columns have known types.
     */
    private Statement create() throws Exception {
        Statement statement = connect().createStatement();
        statement.executeUpdate("CREATE TABLE t (id INTEGER NOT NULL, name VARCHAR(8), price DECIMAL(8,2), day DATE, at TIMESTAMP)");
        return statement;
    }

    /**
     * Reads each column with its typed getter, so each value shows the Java type the driver
     * returns, such as the ".0" that Timestamp.toString adds.
     */
    private List<String> readBack() throws Exception {
        List<String> rows = new ArrayList<>();
        ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM t");
        while (resultSet.next()) {
            rows.add(resultSet.getInt(1) + "|" + resultSet.getString(2) + "|" + resultSet.getBigDecimal(3) + "|" + resultSet.getDate(4) + "|"
                    + resultSet.getTimestamp(5));
        }
        return rows;
    }

    @Test
    public void createsAndDropsTables() throws Exception {
        Statement statement = create();
        // A new table's file holds only the header line.
        assertEquals("id,name,price,day,at\r\n", read("t.csv"));
        // CREATE TABLE writes a schema.ini section with header and format settings and one ColN
        // line per column.
        assertTrue(read("schema.ini").contains("[t.csv]\r\nColNameHeader=True\r\nFormat=CSVDelimited\r\nCol1=id INTEGER NOT NULL\r\n"
                + "Col2=name VARCHAR(8)\r\nCol3=price DECIMAL(8,2)\r\nCol4=day DATE\r\n"));
        // Creating a table that already exists fails with S0001.
        assertEquals("S0001", state(() -> statement.executeUpdate("CREATE TABLE t (id INTEGER)")));
        statement.executeUpdate("DROP TABLE t");
        assertFalse(new File(folder.getRoot(), "t.csv").exists());
        // DROP TABLE deletes the file and removes its schema.ini section.
        assertFalse(read("schema.ini").contains("t.csv"));
        assertEquals("S0002", state(() -> statement.executeUpdate("DROP TABLE t")));
    }

    @Test
    public void insertsLiteralsAndParameters() throws Exception {
        Statement statement = create();
        // The literal holds a double quote and a comma, and both must survive the round trip.
        assertEquals(1, statement.executeUpdate("INSERT INTO t VALUES (1, 'a \"b\",', -12.5, NULL, NULL)"));
        // Columns left out of the list are stored as null.
        statement.executeUpdate("INSERT INTO t (name, id) VALUES ('x', 2)");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO t (id, name, price, day, at) VALUES (?, ?, ?, ?, ?)");
        insert.setInt(1, 3);
        insert.setString(2, "y");
        insert.setBigDecimal(3, new BigDecimal("7.25"));
        insert.setDate(4, Date.valueOf("2024-01-15"));
        insert.setTimestamp(5, Timestamp.valueOf("2024-02-03 10:30:00"));
        assertEquals(1, insert.executeUpdate());
        insert.setInt(1, 4);
        insert.setNull(2, Types.VARCHAR);
        insert.setNull(3, Types.DECIMAL);
        insert.setNull(4, Types.DATE);
        insert.setNull(5, Types.TIMESTAMP);
        insert.executeUpdate();
        // Row 1's price reads as -12.5, row 3's timestamp gains the .0 fraction, and unset or null
        // values read as null.
        assertEquals(Arrays.asList("1|a \"b\",|-12.5|null|null", "2|x|null|null|null", "3|y|7.25|2024-01-15|2024-02-03 10:30:00.0", "4|null|null|null|null"),
                readBack());
    }

    @Test
    public void writesInTheFormatOfTheTable() throws Exception {
        // semi.csv uses ';', UTF-8 and German short dates. fixed.csv has no header and widths 3
        // and 4.
        write("schema.ini", "[semi.csv]\r\nFormat=Delimited(;)\r\nCharacterSet=UTF-8\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=name VARCHAR\r\nCol2=day DATE\r\n"
                + "[fixed.csv]\r\nFormat=FixedLength\r\nColNameHeader=False\r\nCol1=id INTEGER(3)\r\nCol2=name VARCHAR(4)\r\n");
        // The last row ends without a line break, and the insert must still begin a new line.
        write("semi.csv", "name;day\r\n\u00c4;01.01.24", "UTF-8");
        // The empty file is an empty fixed-width table.
        write("fixed.csv", "");
        connect();
        PreparedStatement insert = connection.prepareStatement("INSERT INTO semi VALUES (?, ?)");
        insert.setString(1, "\u00d6;l");
        insert.setDate(2, Date.valueOf("2024-01-15"));
        insert.executeUpdate();
        connection.createStatement().executeUpdate("INSERT INTO fixed VALUES (7, 'ab')");
        // The text from read is turned back into bytes with ISO-8859-1 and decoded as UTF-8. The
        // value holding ';' is quoted, and the date is written as 15.01.24.
        assertEquals("name;day\r\n\u00c4;01.01.24\r\n\"\u00d6;l\";15.01.24\r\n", new String(read("semi.csv").getBytes("ISO-8859-1"), "UTF-8"));
        // Both values are written left-aligned and padded with spaces to widths 3 and 4.
        assertEquals("7  ab  \r\n", read("fixed.csv"));
        assertEquals(Arrays.asList("7|ab"), query("SELECT * FROM fixed"));
    }

    @Test
    public void rejectsValuesThatDoNotFitTheirColumn() throws Exception {
        Statement statement = create();
        // NULL for the NOT NULL id fails.
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t VALUES (NULL, 'a', 1, NULL, NULL)")));
        // Leaving out the NOT NULL id fails.
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t (name) VALUES ('a')")));
        // abcdefghi has 9 characters, more than VARCHAR(8) allows.
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t (id, name) VALUES (1, 'abcdefghi')")));
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t (id, price) VALUES (1, 'abc')")));
        // 1.234 has three decimals, more than the scale 2 of DECIMAL(8,2).
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t (id, price) VALUES (1, 1.234)")));
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t (id, day) VALUES (1, 'someday')")));
        PreparedStatement insert = connection.prepareStatement("INSERT INTO t (price, id) VALUES (?, ?)");
        // Marker 2 is bound to id, so each setter is checked against INTEGER NOT NULL when it is
        // called.
        assertEquals("S1009", state(() -> insert.setNull(2, Types.INTEGER)));
        assertEquals("S1009", state(() -> insert.setString(2, "x")));
        assertEquals("S1009", state(() -> insert.setDate(2, Date.valueOf("2024-01-15"))));
        insert.setInt(2, 1);
        // Marker 1 is still unset, so executing fails with S1093.
        assertEquals("S1093", state(insert::executeUpdate));
        // None of the refused inserts wrote a row.
        assertEquals(Arrays.asList(), readBack());
    }

    @Test
    public void checksEachParameterAgainstItsOwnColumn() throws Exception {
        // The column any has the type NULL.
        write("schema.ini", "[s.csv]\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=id INTEGER\r\nCol2=text VARCHAR(8)\r\nCol3=any NULL\r\n");
        write("s.csv", "id,text,any\r\n");
        connect();
        PreparedStatement insert = connection.prepareStatement("INSERT INTO s (text, id) VALUES (?, ?)");
        insert.setString(1, "abc");
        insert.setInt(2, 1);
        insert.executeUpdate();
        // A date given for the VARCHAR column text is stored in the table's de_DE short style. id
        // keeps the 1 bound earlier.
        insert.setDate(1, Date.valueOf("2024-01-15"));
        insert.executeUpdate();
        // A time is stored as 10:30.
        insert.setTime(1, Time.valueOf("10:30:00"));
        insert.executeUpdate();
        assertEquals("S1009", state(() -> insert.setTimestamp(1, Timestamp.valueOf("2024-01-15 10:30:00"))));
        PreparedStatement untyped = connection.prepareStatement("INSERT INTO s (any) VALUES (?)");
        // The column with type NULL accepts a date and stores it as 15.01.24.
        untyped.setDate(1, Date.valueOf("2024-01-15"));
        untyped.executeUpdate();
        assertEquals(Arrays.asList("1|abc|null", "1|15.01.24|null", "1|10:30|null", "null|null|15.01.24"), query("SELECT * FROM s"));
    }

    @Test
    public void readOnlyRefusesEveryChange() throws Exception {
        create().executeUpdate("INSERT INTO t (id) VALUES (1)");
        connect("readOnly", "true");
        Statement statement = connection.createStatement();
        for (String sql : Arrays.asList("INSERT INTO t (id) VALUES (2)", "INSERT INTO t SELECT * FROM t", "UPDATE t SET id = 3",
                "CREATE TABLE u (id INTEGER)", "DROP TABLE t")) {
            // Each kind of change, including CREATE and DROP, is refused with S1008.
            assertEquals("S1008", state(() -> statement.executeUpdate(sql)));
        }
        connect();
        // setReadOnly on a normal connection blocks prepared updates the same way as the property
        // does.
        connection.setReadOnly(true);
        PreparedStatement insert = connection.prepareStatement("INSERT INTO t (id) VALUES (?)");
        insert.setInt(1, 2);
        assertEquals("S1008", state(insert::executeUpdate));
        // The row inserted before read-only mode is the only one left.
        assertEquals(Arrays.asList("1"), query("SELECT id FROM t"));
    }
}
