package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** JDBC escapes as the connection's escape translator rewrites them, and Connection.nativeSQL. */
class JdbcEscapeTest
{
    /** Pairs of an escaped expression and the text the server gives for it. */
    private static final String[] FUNCTIONS = {
        "{fn concat('ab', 'cd')}", "abcd",
        "{fn ucase({fn concat('x', 'y')})}", "XY",
        "{fn locate('b', 'abcb')}", "2",
        "{fn locate('b', 'abcb', 3)}", "4",
        "{fn locate('z', 'abcb', 2)}", "0",
        "{fn insert('abcdef', 2, 3, 'XY')}", "aXYef",
        "{fn left('abcdef', 2)}", "ab",
        "{fn right('abcdef', 2)}", "ef",
        "{fn length('ab  ')}", "2",
        "{fn substring('abcdef', 2, 3)}", "bcd",
        "{fn ceiling(1.2)}", "2",
        "{fn mod(17, 5)}", "2",
        "{fn ifnull(NULL, 'dflt')}", "dflt",
        "{fn space(3)}", "   ",
        "{fn convert('42', SQL_INTEGER)}", "42",
        "{fn convert(7, sql_varchar)}", "7",
        "{fn dayofweek({d '2024-03-10'})}", "1",
        "{fn dayname({d '2024-03-10'})}", "Sunday",
        "{fn monthname({ts '2024-03-10 10:00:00'})}", "March",
        "{fn quarter({d '2024-08-01'})}", "3",
        "{fn timestampadd(SQL_TSI_HOUR, 2, {ts '2024-01-01 23:00:00'})}", "2024-01-02 01:00:00",
        "{fn timestampdiff(SQL_TSI_DAY, {ts '2024-01-30 23:00:00'}, {ts '2024-02-02 01:00:00'})}", "3",
        "{fn timestampdiff(SQL_TSI_MONTH, {d '2023-11-30'}, {d '2024-02-01'})}", "3",
        "{fn md5('a')}", "0cc175b9c0f1b6a831c399e269772661",
        "pg_typeof({fn curtime()})", "time without time zone",
        "pg_typeof({fn current_time()})", "time without time zone",
        "{d '2024-02-29'}", "2024-02-29",
        "{t '13:14:15'}", "13:14:15",
        "{ts '2024-02-29 13:14:15.5'}", "2024-02-29 13:14:15.5",
        "'{fn ucase(a)}'", "{fn ucase(a)}",
    };

    @Test
    void functionAndDateTimeEscapes() throws Exception
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < FUNCTIONS.length; i += 2) {
            sql.append(i == 0 ? "" : ", ").append(FUNCTIONS[i]);
        }
        try (Connection c = TestDb.connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql.toString())) {
            assertTrue(rs.next());
            for (int i = 0; i < FUNCTIONS.length; i += 2) {
                assertEquals(FUNCTIONS[i + 1], rs.getString(i / 2 + 1), FUNCTIONS[i]);
            }
            assertEquals(java.sql.Types.DATE, rs.getMetaData().getColumnType(FUNCTIONS.length / 2 - 3));
            // a time is reported as TIMESTAMP unless FetchTWFSasTime is on
            assertEquals(java.sql.Types.TIMESTAMP, rs.getMetaData().getColumnType(FUNCTIONS.length / 2 - 2));
            assertEquals(java.sql.Types.TIMESTAMP, rs.getMetaData().getColumnType(FUNCTIONS.length / 2 - 1));
        }
    }

    @Test
    void escapesWithParametersOuterJoinsAndLike() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE esc_a (id int, v text)");
            s.execute("CREATE TEMP TABLE esc_b (id int, w text)");
            s.execute("INSERT INTO esc_a VALUES (1, 'a_1'), (2, 'ab2'); INSERT INTO esc_b VALUES (1, 'one')");
            PreparedStatement ps = c.prepareStatement("SELECT a.id, b.w, {fn ucase(?)} FROM {oj esc_a a LEFT OUTER JOIN"
                + " esc_b b ON a.id = b.id} WHERE {fn locate(?, a.v)} > 0 ORDER BY a.id");
            ps.setString(1, "p");
            ps.setString(2, "a");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("one", rs.getString(2));
                assertEquals("P", rs.getString(3));
                assertTrue(rs.next());
                assertNull(rs.getString(2));
                assertFalse(rs.next());
            }
            try (ResultSet rs = s.executeQuery("SELECT id FROM esc_a WHERE v LIKE 'a\\_%' {escape '\\'}")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertFalse(rs.next());
            }
            try (ResultSet rs = s.executeQuery("SELECT id FROM esc_a ORDER BY id {limit 1}")) {
                assertTrue(rs.next());
                assertFalse(rs.next());
            }
            // Functions the server lacks are refused by the translator (7003) before anything is sent.
            for (String bad : new String[] {"{fn soundex('a')}", "{fn difference('a', 'b')}", "{fn rand(5)}",
                "{fn convert(1, SQL_BLOB)}", "{fn timestampdiff(SQL_TSI_WEEK, {d '2024-01-01'}, {d '2024-02-01'})}"}) {
                assertThrows(SQLException.class, () -> s.executeQuery("SELECT " + bad), bad);
            }
            // With escape processing off the braces reach the server, which rejects them.
            s.setEscapeProcessing(false);
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT {fn ucase('a')}"));
            s.setEscapeProcessing(true);
            ResultSet rs = s.executeQuery("SELECT {fn ucase('a')}");
            assertTrue(rs.next());
            assertEquals("A", rs.getString(1));
        }
    }

    private static String nativeSql(Connection c, String sql) throws SQLException
    {
        return c.nativeSQL(sql).replaceAll("\\s+", " ").replace(" ,", ",").trim();
    }

    @Test
    void nativeSqlShowsTheTranslation() throws Exception
    {
        try (Connection c = TestDb.connect()) {
            assertEquals("SELECT UPPER('a'), DATE '2024-01-02' FROM t",
                nativeSql(c, "SELECT {fn ucase('a')}, {d '2024-01-02'} FROM t"));
            assertEquals("SELECT * FROM t WHERE x = ? AND y = '{d}'", nativeSql(c, "SELECT * FROM t WHERE x = ? AND y = '{d}'"));
            assertEquals("SELECT * FROM a LEFT OUTER JOIN b ON a.i = b.i",
                nativeSql(c, "SELECT * FROM {oj a LEFT OUTER JOIN b ON a.i = b.i}"));
            // {call} is CALL and {? = call} a SELECT under the default CallEscapeBehavior (CallIfNoReturn)
            assertEquals("CALL p(?, 1)", nativeSql(c, "{call p(?, 1)}"));
            assertEquals("SELECT * FROM f(?,1)", nativeSql(c, "{? = call f(?, 1)}"));
        }
        try (Connection c = TestDb.connect(";CallEscapeBehavior=Select")) {
            assertEquals("SELECT * FROM p(?,1)", nativeSql(c, "{call p(?, 1)}"));
        }
        try (Connection c = TestDb.connect(";CallEscapeBehavior=Call")) {
            assertEquals("CALL f(?, 1)", nativeSql(c, "{? = call f(?, 1)}"));
        }
    }
}
