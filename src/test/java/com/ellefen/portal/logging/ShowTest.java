package com.ellefen.portal.logging;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.postgresql.TestDb;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** Show's printers as a library call on a live ResultSet. */
class ShowTest
{
    interface Printer
    {
        int print(PrintStream out, ResultSet rs) throws Exception;
    }

    /** Runs the query, prints its rows and checks the row count and the text. */
    static void check(Statement st, String sql, Printer p, int rows, String text) throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ResultSet rs = st.executeQuery(sql)) {
            assertEquals(rows, p.print(new PrintStream(buf, true, StandardCharsets.UTF_8), rs));
        }
        assertEquals(text, buf.toString(StandardCharsets.UTF_8));
    }

    @Test
    void printersOnALiveResultSet() throws Exception
    {
        String q = "select * from (values (1, 'a,b'), (22, null), (3, 'say \"hi\"')) v(n, label) order by n";
        try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
            check(st, q, (o, rs) -> Show.showGrid(o, rs, false), 3,
                "+--+--------+\n|n |label   |\n+--+--------+\n|1 |a,b     |\n|3 |say \"hi\"|\n|22|NULL    |\n+--+--------+\n");
            check(st, q, (o, rs) -> Show.showGrid(o, rs, true), 3,
                "+--+--------+\n|1 |a,b     |\n|3 |say \"hi\"|\n|22|NULL    |\n+--+--------+\n");
            check(st, "select 1 as x where false", (o, rs) -> Show.showGrid(o, rs, false), 0, "+-+\n|x|\n+-+\n");
            check(st, q, (o, rs) -> Show.showDelimited(o, rs, false, ','), 3,
                "n,label\n1,\"a,b\"\n3,\"say \"\"hi\"\"\"\n22,\n");
            check(st, q, (o, rs) -> Show.showDelimited(o, rs, true, '|'), 3, "1|a,b\n3|\"say \"\"hi\"\"\"\n22|\n");
            check(st, q, (o, rs) -> Show.showLabeled(o, rs, false), 3,
                "Row 1\nn     : 1\nlabel : a,b\nRow 2\nn     : 3\nlabel : say \"hi\"\nRow 3\nn     : 22\nlabel : NULL\n");
            check(st, "select 'x' as long_name, 2 as n", (o, rs) -> Show.showLabeled(o, rs, true), 1,
                "long_name : x\nn         : 2\n");
        }
        assertEquals("1.234 seconds", Show.duration(1234));
        assertEquals("0.005 seconds", Show.duration(5));
        assertEquals("1:02:03.004", Show.duration(3_723_004));
    }
}
