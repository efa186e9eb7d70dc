/*
 * Evaluates WHERE clauses over a three-row table t with German short dates, through plain
 * statements and PreparedStatement. The ids helper runs a condition and joins the matching ids in
 * file order, so most checks read as a comma list. The tests cover comparison, arithmetic and
 * AND/OR precedence, the binding of each setter kind to a marker, and the SQLStates for bad
 * markers. They also cover conditions that use no column at all.
 */
package com.inet.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * SELECT ... WHERE through Statement and PreparedStatement.
 */
public class WhereTest extends CsvTestBase {
    @Before
    public void writeTable() throws Exception {
        write("schema.ini", "[t.csv]\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=id INTEGER\r\nCol2=name VARCHAR(10)\r\nCol3=price DOUBLE\r\n"
                + "Col4=day DATE\r\nCol5=at TIME\r\nCol6=ts TIMESTAMP\r\n");
        write("t.csv", "id,name,price,day,at,ts\r\n1,Ann,2.5,15.01.24,10:30,\"15.01.24, 10:30\"\r\n2,Bob,4,03.02.24,,\r\n3,Cy,,,,\r\n");
        connect();
    }

    /**
     * Returns the matching ids in file order joined by commas, or an empty string when no row
     * matches.
     */
    private String ids(String condition) throws SQLException {
        return String.join(",", query("SELECT id FROM t WHERE " + condition));
    }

    @Test
    public void comparesNumbersTextAndDatesWithArithmetic() throws Exception {
        assertEquals("2", ids("id = 2"));
        assertEquals("1,3", ids("id <> 2"));
        // Row 3's price is null and never satisfies a comparison.
        assertEquals("1", ids("price < 3"));
        assertEquals("2", ids("price > 2.5"));
        assertEquals("1,2", ids("price >= 2.5"));
        assertEquals("1,2", ids("id <= 2"));
        // Text compares lexically: Bob and Cy sort after Ann.
        assertEquals("2,3", ids("name > 'Ann'"));
        // The literal is read as the date 1 Feb 2024. Only Bob's 03.02.24 is later; Ann's 15.01.24
        // is earlier and Cy's is null.
        assertEquals("2", ids("day > '01.02.24'"));
        // Row 2: 4*2-2 = 6. Row 1 gives 2.5*2-1 = 4.
        assertEquals("2", ids("price * 2 - id = 6"));
        // Row 1: (1+1)*2 = 4 and 2.5+1.5*1 = 4, because * binds before +. Row 2 gives 6 against
        // 5.5.
        assertEquals("1", ids("(id + 1) * 2 = price + 1.5 * 1"));
        // Row 2: 4/2 = 2 and 2/1-0 = 2. Row 1 gives 1.25 against 1.
        assertEquals("2", ids("price / 2 = id / 1 - 0"));
        // NULL compares false either way
        assertEquals("", ids("price = NULL"));
        // Even <> excludes row 3, whose price is null.
        assertEquals("1,2", ids("price <> 0"));
    }

    @Test
    public void andBindsBeforeOrAndParenthesesFirst() throws Exception {
        // Read as id = 1 OR (id = 2 AND name = 'Bob'), so rows 1 and 2 match.
        assertEquals("1,2", ids("id = 1 OR id = 2 AND name = 'Bob'"));
        assertEquals("1", ids("id = 1 OR id = 2 AND name = 'Cy'"));
        assertEquals("", ids("(id = 1 OR id = 2) AND name = 'Cy'"));
        // The parenthesised part picks row 2, and the trailing OR adds row 3.
        assertEquals("2,3", ids("(id = 1 OR id = 2) AND (name = 'Bob') OR id = 3"));
        // The inner group fails for row 2, whose name is Bob and price 4, so only rows 1 and 3
        // match.
        assertEquals("1,3", ids("id = 1 OR (id = 2 AND (name = 'Cy' OR price = 1)) OR id = 3"));
    }

    @Test
    public void bindsEveryKindOfSetterAndRunsAgain() throws Exception {
        PreparedStatement byId = connection.prepareStatement("SELECT name FROM t WHERE id = ?");
        byId.setInt(1, 1);
        assertEquals(Arrays.asList("Ann"), rows(byId.executeQuery()));
        byId.setLong(1, 2);
        assertEquals(Arrays.asList("Bob"), rows(byId.executeQuery()));
        byId.setDouble(1, 3);
        assertEquals(Arrays.asList("Cy"), rows(byId.executeQuery()));
        byId.setBigDecimal(1, new BigDecimal("1"));
        assertEquals(Arrays.asList("Ann"), rows(byId.executeQuery()));
        // true compares equal to id 1.
        byId.setBoolean(1, true);
        assertEquals(Arrays.asList("Ann"), rows(byId.executeQuery()));
        byId.setObject(1, 2);
        assertEquals(Arrays.asList("Bob"), rows(byId.executeQuery()));
        // Scale 0 turns 2.6 into 3, which picks Cy.
        byId.setObject(1, new BigDecimal("2.6"), Types.DECIMAL, 0);
        assertEquals(Arrays.asList("Cy"), rows(byId.executeQuery()));
        // The text "2" compares equal to the integer id 2.
        byId.setObject(1, "2", Types.VARCHAR);
        assertEquals(Arrays.asList("Bob"), rows(byId.executeQuery()));
        // A null parameter matches no row.
        byId.setNull(1, Types.INTEGER);
        assertEquals(Collections.emptyList(), rows(byId.executeQuery()));
        PreparedStatement byName = connection.prepareStatement("SELECT id FROM t WHERE name = ?");
        byName.setString(1, "Bob");
        assertEquals(Arrays.asList("2"), rows(byName.executeQuery()));
        byName.setBytes(1, "Cy".getBytes());
        assertEquals(Arrays.asList("3"), rows(byName.executeQuery()));
        byName.setAsciiStream(1, new ByteArrayInputStream("Ann".getBytes()), 3);
        assertEquals(Arrays.asList("1"), rows(byName.executeQuery()));
        byName.setBinaryStream(1, new ByteArrayInputStream("Bob".getBytes()), 3);
        assertEquals(Arrays.asList("2"), rows(byName.executeQuery()));
        // The four bytes are two-byte big-endian characters, C and y, so the name compared is Cy.
        byName.setUnicodeStream(1, new ByteArrayInputStream(new byte[] { 0, 'C', 0, 'y' }), 4);
        assertEquals(Arrays.asList("3"), rows(byName.executeQuery()));
        PreparedStatement byDate = connection.prepareStatement("SELECT id FROM t WHERE day = ? OR at = ? OR ts = ?");
        byDate.setDate(1, Date.valueOf("2024-02-03"));
        byDate.setTime(2, Time.valueOf("00:00:00"));
        byDate.setTimestamp(3, Timestamp.valueOf("2024-01-15 10:30:00"));
        // Row 2 matches by its day 03.02.24 and row 1 by its timestamp. No row has the time 00:00.
        assertEquals(Arrays.asList("1", "2"), rows(byDate.executeQuery()));
        byDate.setObject(3, Timestamp.valueOf("2024-01-15 10:30:00"), Types.TIMESTAMP);
        byDate.setObject(1, Date.valueOf("2024-01-15"));
        // Both the new day and the timestamp point at row 1, which is still returned once.
        assertEquals(Arrays.asList("1"), rows(byDate.executeQuery()));
    }

    @Test
    public void reportsParameterErrors() throws Exception {
        PreparedStatement statement = connection.prepareStatement("SELECT id FROM t WHERE id + ? = ? AND name = ?");
        statement.setInt(1, 1);
        statement.setInt(2, 3);
        statement.setString(3, "Bob");
        // id + 1 = 3 with name Bob holds only for row 2.
        assertEquals(Arrays.asList("2"), rows(statement.executeQuery()));
        statement.clearParameters();
        statement.setInt(1, 1);
        // After clearParameters only marker 1 is set, and the error names the first missing one.
        assertEquals("[CsvDriver] Parameter 2 must be set.", assertThrows(SQLException.class, statement::executeQuery).getMessage());
        assertEquals("S1009", state(() -> statement.setInt(0, 1)));
        // The statement has three markers, so 0 and 4 are out of range.
        assertEquals("S1009", state(() -> statement.setInt(4, 1)));
        // Text cannot be added to id, so the setter fails at once with 37000.
        assertEquals("37000", state(() -> statement.setString(1, "a")));
        assertEquals("37000", state(() -> query("SELECT id FROM t WHERE id + 'a' = 1")));
        // A marker in a plain Statement query is a syntax error, 37000.
        assertEquals("37000", state(() -> query("SELECT id FROM t WHERE id = ?")));
    }

    @Test
    public void executeKeepsTheResultSet() throws Exception {
        PreparedStatement statement = connection.prepareStatement("SELECT name FROM t WHERE id > ?");
        statement.setInt(1, 1);
        // execute returns true for a SELECT, and its result set stays available through
        // getResultSet.
        assertTrue(statement.execute());
        assertEquals(Arrays.asList("Bob", "Cy"), rows(statement.getResultSet()));
    }

    @Test
    public void decidesAConditionWithoutColumnsOnce() throws Exception {
        // Conditions with no column are decided before any row is read: false yields no rows, true
        // yields all of them.
        assertEquals("", ids("1 = 0"));
        assertEquals("1,2,3", ids("'a' < 'b'"));
        PreparedStatement statement = connection.prepareStatement("SELECT id FROM t WHERE ? = 1 OR id = 3");
        statement.setInt(1, 1);
        assertEquals(Arrays.asList("1", "2", "3"), rows(statement.executeQuery()));
        statement.setInt(1, 0);
        // With marker 1 now 0 the constant part is false, and only the id = 3 branch keeps a row.
        assertEquals(Arrays.asList("3"), rows(statement.executeQuery()));
        PreparedStatement constant = connection.prepareStatement("SELECT id FROM t WHERE ? = 1");
        constant.setInt(1, 0);
        assertEquals(Collections.emptyList(), rows(constant.executeQuery()));
    }
}
