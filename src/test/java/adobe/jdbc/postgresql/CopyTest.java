package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.extensions.DDBulkLoadFactory;
import adobe.jdbc.postgresql.base.BulkLoader;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** COPY ... {LOCALFILE 'file'} in and out, BatchMechanism=Copy batches, and DDBulkLoadFactory. */
class CopyTest
{
    @TempDir
    Path dir;

    @AfterEach
    void dropTables() throws SQLException
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS copy_test, copy_batch");
        }
    }

    private static long count(Statement s) throws SQLException
    {
        try (ResultSet rs = s.executeQuery("SELECT count(*) FROM copy_test")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void localFileLoadsAndExportsIdentical() throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 3000; i++) {
            text.append(i).append('\t').append(i % 7 == 0 ? "\\N" : "name " + i + " tab\\there 'q' \"dq\" back\\\\slash é")
                .append('\t').append(i % 5 == 0 ? "\\N" : (i * 7) + "." + (i % 100 < 10 ? "0" : "") + (i % 100))
                .append('\t').append(Date.valueOf("2024-01-01").toLocalDate().plusDays(i)).append('\n');
        }
        Path in = dir.resolve("in.txt"), out = dir.resolve("out.txt"), csv = dir.resolve("out.csv");
        Files.writeString(in, text, StandardCharsets.UTF_8);
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE copy_test (id int PRIMARY KEY, name text, amount numeric(12,2), day date)");
            assertEquals(3000, s.executeUpdate("COPY copy_test FROM {LOCALFILE '" + in + "'}"));
            assertEquals(3000, count(s));
            assertEquals(3000, s.executeUpdate("COPY (SELECT * FROM copy_test ORDER BY id) TO {LOCALFILE '" + out + "'}"));
            assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(out));

            // Options after the braces pass through: a CSV file with a header, loaded back.
            assertEquals(3000, s.executeUpdate("copy copy_test to {localfile '" + csv + "'} WITH (FORMAT csv, HEADER true)"));
            assertTrue(Files.readString(csv).startsWith("id,name,amount,day\n"));
            s.execute("TRUNCATE copy_test");
            assertEquals(3000, s.executeUpdate("COPY copy_test FROM {LOCALFILE '" + csv + "'} WITH (FORMAT csv, HEADER true)"));
            Files.delete(out);
            s.executeUpdate("COPY (SELECT * FROM copy_test ORDER BY id) TO {LOCALFILE '" + out + "'}");
            assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(out));
        }
    }

    @Test
    void badRowsFailWithTheServersErrorAndTheConnectionGoesOn() throws Exception
    {
        Path bad = dir.resolve("bad.txt");
        Files.writeString(bad, "1\ta\t1\t2024-01-01\nx\tb\t2\t2024-01-02\n");
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE copy_test (id int PRIMARY KEY, name text, amount numeric(12,2), day date)");
            SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("COPY copy_test FROM {LOCALFILE '" + bad + "'}"));
            assertTrue(e.getMessage().contains("invalid input syntax for type integer"), e.getMessage());
            assertEquals("22P02", e.getSQLState());
            assertEquals(0, count(s));

            // COPY TO of a missing table, and COPY FROM a file that does not exist.
            e = assertThrows(SQLException.class, () -> s.executeUpdate("COPY copy_none TO {LOCALFILE '" + bad + "'}"));
            assertTrue(e.getMessage().contains("copy_none"), e.getMessage());
            Path none = dir.resolve("none.txt");
            e = assertThrows(SQLException.class, () -> s.executeUpdate("COPY copy_test FROM {LOCALFILE '" + none + "'}"));
            assertTrue(e.getMessage().contains(none.toString()), e.getMessage());
            assertEquals(0, count(s));

            // Without braces a COPY TO is refused before anything is sent.
            e = assertThrows(SQLException.class, () -> s.executeUpdate("COPY copy_test TO STDOUT"));
            assertTrue(e.getMessage().contains("LOCALFILE"), e.getMessage());
            assertEquals(0, count(s));
        }
    }

    private static final String[] TEXTS = {"tab\there, 'single' \"double\" back\\slash\\N", "", null,
        "new\nline\r\u007f\u001f\u0001 " + "long é€ ".repeat(20)};

    @Test
    void copyBatchOfMixedTypesReadsBackEqual() throws Exception
    {
        try (Connection c = TestDb.connect(";BatchMechanism=Copy")) {
            c.createStatement().execute("CREATE TABLE copy_batch (id int, s text, n numeric(20,5), f float8, big bigint, sm smallint,"
                + " ok boolean, d date, t time, ts timestamp, b bytea)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO copy_batch VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                for (int i = 0; i < TEXTS.length; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, TEXTS[i]);
                    if (i == 2) {
                        for (int p = 3; p <= 11; p++) {
                            ps.setNull(p, Types.VARCHAR);
                        }
                    } else {
                        ps.setBigDecimal(3, new BigDecimal("-12345.6789" + i));
                        ps.setDouble(4, 0.1 + i);
                        ps.setLong(5, Long.MIN_VALUE + i);
                        ps.setShort(6, (short) (i - 300));
                        ps.setBoolean(7, i % 2 == 0);
                        ps.setDate(8, Date.valueOf("2024-02-2" + (i + 5)));
                        ps.setTime(9, Time.valueOf("23:59:5" + i));
                        ps.setTimestamp(10, Timestamp.valueOf("1999-12-31 23:59:59.12345" + i));
                        ps.setBytes(11, new byte[] {0, (byte) i, '\t', '\\', (byte) 0x7f, (byte) 0xff});
                    }
                    ps.addBatch();
                }
                assertArrayEquals(new int[] {TEXTS.length, 0, 0, 0}, ps.executeBatch());
            }
            try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM copy_batch ORDER BY id")) {
                for (int i = 0; i < TEXTS.length; i++) {
                    assertTrue(rs.next());
                    assertEquals(TEXTS[i], rs.getString(2));
                    if (i == 2) {
                        for (int p = 3; p <= 11; p++) {
                            assertNull(rs.getObject(p), "column " + p);
                        }
                        continue;
                    }
                    assertEquals(new BigDecimal("-12345.6789" + i), rs.getBigDecimal(3));
                    assertEquals(0.1 + i, rs.getDouble(4));
                    assertEquals(Long.MIN_VALUE + i, rs.getLong(5));
                    assertEquals(i - 300, rs.getShort(6));
                    assertEquals(i % 2 == 0, rs.getBoolean(7));
                    assertEquals(Date.valueOf("2024-02-2" + (i + 5)), rs.getDate(8));
                    assertEquals(Time.valueOf("23:59:5" + i), rs.getTime(9));
                    assertEquals(Timestamp.valueOf("1999-12-31 23:59:59.12345" + i), rs.getTimestamp(10));
                    assertArrayEquals(new byte[] {0, (byte) i, '\t', '\\', (byte) 0x7f, (byte) 0xff}, rs.getBytes(11));
                }
                assertFalse(rs.next());
            }

            // One bad row fails the whole batch with the server's error; nothing is inserted.
            try (Statement s = c.createStatement(); PreparedStatement ps = c.prepareStatement("INSERT INTO copy_batch (id, n) VALUES (?, ?)")) {
                s.execute("TRUNCATE copy_batch");
                for (String n : new String[] {"1", "1e30", "2"}) {
                    ps.setInt(1, 9);
                    ps.setBigDecimal(2, new BigDecimal(n));
                    ps.addBatch();
                }
                BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                assertEquals("22003", e.getSQLState(), e.getMessage());
                assertArrayEquals(new int[3], e.getUpdateCounts());
                try (ResultSet rs = s.executeQuery("SELECT count(*) FROM copy_batch")) {
                    assertTrue(rs.next());
                    assertEquals(0, rs.getInt(1));
                }
            }
        }
    }

    @Test
    void copyBatchFailsWhenTheServerEndsTheSession() throws Exception
    {
        ExecutorService runner = Executors.newSingleThreadExecutor();
        try (Connection c = TestDb.connect(";BatchMechanism=Copy"); Connection admin = TestDb.connect();
             Statement s = c.createStatement()) {
            s.execute("CREATE TABLE copy_batch (id int, b bytea)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO copy_batch VALUES (?, ?)");
            int pid;
            try (ResultSet rs = s.executeQuery("SELECT pg_backend_pid()")) {
                rs.next();
                pid = rs.getInt(1);
            }
            byte[] bytes = new byte[1 << 19];
            for (int i = 0; i < 2000; i++) {
                ps.setInt(1, i);
                ps.setBytes(2, bytes);
                ps.addBatch();
            }
            Future<int[]> batch = runner.submit(ps::executeBatch);
            TestDb.endSessionWhenFound(admin,
                "SELECT count(*) FROM pg_stat_progress_copy WHERE pid = ? AND bytes_processed > 0", pid);
            // Writing the rest fails, and the batch reports it instead of waiting for ever.
            ExecutionException e = assertThrows(ExecutionException.class, () -> batch.get(30, TimeUnit.SECONDS));
            assertInstanceOf(SQLException.class, e.getCause());
        } finally {
            runner.shutdownNow();
        }
    }

    @Test
    void bulkLoadFactoryOutcomes() throws Exception
    {
        assertFactoryError("The connection is null.", null);
        Connection foreign = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
            (p, m, a) -> m.getName().equals("isClosed") ? Boolean.FALSE : null);
        assertFactoryError("The connection is not a connection of this driver.", foreign);
        Connection c = TestDb.connect();
        try {
            assertInstanceOf(BulkLoader.class, DDBulkLoadFactory.getInstance(c));
        } finally {
            c.close();
        }
        assertFactoryError("The connection is closed.", c);
    }

    private static void assertFactoryError(String message, Connection c)
    {
        SQLException e = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(c));
        assertEquals(message, e.getMessage());
        assertEquals("HY000", e.getSQLState());
    }
}
