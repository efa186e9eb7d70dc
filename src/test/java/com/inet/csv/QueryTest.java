/*
 * Exercises connecting through jdbc:csv: URLs and reading a single table with plain queries.
 * Connection properties (extension, schema, caseSensitive, readOnly) choose which files count as
 * tables and how names and writes are treated. schema.ini sections give column types, a locale and
 * date style, separators, character sets and fixed-width layouts, and the tests check how each
 * reaches ResultSet getters, warnings and ResultSetMetaData.
 */
package com.inet.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

/**
 * Connecting, and reading one table through Statement.executeQuery.
 */
public class QueryTest extends CsvTestBase {
    @Test
    public void connectsWithItsProperties() throws Exception {
        write("a.txt", "id\r\n1\r\n");
        write("sub/b.csv", "x\r\n2\r\n");
        // Only URLs with the jdbc:csv: prefix are accepted.
        assertTrue(new CsvDriver().acceptsURL("jdbc:csv:/data"));
        assertFalse(new CsvDriver().acceptsURL("jdbc:odbc:data"));
        // The URL names a folder that is not there, so connecting fails with SQLState 08001.
        assertEquals("08001", state(() -> DriverManager.getConnection("jdbc:csv:" + folder.getRoot() + "/none")));
        // With extension .txt the table a maps to a.txt.
        connect("extension", ".txt");
        assertEquals(Arrays.asList("1"), query("SELECT * FROM a"));
        // Column names match regardless of case by default, so ID finds id.
        assertEquals(Arrays.asList("1"), query("SELECT ID FROM a"));
        connect("schema", "sub");
        assertEquals(Arrays.asList("2"), query("SELECT * FROM b"));
        connect("caseSensitive", "true", "extension", ".txt");
        // With caseSensitive true the same ID no longer matches id and fails with S0022.
        assertEquals("S0022", state(() -> query("SELECT ID FROM a")));
        connect("readOnly", "true", "extension", ".txt");
        assertTrue(connection.isReadOnly());
        // A read-only connection refuses the INSERT with S1008.
        assertEquals("S1008", state(() -> connection.createStatement().executeUpdate("INSERT INTO a VALUES (3)")));
    }

    @Test
    public void readsHeaderNamesQuotesAndNulls() throws Exception {
        // Quoted fields may hold the separator and doubled quotes. The empty last field of row 2
        // reads back as null.
        write("people.csv", "id,name,note\r\n1,\"Smith, John\",\"say \"\"hi\"\"\"\r\n2,Bob,\r\n");
        connect();
        assertEquals(Arrays.asList("1|Smith, John|say \"hi\"", "2|Bob|null"), query("SELECT * FROM people"));
        ResultSet rows = connection.createStatement().executeQuery("SELECT note, name AS who FROM people");
        rows.next();
        rows.next();
        assertNull(rows.getString(1));
        assertTrue(rows.wasNull());
        // The alias who is found by label even when written in upper case.
        assertEquals("Bob", rows.getString("WHO"));
        assertFalse(rows.wasNull());
        assertEquals(1, rows.findColumn("note"));
        // Once name is aliased to who, the original name no longer resolves in this result set.
        assertEquals("S0022", state(() -> rows.findColumn("name")));
        assertEquals("S0022", state(() -> query("SELECT nothing FROM people")));
        // An unknown table gives S0002, while an unknown column gives S0022.
        assertEquals("S0002", state(() -> query("SELECT * FROM nothing")));
    }

    @Test
    public void readsTypedColumnsInTheLocaleAndStyleOfSchemaIni() throws Exception {
        // With de_DE and DateStyle SHORT, dates are written like 15.01.24 and timestamps like
        // 15.01.24, 10:30.
        write("schema.ini", "[t.csv]\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=id INTEGER NOT NULL\r\nCol2=price DECIMAL(8,2)\r\n"
                + "Col3=ok BIT\r\nCol4=day DATE\r\nCol5=at TIME\r\nCol6=ts TIMESTAMP\r\n");
        write("t.csv", "id,price,ok,day,at,ts\r\n7,12.5,1,15.01.24,10:30,\"15.01.24, 10:30\"\r\nx,,0,2024-01-15,,\r\n");
        connect();
        ResultSet rows = connection.createStatement().executeQuery("SELECT * FROM t");
        rows.next();
        assertEquals(7, rows.getInt(1));
        assertEquals(Integer.valueOf(7), rows.getObject(1));
        assertEquals(12.5, rows.getDouble(2), 0);
        assertEquals(new BigDecimal("12.5"), rows.getBigDecimal(2));
        // getObject keeps the scale 2 of DECIMAL(8,2) as 12.50, while getBigDecimal returns the
        // parsed 12.5.
        assertEquals(new BigDecimal("12.50"), rows.getObject(2));
        assertTrue(rows.getBoolean(3));
        assertEquals(Date.valueOf("2024-01-15"), rows.getDate(4));
        assertEquals(Time.valueOf("10:30:00"), rows.getTime(5));
        assertEquals(Timestamp.valueOf("2024-01-15 10:30:00"), rows.getTimestamp("ts"));
        // All values of the first row parse, so no warning is recorded.
        assertNull(rows.getWarnings());
        rows.next();
        // The text x is not an integer, so getInt returns 0.
        assertEquals(0, rows.getInt(1));
        assertFalse(rows.getBoolean(3));
        // 2024-01-15 is not in the short German style, so the date comes back as null.
        assertNull(rows.getDate(4));
        // A second warning is chained, so at least two values of this row failed to parse.
        assertNotNull(rows.getWarnings().getNextWarning());
    }

    @Test
    public void readsOtherSeparatorsAndCharacterSets() throws Exception {
        // semi.csv splits on ';' in UTF-8, and tab.csv splits on tabs in the OEM set, which the
        // test writes as Cp850. fixed.csv has no header and takes its widths 3 and 6 from
        // INTEGER(3) and VARCHAR(6).
        write("schema.ini", "[semi.csv]\r\nFormat=Delimited(;)\r\nCharacterSet=UTF-8\r\n[tab.csv]\r\nFormat=TabDelimited\r\nCharacterSet=OEM\r\n"
                + "[fixed.csv]\r\nFormat=FixedLength\r\nColNameHeader=False\r\nCol1=id INTEGER(3)\r\nCol2=name VARCHAR(6)\r\n");
        write("semi.csv", "id;name\r\n1;\"J\u00f6rg;K\"\r\n", "UTF-8");
        write("tab.csv", "id\tname\r\n2\t\u00c4rger\r\n", "Cp850");
        // The second line is shorter than 3+6 characters, and its last field still reads as Bob.
        write("fixed.csv", "  3Ann   \r\n 44Bob\r\n");
        connect();
        assertEquals(Arrays.asList("1|J\u00f6rg;K"), query("SELECT * FROM semi"));
        assertEquals(Arrays.asList("2|\u00c4rger"), query("SELECT * FROM tab"));
        // Padding is trimmed, so "  3" reads as 3 and "Ann   " reads as Ann.
        assertEquals(Arrays.asList("3|Ann", "44|Bob"), query("SELECT * FROM fixed"));
    }

    @Test
    public void limitsRowsFailsWhenClosedAndDescribesColumns() throws Exception {
        write("schema.ini", "[t.csv]\r\nCol1=id INTEGER NOT NULL\r\nCol2=price DECIMAL(8,2)\r\n");
        write("t.csv", "id,price\r\n1,2\r\n3,4\r\n");
        connect();
        Statement statement = connection.createStatement();
        // The limit of 1 cuts the two-row table to its first row.
        statement.setMaxRows(1);
        assertEquals(Arrays.asList("1|2"), rows(statement.executeQuery("SELECT * FROM t")));
        ResultSet rows = statement.executeQuery("SELECT id, price AS cost FROM t");
        ResultSetMetaData meta = rows.getMetaData();
        assertEquals("price", meta.getColumnName(2));
        // getColumnName gives the table's column and getColumnLabel gives the alias.
        assertEquals("cost", meta.getColumnLabel(2));
        assertEquals(Types.DECIMAL, meta.getColumnType(2));
        assertEquals("DECIMAL", meta.getColumnTypeName(2));
        // Precision 8 and scale 2 come from DECIMAL(8,2) in schema.ini.
        assertEquals(8, meta.getPrecision(2));
        assertEquals(2, meta.getScale(2));
        // The NOT NULL id is reported as columnNoNulls and price as columnNullable.
        assertEquals(ResultSetMetaData.columnNoNulls, meta.isNullable(1));
        assertEquals(ResultSetMetaData.columnNullable, meta.isNullable(2));
        rows.close();
        // next on a closed result set fails with SQLState 24000.
        assertEquals("24000", state(rows::next));
    }
}
