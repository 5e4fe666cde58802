package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

/** ResultSet getters per PostgreSQL type, in the text and the binary format, and ResultSetMetaData. */
class ResultSetTypesTest
{
    private static final String COLUMNS = "k int, i2 int2, i4 int4, i8 int8, f4 float4, f8 float8, n numeric(25,3),"
        + " nbig numeric, b bool, t text, vc varchar(10), ch char(4), by bytea, bt1 bit(1), bt4 bit(4), vb varbit(8),"
        + " d date, tm time, ttz timetz, ts timestamp, tstz timestamptz, x xml, j json, jb jsonb, u uuid,"
        + " iv interval, nm name, ip inet, pt point, r int4range";

    private static final String VALUES = "1, -32768, 2147483647, -9223372036854775808, 3.25, 1.5e300,"
        + " 12345678901234567890.125, 9007199254740993, true, 'h\u00e9llo', 'vc', 'ab', '\\x00ff10', B'1', B'1010',"
        + " B'101', '2024-02-29', '13:14:15.5', '13:14:15+02', '2024-02-29 13:14:15.123456',"
        + " '2024-02-29 13:14:15+02', '<a>1</a>', '{\"a\": 1}', '{\"b\": 2}', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11',"
        + " '1 day 02:00:00', 'nm', '10.0.0.1', '(1,2)', '[1,5)'";

    /** Checks the value row (k = 1) and the null row (k = 2) of rs_types. */
    private static void checkRows(ResultSet rs, String how) throws SQLException
    {
        assertTrue(rs.next(), how);
        assertEquals(-32768, rs.getShort("i2"), how);
        assertEquals(Integer.valueOf(-32768), rs.getObject("i2"), how);
        assertEquals(2147483647, rs.getInt("i4"));
        assertEquals(2147483647L, rs.getLong("i4"));
        assertEquals(Long.MIN_VALUE, rs.getLong("i8"));
        assertEquals(Long.valueOf(Long.MIN_VALUE), rs.getObject("i8"));
        assertEquals("-9223372036854775808", rs.getString("i8"));
        assertEquals(3.25f, rs.getFloat("f4"));
        assertEquals(3.25, rs.getDouble("f4"));
        assertEquals(1.5e300, rs.getDouble("f8"));
        assertEquals(Double.valueOf(1.5e300), rs.getObject("f8"));
        assertEquals(new BigDecimal("12345678901234567890.125"), rs.getBigDecimal("n"));
        assertEquals(new BigDecimal("12345678901234567890.125"), rs.getObject("n"));
        assertEquals(9007199254740993L, rs.getLong("nbig"));
        assertTrue(rs.getBoolean("b"));
        assertEquals(Boolean.TRUE, rs.getObject("b"));
        assertEquals("h\u00e9llo", rs.getString("t"));
        assertEquals("vc", rs.getObject("vc"));
        assertEquals("ab  ", rs.getString("ch"));
        assertArrayEquals(new byte[] {0, -1, 16}, rs.getBytes("by"), how);
        assertArrayEquals(new byte[] {0, -1, 16}, (byte[]) rs.getObject("by"));
        assertTrue(rs.getBoolean("bt1"));
        assertEquals(Boolean.TRUE, rs.getObject("bt1"));
        assertEquals("1010", rs.getString("bt4"));
        assertEquals("101", rs.getString("vb"));
        assertEquals(LocalDate.of(2024, 2, 29), rs.getDate("d").toLocalDate());
        assertEquals(LocalDate.of(2024, 2, 29), rs.getObject("d", LocalDate.class));
        assertEquals("13:14:15", rs.getTime("tm").toString());
        assertEquals(500, rs.getTimestamp("tm").getNanos() / 1_000_000);
        assertEquals(OffsetDateTime.parse("1970-01-01T13:14:15+02:00").toInstant().toEpochMilli(),
            rs.getTime("ttz").getTime());
        Timestamp ts = rs.getTimestamp("ts");
        assertEquals("2024-02-29 13:14:15.123456", ts.toString());
        assertEquals(ts, rs.getObject("ts"));
        assertEquals(OffsetDateTime.parse("2024-02-29T13:14:15+02:00").toInstant(), rs.getTimestamp("tstz").toInstant());
        assertEquals("<a>1</a>", rs.getString("x"));
        assertEquals("<a>1</a>", rs.getSQLXML("x").getString());
        assertEquals("{\"a\": 1}", rs.getString("j"));
        assertEquals("{\"b\": 2}", rs.getString("jb"));
        assertEquals("a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11", rs.getObject("u"));
        assertEquals("1 day 02:00:00", rs.getString("iv"));
        assertEquals("nm", rs.getString("nm"));
        assertEquals("10.0.0.1", rs.getString("ip"));
        assertEquals("(1,2)", rs.getString("pt"));
        assertEquals("[1,5)", rs.getString("r"));
        assertFalse(rs.wasNull());

        assertTrue(rs.next(), how);
        int columns = rs.getMetaData().getColumnCount();
        for (int i = 2; i <= columns; i++) {
            String name = rs.getMetaData().getColumnName(i);
            assertNull(rs.getObject(i), name);
            assertTrue(rs.wasNull(), name);
            assertNull(rs.getString(i), name);
        }
        assertEquals(0, rs.getInt("i4"));
        assertTrue(rs.wasNull());
        assertEquals(0L, rs.getLong("i8"));
        assertEquals(0.0, rs.getDouble("f8"));
        assertFalse(rs.getBoolean("b"));
        assertNull(rs.getBytes("by"));
        assertNull(rs.getTimestamp("ts"));
        assertNull(rs.getBigDecimal("n"));
        assertEquals(2, rs.getInt("k"));
        assertFalse(rs.wasNull());
        assertFalse(rs.next());
    }

    @Test
    void gettersDecodeEachTypeInTextAndBinary() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE rs_types (" + COLUMNS + ")");
            s.execute("INSERT INTO rs_types VALUES (" + VALUES + "), (2" + ", NULL".repeat(29) + ")");
            String select = "SELECT * FROM rs_types WHERE k > ? ORDER BY k";
            // a plain statement: every column in text
            checkRows(s.executeQuery(select.replace("?", "0")), "text");
            // a prepared statement with a parameter: int2/4/8, float4/8 and bytea in binary
            PreparedStatement ps = c.prepareStatement(select);
            ps.setInt(1, 0);
            checkRows(ps.executeQuery(), "binary");
            ps.setInt(1, 0);
            checkRows(ps.executeQuery(), "binary again");
            // a scrollable result reads the rows through the row cache
            try (Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                ResultSet rs = scroll.executeQuery(select.replace("?", "0"));
                assertTrue(rs.last());
                rs.beforeFirst();
                checkRows(rs, "scrollable");
            }
            // special values of the text forms
            ResultSet rs = s.executeQuery("SELECT 'NaN'::float8, '-Infinity'::float4, '24:00:00'::time, 'infinity'::numeric,"
                + " '0.000100'::numeric, B'0'::bit(1), ''::bytea");
            assertTrue(rs.next());
            assertTrue(Double.isNaN(rs.getDouble(1)));
            assertEquals(Float.NEGATIVE_INFINITY, rs.getFloat(2));
            assertEquals("24:00:00", rs.getString(3));
            assertEquals(new BigDecimal("0.000100"), rs.getBigDecimal(5));
            assertFalse(rs.getBoolean(6));
            assertArrayEquals(new byte[0], rs.getBytes(7));
            assertFalse(rs.wasNull());
        }
    }

    @Test
    void findColumnGetObjectAndConversions() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT 42 AS \"Answer\", '17' AS txt, 2.5::numeric AS num, 'x' AS \"Answer2\"")) {
            assertTrue(rs.next());
            assertEquals(1, rs.findColumn("Answer"));
            assertEquals(1, rs.findColumn("ANSWER"));
            assertEquals(4, rs.findColumn("answer2"));
            assertThrows(SQLException.class, () -> rs.findColumn("nope"));
            assertEquals(17, rs.getInt("txt"));
            assertEquals(17L, rs.getObject(2, Long.class));
            assertEquals("42", rs.getString(1));
            assertEquals(42.0, rs.getDouble(1));
            assertEquals(new BigDecimal("42"), rs.getBigDecimal(1));
            assertEquals(2, rs.getInt("num"));
            assertEquals("2.5", rs.getObject(3, String.class));
            assertThrows(SQLException.class, () -> rs.getInt("Answer2"));
            assertThrows(SQLException.class, () -> rs.getString(5));
            assertThrows(SQLException.class, () -> rs.getString(0));
            assertFalse(rs.next());
            assertThrows(SQLException.class, () -> rs.getString(1));
            rs.close();
            assertThrows(SQLException.class, rs::next);
        }
    }

    @Test
    void metaDataDescribesColumnsAndTheirTables() throws Exception
    {
        try (Connection c = TestDb.connect(";ExtendedColumnMetaData=true"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE rs_md (id serial PRIMARY KEY, price numeric(10,2) NOT NULL, name varchar(20),"
                + " at timestamp, flag bool)");
            try {
                ResultSet rs = s.executeQuery("SELECT id, price AS cost, name, at, flag, 1 + 1 AS two FROM rs_md");
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(6, md.getColumnCount());
                assertEquals("id", md.getColumnName(1));
                assertEquals("cost", md.getColumnLabel(2));
                assertEquals("price", md.getColumnName(2));
                assertEquals("rs_md", md.getTableName(1));
                assertEquals("public", md.getSchemaName(2));
                assertEquals("", md.getTableName(6));
                assertEquals(Types.INTEGER, md.getColumnType(1));
                assertEquals("INTEGER", md.getColumnTypeName(1));
                assertTrue(md.isAutoIncrement(1));
                assertFalse(md.isAutoIncrement(2));
                assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(2));
                assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
                assertEquals(Types.NUMERIC, md.getColumnType(2));
                assertEquals(10, md.getPrecision(2));
                assertEquals(2, md.getScale(2));
                assertEquals(Types.VARCHAR, md.getColumnType(3));
                assertEquals(20, md.getPrecision(3));
                assertEquals(Types.TIMESTAMP, md.getColumnType(4));
                assertEquals(Types.BOOLEAN, md.getColumnType(5));
                assertEquals("java.lang.Boolean", md.getColumnClassName(5));
                assertTrue(md.isSigned(2));
                assertFalse(rs.next());
            } finally {
                s.execute("DROP TABLE rs_md");
            }
        }
        // Without ExtendedColumnMetaData there is no catalog look-up: no table name, nullability unknown.
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE rs_md2 (id int NOT NULL)");
            ResultSetMetaData md = s.executeQuery("SELECT id FROM rs_md2").getMetaData();
            assertEquals("", md.getTableName(1));
            assertEquals(ResultSetMetaData.columnNullableUnknown, md.isNullable(1));
        }
    }

    @Test
    void longValuesCutOffByTheServerFailInsteadOfEndingEarly() throws Exception
    {
        assertCutOffFails("repeat('z', 50000000)");
        assertCutOffFails("decode(repeat('ab', 25000000), 'hex')");
    }

    /** The server's session ends while it sends the long value of row 2: reading that row fails. */
    private static void assertCutOffFails(String longValue) throws Exception
    {
        try (Connection c = TestDb.connect(); Connection admin = TestDb.connect()) {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT pg_backend_pid()");
            rs.next();
            int pid = rs.getInt(1);
            rs = s.executeQuery("SELECT g, CASE WHEN g = 2 THEN " + longValue + " END FROM generate_series(1, 2) g");
            assertTrue(rs.next());
            TestDb.endSessionWhenFound(admin,
                "SELECT count(*) FROM pg_stat_activity WHERE pid = ? AND wait_event = 'ClientWrite'", pid);
            assertThrows(SQLException.class, rs::next, longValue);
        }
    }
}
