/*
 * Checks the rows of multi-table SELECTs over small CSV tables whose column types come from
 * schema.ini. It covers equal and unequal join conditions, cross products, AND binding tighter
 * than OR, conditions spanning tables inside an OR, and ORDER BY. The orders, customers and items
 * tables are written and connected before every test. The shop tests then write four more tables
 * into a subfolder and reconnect with the schema property. Where an expectation has no ORDER BY,
 * its rows come in the order of the first table's rows, then the next table's.
 */
package com.inet.csv;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Joins of several tables, and ORDER BY.
 */
public class JoinTest extends CsvTestBase {
    @Before
    public void writeTables() throws Exception {
        // Orders use German short dates (dd.MM.yy), so 12.12.23 is earlier than 05.01.24; empty
        // cells, such as the cid of order 5 or the amount of order 8, read as null.
        write("schema.ini", "[orders.csv]\r\nLocale=de_DE\r\nDateStyle=SHORT\r\nCol1=id INTEGER\r\nCol2=cid INTEGER\r\nCol3=amount DECIMAL(5,2)\r\n"
                + "Col4=day DATE\r\nCol5=note VARCHAR(5)\r\n[customers.csv]\r\nCol1=id INTEGER\r\nCol2=name VARCHAR(5)\r\nCol3=tier INTEGER\r\n"
                + "[items.csv]\r\nCol1=oid INTEGER\r\nCol2=item VARCHAR(5)\r\n");
        write("orders.csv", "id,cid,amount,day,note\r\n1,10,5.5,03.02.24,b\r\n2,20,7,15.01.24,\r\n3,10,2.25,,a\r\n4,30,9,01.03.24,c\r\n"
                + "5,,1,10.01.24,a\r\n6,20,10.75,20.02.24,d\r\n7,40,3,05.01.24,e\r\n8,10,,12.12.23,b\r\n");
        write("customers.csv", "id,name,tier\r\n10,Ann,1\r\n20,Bob,2\r\n40,Cid,1\r\n");
        write("items.csv", "oid,item\r\n1,pen\r\n1,ink\r\n3,cup\r\n6,hat\r\n");
        connect();
    }

    private static List<String> list(String... rows) {
        return Arrays.asList(rows);
    }

    @Test
    public void joinsTwoAndThreeTables() throws Exception {
        // Order 4 (cid 30, no such customer) and order 5 (null cid) drop out, while order 8 with
        // its null amount still joins Ann.
        assertEquals(list("1|Ann", "2|Bob", "3|Ann", "6|Bob", "7|Cid", "8|Ann"),
                query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid = c.id"));
        assertEquals(list("2|20|7|15.01.24|null|20|Bob|2"), query("SELECT * FROM orders, customers WHERE orders.cid = customers.id AND orders.id = 2"));
        // Order 1 has two items, so it yields two rows in items file order; order 6's hat joins
        // Bob.
        assertEquals(list("1|Ann|pen", "1|Ann|ink", "3|Ann|cup", "6|Bob|hat"),
                query("SELECT o.id, c.name, i.item FROM orders o, customers c, items i WHERE o.cid = c.id AND i.oid = o.id"));
    }

    @Test
    public void joinsWithUnequalConditionsOrAndWithoutWhere() throws Exception {
        // Only orders 4 and 7 pass the id filters: order 4 (cid 30) differs from every customer
        // id, and order 7 (cid 40) from all but Cid.
        assertEquals(list("4|Ann", "4|Bob", "4|Cid", "7|Ann", "7|Bob"),
                query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid <> c.id AND o.id > 3 AND o.id < 8 AND o.id <> 5 AND o.id <> 6"));
        assertEquals(list("2|Bob", "6|Bob", "7|Cid"), query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid = c.id AND o.amount > 2.5 AND c.id > 10"));
        // Read as (join AND tier = 2) OR o.id = 4: the first part gives 2|Bob and 6|Bob, the
        // second gives order 4 with all three customers.
        assertEquals(list("2|Bob", "4|Ann", "4|Bob", "4|Cid", "6|Bob"),
                query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid = c.id AND c.tier = 2 OR o.id = 4"));
        // With no join condition each order pairs with each customer: 2 × 3 = 6 rows here and 8 ×
        // 3 = 24 below.
        assertEquals(list("1|Ann", "1|Bob", "1|Cid", "2|Ann", "2|Bob", "2|Cid"), query("SELECT o.id, c.name FROM orders o, customers c WHERE o.id < 3"));
        assertEquals(24, query("SELECT o.id FROM orders o, customers c").size());
    }

    @Test
    public void ordersByOneColumnWithNullsLast() throws Exception {
        assertEquals(list("8", "7", "6", "5", "4", "3", "2", "1"), query("SELECT id FROM orders ORDER BY id DESC"));
        // Amounts 1, 2.25, 3, 5.5, 7, 9, 10.75 belong to orders 5, 3, 7, 1, 2, 4, 6; the null
        // amount of order 8 comes last in both directions.
        assertEquals(list("5", "3", "7", "1", "2", "4", "6", "8"), query("SELECT id FROM orders ORDER BY amount"));
        assertEquals(list("6", "4", "2", "1", "7", "3", "5", "8"), query("SELECT id FROM orders ORDER BY amount DESC"));
        // Days compare as dates, not text: order 8's 12.12.23 is earliest and order 3's null day
        // comes last.
        assertEquals(list("8", "7", "5", "2", "1", "6", "4", "3"), query("SELECT id FROM orders ORDER BY day"));
        assertEquals(list("4", "6", "1", "2", "5", "7", "8", "3"), query("SELECT id FROM orders ORDER BY day DESC"));
        // Equal notes keep file order in both directions (3 before 5 for a, 1 before 8 for b);
        // order 2's null note comes last.
        assertEquals(list("3", "5", "1", "8", "4", "6", "7", "2"), query("SELECT id FROM orders ORDER BY note ASC"));
        assertEquals(list("7", "6", "4", "1", "8", "3", "5", "2"), query("SELECT id FROM orders ORDER BY note DESC"));
        assertEquals(list("4", "6", "2"), query("SELECT id FROM orders WHERE amount > 6 ORDER BY day DESC"));
        // Joined amounts descend 10.75, 7, 5.5, 3, 2.25, and order 8's null amount still ends the
        // list.
        assertEquals(list("6|Bob", "2|Bob", "1|Ann", "7|Cid", "3|Ann", "8|Ann"),
                query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid = c.id ORDER BY o.amount DESC"));
        // Customers come first in FROM, yet columns follow the select list and rows sort by the
        // order's day.
        assertEquals(list("8|Ann", "7|Cid", "2|Bob", "1|Ann", "6|Bob", "3|Ann"),
                query("SELECT o.id, c.name FROM customers c, orders o WHERE c.id = o.cid ORDER BY o.day"));
    }

    @Test
    public void hashedAndNestedJoinsGiveTheSameRows() throws Exception {
        // two conditions on the same pair of tables, in either order
        assertEquals(list("1|10", "3|10", "7|40", "8|10"), query("SELECT o.id, c.id FROM orders o, customers c WHERE o.cid = c.id AND c.tier = 1 AND c.id = o.cid"));
        // Only order 6 (Bob, tier 2) satisfies tier = 6 - 4.
        assertEquals(list("6|Bob"), query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid = c.id AND c.tier = o.id - 4"));
        // a second unequal join of the same tables takes the plain join
        assertEquals(list("2|Ann", "2|Cid"), query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid <> c.id AND o.id <> c.tier AND o.id = 2"));
        // a join group after another: items and orders, then customers
        assertEquals(list("pen|Ann", "ink|Ann", "cup|Ann"),
                query("SELECT i.item, c.name FROM items i, orders o, customers c WHERE i.oid = o.id AND o.cid = c.id AND o.cid = c.id AND c.tier = 1"));
        // an OR between tables takes the nested loop
        assertEquals(list("4|Ann", "4|Bob", "4|Cid", "7|Cid"), query("SELECT o.id, c.name FROM orders o, customers c WHERE o.id = 4 OR o.cid = c.id AND o.id = 7"));
        // a text key sorts the rows of the hashed join with their keys
        assertEquals(list("7|Cid", "2|Bob", "1|Ann"),
                query("SELECT o.id, c.name FROM orders o, customers c WHERE o.cid = c.id AND o.id <> 3 AND o.id <> 6 AND o.id <> 8 ORDER BY c.name DESC"));
    }

    /**
     * The tables of a shop, in the schema folder "shop".
     */
    private void connectToShop() throws Exception {
        // towns and countries get no schema.ini section; the queries address their columns by the
        // header names.
        write("shop/schema.ini", "[customers.csv]\r\nCol1=id INTEGER\r\nCol2=name VARCHAR(10)\r\nCol3=town VARCHAR(10)\r\n"
                + "[orders.csv]\r\nCol1=oid INTEGER\r\nCol2=cid INTEGER\r\nCol3=total DECIMAL(8,2)\r\n");
        write("shop/customers.csv", "id,name,town\r\n1,Ada,Rome\r\n2,Bob,Oslo\r\n3,Cy,Rome\r\n");
        write("shop/orders.csv", "oid,cid,total\r\n10,1,25.50\r\n11,2,7.25\r\n12,1,100.00\r\n");
        write("shop/towns.csv", "town,country\r\nRome,IT\r\nOslo,NO\r\n");
        write("shop/countries.csv", "country,cname\r\nIT,Italy\r\nNO,Norway\r\n");
        connect("schema", "shop");
    }

    @Test
    public void joinsFourTablesInSeparateGroups() throws Exception {
        connectToShop();
        // tables 0 and 3, and 1 and 2
        assertEquals(list("Bob|Norway"), query("SELECT c.name, n.cname FROM customers c, towns t, countries n, orders o "
                + "WHERE c.id = o.cid AND t.country = n.country AND o.oid = 11 AND t.town = 'Oslo'"));
        // No integer oid equals a country code and no name equals a town, so the result is empty.
        assertEquals(list(), query("SELECT o.oid, c.name, t.country, n.cname FROM orders o, customers c, towns t, countries n "
                + "WHERE o.oid = n.country AND c.name = t.town"));
        // ORDER BY puts countries first
        assertEquals(list("11|Norway", "10|Italy"), query("SELECT o.oid, n.cname FROM customers c, orders o, towns t, countries n "
                + "WHERE c.id = o.cid AND t.country = n.country AND c.town = t.town AND o.oid <> 12 ORDER BY n.cname DESC"));
    }

    @Test
    public void filtersOneTableAloneOnlyOutsideAnOrAcrossTables() throws Exception {
        connectToShop();
        // Order 12 (total 100) pairs with every customer because the OR spans both tables, and
        // order 11 adds its own customer Bob. If orders were filtered by total alone before
        // joining, 11|Bob would be lost.
        List<String> orderTwelve = list("11|Bob", "12|Ada", "12|Bob", "12|Cy");
        assertEquals(orderTwelve, query("SELECT o.oid, c.name FROM orders o, customers c WHERE o.total > 50 OR (o.oid = 11 AND c.id = o.cid)"));
        // Bob is the only customer in Oslo, so the rows are the same.
        assertEquals(orderTwelve, query("SELECT o.oid, c.name FROM orders o, customers c WHERE o.total > 50 OR o.oid = 11 AND c.town = 'Oslo'"));
        // Order 11 (cid 2) keeps only customers other than id 2; orders 10 and 12 (cid 1) keep all
        // three.
        assertEquals(list("10|Ada", "10|Bob", "10|Cy", "11|Ada", "11|Cy", "12|Ada", "12|Bob", "12|Cy"),
                query("SELECT o.oid, c.name FROM orders o, customers c WHERE (c.id <> 2 AND o.cid <> 1) OR o.cid <= 1"));
        // No customer is named Zed, and only the NO town survives, so orders 10 and 12 each pair
        // with every customer once.
        assertEquals(list("10|Ada|NO", "10|Bob|NO", "10|Cy|NO", "12|Ada|NO", "12|Bob|NO", "12|Cy|NO"), query("SELECT o.oid, c.name, t.country "
                + "FROM orders o, customers c, towns t WHERE (c.name = 'Zed' AND o.cid <> 1) OR o.cid <= 1 AND t.country = 'NO'"));
        // Order 10 matches Ada on both sides of the OR yet appears once; 12 = 3 + 9 adds 12|Cy.
        assertEquals(list("10|Ada", "11|Bob", "12|Ada", "12|Cy"), query("SELECT o.oid, c.name FROM orders o, customers c WHERE o.cid = c.id OR o.oid = c.id + 9"));
        // The constant 1 = 2 is false for every row and drops out of the OR.
        assertEquals(list("10|Ada", "10|Bob", "10|Cy", "11|Cy", "12|Cy"),
                query("SELECT o.oid, c.name FROM orders o, customers c WHERE o.oid = 10 OR 1 = 2 OR c.name = 'Cy'"));
        // conditions on one table: beside a join, AND before OR, and parentheses
        assertEquals(list("10|Ada", "11|Bob"), query("SELECT o.oid, c.name FROM orders o, customers c WHERE (o.oid = 10 OR o.oid = 11) AND c.id = o.cid"));
        // Order 11's total of 7.25 fails total > 50, leaving only order 10.
        assertEquals(list("10|Ada"), query("SELECT o.oid, c.name FROM orders o, customers c WHERE c.id = o.cid AND (o.oid = 10 OR o.oid = 11 AND o.total > 50)"));
        // The AND group is false for every row, leaving order 10 paired with each customer.
        assertEquals(list("10|Ada", "10|Bob", "10|Cy"),
                query("SELECT o.oid, c.name FROM orders o, customers c WHERE o.oid = 9 AND (o.oid = 1 OR o.oid = 2) OR o.oid = 10"));
        // Order 11 (oid 11, cid 2) fails the parenthesis; order 12 joins Ada.
        assertEquals(list("12|Ada"), query("SELECT o.oid, c.name FROM orders o, customers c WHERE c.id = o.cid AND o.oid <> 10 AND (o.oid = 12 OR o.cid = 1)"));
        // Only order 10 has a total under 50 together with cid 1; order 11 is under 50 but has oid
        // 11 and cid 2.
        assertEquals(list("10|Ada"), query("SELECT o.oid, c.name FROM orders o, customers c "
                + "WHERE (o.total < 50 AND c.town = 'Rome') AND (o.oid = 12 OR o.cid = 1) AND o.cid = c.id"));
    }
}
