package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** java.sql.PreparedStatement: parameter binding per type, server-side preparing, metadata. */
class PreparedStatementTest
{
    private static final String COLUMNS = "i2 int2, i4 int4, i8 int8, f4 float4, f8 float8, n numeric(12,3),"
        + " b bool, t text, vc varchar(20), by bytea, d date, tm time, ts timestamp, tz timestamptz,"
        + " bt bit(1), vb varbit(16)";

    private static final String INSERT = "INSERT INTO prep_types VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** The one row of sql, read as strings by a plain statement (the server's text form). */
    private static String[] row(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            assertTrue(rs.next());
            String[] out = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < out.length; i++) {
                out[i] = rs.getString(i + 1);
            }
            assertFalse(rs.next());
            return out;
        }
    }

    @Test
    void bindsEachParameterType() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE prep_types (" + COLUMNS + ")");
            PreparedStatement ps = c.prepareStatement(INSERT);
            ps.setShort(1, (short) -12);
            ps.setInt(2, 2_000_000_001);
            ps.setLong(3, -9_000_000_000_000_000_001L);
            ps.setFloat(4, 1.5f);
            ps.setDouble(5, -2.25e100);
            ps.setBigDecimal(6, new BigDecimal("123456789.125"));
            ps.setBoolean(7, true);
            ps.setString(8, "text 'quoted' \u00e9\u4e2d");
            ps.setString(9, "vc");
            ps.setBytes(10, new byte[] {0, 1, (byte) 0xff, 0x5c});
            ps.setDate(11, Date.valueOf("2024-02-29"));
            ps.setTime(12, Time.valueOf("23:59:58"));
            ps.setTimestamp(13, Timestamp.valueOf("2024-01-02 03:04:05.123456"));
            ps.setTimestamp(14, Timestamp.valueOf("2024-07-08 09:10:11.5"));
            ps.setBoolean(15, true);
            ps.setBytes(16, new byte[] {(byte) 0xa5, 0x0f});
            assertEquals(1, ps.executeUpdate());
            String[] r = row(c, "SELECT i2, i4, i8, f4, f8, n, b, t, vc, encode(by, 'hex'), d, tm, ts,"
                + " tz = '2024-07-08 09:10:11.5'::timestamp, bt, vb FROM prep_types");
            assertArrayEquals(new String[] {"-12", "2000000001", "-9000000000000000001", "1.5", "-2.25e+100",
                "123456789.125", "true", "text 'quoted' \u00e9\u4e2d", "vc", "0001ff5c", "2024-02-29", "23:59:58",
                "2024-01-02 03:04:05.123456", "true", "1", "1010010100001111"}, r);

            // null for each type (setNull and setObject(null))
            for (int i = 1; i <= 16; i++) {
                if (i % 2 == 0) {
                    ps.setNull(i, Types.VARCHAR);
                } else {
                    ps.setObject(i, null);
                }
            }
            ps.executeUpdate();
            assertEquals("16", row(c, "SELECT num_nulls(i2, i4, i8, f4, f8, n, b, t, vc, by, d, tm, ts, tz, bt, vb)"
                + " FROM prep_types WHERE i2 IS NULL")[0]);

            // A value of another Java type is converted to the column's type.
            s.execute("DELETE FROM prep_types");
            ps.setString(1, "7");
            ps.setLong(2, 42L);
            ps.setInt(3, 5);
            ps.setString(4, "2.5");
            ps.setFloat(5, 0.25f);
            ps.setInt(6, -77);
            ps.setString(7, "false");
            ps.setInt(8, 9);
            ps.setObject(9, new BigDecimal("1.50"));
            ps.setString(10, "ab");
            ps.setTimestamp(11, Timestamp.valueOf("2023-05-06 23:30:00"));
            ps.setTimestamp(12, Timestamp.valueOf("2023-05-06 07:08:09"));
            ps.setDate(13, Date.valueOf("2023-05-06"));
            ps.setString(14, "2023-05-06 01:02:03+00");
            ps.setString(15, "0");
            ps.setString(16, "101");
            ps.executeUpdate();
            assertArrayEquals(new String[] {"7", "42", "5", "2.5", "0.25", "-77.000", "false", "9", "1.50", "6162",
                "2023-05-06", "07:08:09", "2023-05-06 00:00:00", "true", "0", "101"},
                row(c, "SELECT i2, i4, i8, f4, f8, n, b, t, vc, encode(by, 'hex'), d, tm, ts,"
                    + " tz = '2023-05-06 01:02:03+00', bt, vb FROM prep_types"));
            ps.setTime(13, Time.valueOf("10:11:12"));
            ps.executeUpdate();
            assertEquals("1970-01-01 10:11:12", row(c, "SELECT ts FROM prep_types WHERE tm IS NOT NULL AND ts::time = '10:11:12'")[0]);
            // a value the column cannot take is the server's error, and the statement can run again
            ps.setString(2, "not a number");
            assertThrows(SQLException.class, ps::executeUpdate);
            ps.setInt(2, 1);
            assertEquals(1, ps.executeUpdate());
        }
    }

    @Test
    void calendarFormsUseTheCalendarsZone() throws Exception
    {
        ZoneId zone = ZoneId.of("Pacific/Honolulu");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
        Timestamp ts = Timestamp.valueOf("2024-03-10 02:30:00.25");
        Date d = Date.valueOf("2024-03-10");
        Time t = Time.valueOf("21:15:00");
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE prep_cal (ts timestamp, d date, tm time, tz timestamptz)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO prep_cal VALUES (?, ?, ?, ?)");
            ps.setTimestamp(1, ts, cal);
            ps.setDate(2, d, cal);
            ps.setTime(3, t, cal);
            ps.setTimestamp(4, ts);
            ps.executeUpdate();
            // the stored values are the wall times of the same instants in the calendar's zone
            LocalDateTime wall = ts.toInstant().atZone(zone).toLocalDateTime();
            assertArrayEquals(new String[] {Timestamp.valueOf(wall).toString(),
                new Timestamp(d.getTime()).toInstant().atZone(zone).toLocalDate().toString(),
                new Timestamp(t.getTime()).toInstant().atZone(zone).toLocalTime().toString() + ":00"},
                row(c, "SELECT ts, d, tm FROM prep_cal"));

            // Read back: with the same calendar the instants come back; a timestamptz keeps its instant.
            try (ResultSet rs = s.executeQuery("SELECT ts, d, tm, tz FROM prep_cal")) {
                assertTrue(rs.next());
                assertEquals(ts, rs.getTimestamp(1, cal));
                assertEquals(wall, rs.getTimestamp(1).toLocalDateTime());
                assertEquals(ts, rs.getTimestamp(4));
                assertEquals(ts, rs.getTimestamp("tz", cal));
                assertEquals(rs.getDate(2).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli(),
                    rs.getDate(2, cal).getTime());
                assertEquals(t.getTime(), rs.getTime(3, cal).getTime());
            }
        }
    }

    /** How many of this connection's server-side prepared statements read generate_series. */
    private static int prepared(Connection c) throws SQLException
    {
        return Integer.parseInt(row(c, "SELECT count(*) FROM pg_prepared_statements WHERE statement LIKE '%generate_series%'")[0]);
    }

    @Test
    void switchesToAServerPreparedStatementAtTheThreshold() throws Exception
    {
        try (Connection c = TestDb.connect(";EnablePrepareThreshold=true;PrepareThreshold=3")) {
            PreparedStatement ps = c.prepareStatement("SELECT g, ? FROM generate_series(1, 5) g");
            for (int run = 1; run <= 6; run++) {
                ps.setString(1, "run" + run);
                ResultSet rs = ps.executeQuery();
                // half-read results are closed: the next execution must still find its rows
                assertTrue(rs.next(), "run " + run);
                assertEquals(1, rs.getInt(1));
                assertEquals("run" + run, rs.getString(2));
                if (run % 2 == 0) {
                    int last = 1;
                    while (rs.next()) {
                        assertEquals("run" + run, rs.getString(2));
                        last = rs.getInt(1);
                    }
                    assertEquals(5, last);
                }
                rs.close();
                assertEquals(run < 3 ? 0 : 1, prepared(c), "run " + run);
            }
            ps.close();
            assertEquals(0, prepared(c));
        }
        // PrepareThreshold=0: always the unnamed statement
        try (Connection c = TestDb.connect(";EnablePrepareThreshold=true;PrepareThreshold=0")) {
            PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM generate_series(1, ?)");
            for (int run = 1; run <= 3; run++) {
                ps.setInt(1, run);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(run, rs.getInt(1));
                rs.close();
            }
            assertEquals(0, prepared(c));
        }
        // Without the threshold a statement with parameters is prepared at once, and released on close.
        try (Connection c = TestDb.connect()) {
            PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM generate_series(1, ?)");
            ps.setInt(1, 4);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(1));
            rs.close();
            assertEquals(1, prepared(c));
            ps.close();
            assertEquals(0, prepared(c));
        }
    }

    /** The results of ps.execute() in order: an update count, or the rows of a result set as "[a b ]". */
    private static String results(PreparedStatement ps) throws SQLException
    {
        StringBuilder out = new StringBuilder();
        for (boolean rows = ps.execute(); rows || ps.getUpdateCount() != -1; rows = ps.getMoreResults()) {
            if (!rows) {
                out.append(ps.getUpdateCount());
            } else {
                ResultSet rs = ps.getResultSet();
                out.append('[');
                while (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        out.append(rs.getString(i)).append(' ');
                    }
                }
                out.append(']');
            }
            out.append(';');
        }
        return out.toString();
    }

    @Test
    void severalStatementsWithParametersGiveEachResult() throws Exception
    {
        // Default: each statement described once, then bound; threshold 2: unnamed, then named, then reused.
        for (String props : new String[] {"", ";EnablePrepareThreshold=true;PrepareThreshold=2"}) {
            try (Connection c = TestDb.connect(props); Statement s = c.createStatement()) {
                s.execute("CREATE TEMP TABLE prep_multi (id int, n int8); INSERT INTO prep_multi VALUES (1, 0), (2, 0)");
                PreparedStatement ps = c.prepareStatement("SELECT n FROM prep_multi WHERE id = ?;"
                    + " UPDATE prep_multi SET n = ? WHERE id = ?; SELECT id, n, ? FROM prep_multi WHERE id = ?");
                for (int run = 1; run <= 3; run++) {
                    ps.setInt(1, 1);
                    ps.setInt(2, run); // an int for the int8 column: sent as the server described it
                    ps.setInt(3, 1);
                    ps.setString(4, "r" + run);
                    ps.setInt(5, 1);
                    assertEquals("[" + (run - 1) + " ];1;[1 " + run + " r" + run + " ];", results(ps), props + " run " + run);
                }
                ps.close();
            }
        }
    }

    @Test
    void describesResultAndParametersBeforeExecution() throws Exception
    {
        for (String props : new String[] {"", ";EnablePrepareThreshold=true;PrepareThreshold=2"}) {
            try (Connection c = TestDb.connect(props); Statement s = c.createStatement()) {
                s.execute("CREATE TEMP TABLE prep_md (id int8 NOT NULL, name varchar(30), price numeric(10,2))");
                PreparedStatement ps = c.prepareStatement(
                    "SELECT id, name AS label, price FROM prep_md WHERE id > ? AND name <> ? AND price < ?");
                ResultSetMetaData md = ps.getMetaData();
                assertEquals(3, md.getColumnCount());
                assertEquals("label", md.getColumnLabel(2));
                assertEquals(Types.BIGINT, md.getColumnType(1));
                assertEquals(Types.VARCHAR, md.getColumnType(2));
                assertEquals(30, md.getPrecision(2));
                assertEquals(Types.NUMERIC, md.getColumnType(3));
                assertEquals(10, md.getPrecision(3));
                assertEquals(2, md.getScale(3));
                ParameterMetaData pm = ps.getParameterMetaData();
                assertEquals(3, pm.getParameterCount());
                assertEquals(Types.BIGINT, pm.getParameterType(1));
                // the server infers text for name <> ?
                assertEquals(Types.LONGVARCHAR, pm.getParameterType(2));
                assertEquals("TEXT", pm.getParameterTypeName(2));
                assertEquals(Types.NUMERIC, pm.getParameterType(3));
                assertThrows(SQLException.class, () -> pm.getParameterType(4));
                // the statement still runs after being described
                s.execute("INSERT INTO prep_md VALUES (5, 'x', 1.5)");
                ps.setLong(1, 1);
                ps.setString(2, "y");
                ps.setBigDecimal(3, new BigDecimal("9.99"));
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next(), props);
                assertEquals(new BigDecimal("1.50"), rs.getBigDecimal(3));
                assertFalse(rs.next());
                // parameters described first, before the result or any execution
                PreparedStatement first = c.prepareStatement("SELECT id FROM prep_md WHERE name = ?");
                ParameterMetaData fm = first.getParameterMetaData();
                assertEquals(1, fm.getParameterCount(), props);
                assertEquals(Types.LONGVARCHAR, fm.getParameterType(1));
                first.setString(1, "x");
                rs = first.executeQuery();
                assertTrue(rs.next(), props);
                assertEquals(5, rs.getLong(1));
                assertNull(c.prepareStatement("UPDATE prep_md SET name = ? WHERE id = 1").getMetaData());
            }
        }
    }
}
