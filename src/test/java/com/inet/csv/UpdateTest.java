/*
 * Tests INSERT ... SELECT and UPDATE against t.csv and an empty copy.csv, both typed by schema.ini
 * with German short dates. Each statement's return value is the number of rows written. The tests
 * then read the data back by query, or read t.csv's raw text, to see what was stored and in which
 * format. Values that do not fit their target column, and selects with too many columns, must be
 * rejected with an SQLState.
 */
package com.inet.csv;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * INSERT ... SELECT and UPDATE.
 */
public class UpdateTest extends CsvTestBase {
    @Before
    public void writeTables() throws Exception {
        // copy differs from t in a wider name, VARCHAR(8), and a DOUBLE price in place of
        // DECIMAL(8,2).
        write("schema.ini", "[t.csv]\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=id INTEGER NOT NULL\r\nCol2=name VARCHAR(5)\r\nCol3=price DECIMAL(8,2)\r\n"
                + "Col4=day DATE\r\n[copy.csv]\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=id INTEGER NOT NULL\r\nCol2=name VARCHAR(8)\r\nCol3=price DOUBLE\r\n"
                + "Col4=day DATE\r\n");
        // Row 3's name is written with spaces and single quotes but reads back as Cy, and its
        // price is empty.
        write("t.csv", "id,name,price,day\r\n1,\"Ann\",2.50,15.01.24\r\n2,Bob,4,\r\n3, 'Cy' ,,03.02.24\r\n");
        write("copy.csv", "id,name,price,day\r\n");
        connect();
    }

    @Test
    public void insertsTheRowsOfASelect() throws Exception {
        Statement statement = connection.createStatement();
        // Rows 1 and 3 match. Row 1 gives 11, Ann, 2.50*2 = 5. Row 3 gives 13, Cy, null*2 = null.
        assertEquals(2, statement.executeUpdate("INSERT INTO copy SELECT id + 10, name, price * 2, day FROM t WHERE id <> 2"));
        // The column list may reorder targets; only Bob has price 4, and the unlisted price and
        // day stay null.
        assertEquals(1, statement.executeUpdate("INSERT INTO copy (name, id) SELECT name, id FROM t WHERE price = 4"));
        assertEquals(Arrays.asList("11|Ann|5|15.01.24", "13|Cy|null|03.02.24", "2|Bob|null|null"), query("SELECT * FROM copy"));
        // t's prices, 2.50 and the empty price of row 3, cannot be stored in the NOT NULL INTEGER
        // id.
        assertEquals("S1009", state(() -> statement.executeUpdate("INSERT INTO t (id) SELECT price FROM t")));
        // One target column but two selected columns fails with 21S01.
        assertEquals("21S01", state(() -> statement.executeUpdate("INSERT INTO copy (id) SELECT id, name FROM t")));
    }

    @Test
    public void updatesTheMatchingRowsOnly() throws Exception {
        Statement statement = connection.createStatement();
        // Rows 2 and 3 match. Bob's price becomes 4*2+1 = 9, while row 3's null price stays null.
        assertEquals(2, statement.executeUpdate("UPDATE t SET price = price * 2 + 1, name = 'Z' WHERE id >= 2"));
        // Row 1 keeps its original text, "Ann" and 2.50 included. Changed names are written
        // quoted.
        assertEquals("id,name,price,day\r\n1,\"Ann\",2.50,15.01.24\r\n2,\"Z\",9,\r\n3,\"Z\",,03.02.24\r\n", read("t.csv"));
        assertEquals(0, statement.executeUpdate("UPDATE t SET id = 7 WHERE 1 = 0"));
        // NULL is refused for the NOT NULL id.
        assertEquals("S1009", state(() -> statement.executeUpdate("UPDATE t SET id = NULL")));
        // toolong has 7 characters, more than VARCHAR(5) allows.
        assertEquals("S1009", state(() -> statement.executeUpdate("UPDATE t SET name = 'toolong'")));
        // The text date is parsed in the table's de_DE short style and set on all three rows.
        assertEquals(3, statement.executeUpdate("UPDATE t SET day = '01.03.24'"));
        assertEquals(Arrays.asList("1|Ann|2.50|01.03.24", "2|Z|9|01.03.24", "3|Z|null|01.03.24"), query("SELECT * FROM t"));
    }

    @Test
    public void numbersParametersAsTheTextShowsThem() throws Exception {
        // Markers are numbered left to right as they appear in the SQL text: 1 is added to id, 2
        // multiplies price, 3 is matched against id and 4 against name.
        PreparedStatement insert = connection.prepareStatement("INSERT INTO copy (id, price, name) SELECT id + ?, ? * price, name FROM t WHERE id = ? OR name = ?");
        insert.setInt(1, 100);
        insert.setInt(2, 3);
        insert.setInt(3, 1);
        insert.setString(4, "Bob");
        assertEquals(2, insert.executeUpdate());
        // Ann: id 1+100 = 101, price 3*2.50 = 7.5. Bob: 102, 3*4 = 12. day was not listed, so it
        // stays null.
        assertEquals(Arrays.asList("101|Ann|7.5|null", "102|Bob|12|null"), query("SELECT * FROM copy"));
        PreparedStatement update = connection.prepareStatement("UPDATE t SET price = ?, name = ? WHERE id = ? OR price > ?");
        update.setDouble(1, 0.5);
        update.setString(2, "New");
        update.setInt(3, 3);
        update.setInt(4, 3);
        // Row 2 matches through price 4 > 3 and row 3 through id = 3. Row 1's 2.50 is not above 3.
        assertEquals(2, update.executeUpdate());
        assertEquals(Arrays.asList("1|Ann|2.50|15.01.24", "2|New|0.5|null", "3|New|0.5|03.02.24"), query("SELECT * FROM t"));
    }
}
