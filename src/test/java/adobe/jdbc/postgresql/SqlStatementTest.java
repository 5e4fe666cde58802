package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** java.sql.Statement through DriverManager: DDL and DML, several results, row limits, warnings, cancel. */
class SqlStatementTest
{
    private static int count(ResultSet rs) throws SQLException
    {
        int n = 0;
        while (rs.next()) {
            n++;
        }
        rs.close();
        return n;
    }

    @Test
    void ddlAndDmlGiveTheirUpdateCounts() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            assertFalse(s.execute("CREATE TABLE stmt_dml (id int, v text)"));
            assertEquals(0, s.getUpdateCount());
            try {
                assertEquals(3, s.executeUpdate("INSERT INTO stmt_dml VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
                assertEquals(2, s.executeUpdate("UPDATE stmt_dml SET v = 'x' WHERE id < 3"));
                assertEquals(0, s.executeUpdate("UPDATE stmt_dml SET v = 'y' WHERE id > 9"));
                assertEquals(1, s.executeUpdate("DELETE FROM stmt_dml WHERE id = 1"));
                assertTrue(s.execute("SELECT id, v FROM stmt_dml ORDER BY id"));
                assertEquals(-1, s.getUpdateCount());
                ResultSet rs = s.getResultSet();
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertEquals("x", rs.getString("v"));
                assertTrue(rs.next());
                assertEquals("c", rs.getString(2));
                assertFalse(rs.next());
                // A query through executeUpdate and an update through executeQuery are refused,
                // and the statement stays usable.
                assertThrows(SQLException.class, () -> s.executeUpdate("SELECT 1"));
                assertThrows(SQLException.class, () -> s.executeQuery("DELETE FROM stmt_dml WHERE id = 2"));
                assertEquals(1, count(s.executeQuery("SELECT * FROM stmt_dml")));
                // A server error leaves the connection in a usable state.
                SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM stmt_none"));
                assertEquals("42P01", e.getSQLState());
                assertEquals(1, count(s.executeQuery("SELECT 1")));
            } finally {
                s.execute("DROP TABLE stmt_dml");
            }
        }
    }

    @Test
    void getMoreResultsWalksEveryResult() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE stmt_multi (id int)");
            assertTrue(s.execute("SELECT 1; INSERT INTO stmt_multi VALUES (1), (2); SELECT 2, 3; DELETE FROM stmt_multi"));
            ResultSet first = s.getResultSet();
            assertTrue(first.next());
            assertEquals(1, first.getInt(1));
            assertFalse(s.getMoreResults());
            assertTrue(first.isClosed());
            assertEquals(2, s.getUpdateCount());
            assertTrue(s.getMoreResults());
            ResultSet third = s.getResultSet();
            assertTrue(third.next());
            assertEquals(3, third.getInt(2));
            assertFalse(s.getMoreResults());
            assertEquals(2, s.getUpdateCount());
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount());
            assertNull(s.getResultSet());

            // KEEP_CURRENT_RESULT: the first result stays readable (all its rows) after moving on.
            assertTrue(s.execute("SELECT g FROM generate_series(1, 3) g; SELECT 'b'"));
            ResultSet kept = s.getResultSet();
            assertTrue(kept.next());
            assertTrue(s.getMoreResults(Statement.KEEP_CURRENT_RESULT));
            ResultSet second = s.getResultSet();
            assertTrue(second.next());
            assertEquals("b", second.getString(1));
            assertTrue(kept.next());
            assertEquals(2, kept.getInt(1));
            assertEquals(3, count(s.executeQuery("SELECT g FROM generate_series(1, 3) g")));
        }
    }

    @Test
    void closeOnCompletionClosesWithTheLastResult() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement(); Statement m = c.createStatement()) {
            s.execute("CREATE TEMP TABLE stmt_coc (id int)");
            s.closeOnCompletion();
            ResultSet rs = s.executeQuery("SELECT g FROM generate_series(1, 3) g");
            assertTrue(rs.next());
            rs.close();
            assertTrue(s.isClosed());
            // several results: closing the first one keeps the statement and the results after it
            m.closeOnCompletion();
            assertTrue(m.execute("SELECT 1; INSERT INTO stmt_coc VALUES (1), (2); SELECT 3"));
            m.getResultSet().close();
            assertFalse(m.isClosed());
            assertFalse(m.getMoreResults());
            assertEquals(2, m.getUpdateCount());
            assertTrue(m.getMoreResults());
            assertEquals(1, count(m.getResultSet()));
            assertTrue(m.isClosed());
        }
    }

    @Test
    void maxRowsAndFetchSizeLimitWhatComesBack() throws Exception
    {
        String sql = "SELECT g FROM generate_series(1, 10) g";
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.setMaxRows(3);
            assertEquals(3, s.getMaxRows());
            assertEquals(3, count(s.executeQuery(sql)));
            s.setMaxRows(0);
            s.setFetchSize(4);
            assertEquals(4, s.getFetchSize());
            assertEquals(10, count(s.executeQuery(sql)));
            assertThrows(SQLException.class, () -> s.setFetchSize(-1));
            assertThrows(SQLException.class, () -> s.setMaxRows(-1));
            // The limit also holds inside a transaction and for scrollable results and prepared statements.
            c.setAutoCommit(false);
            s.setMaxRows(4);
            assertEquals(4, count(s.executeQuery(sql)));
            c.commit();
            try (Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                scroll.setMaxRows(5);
                ResultSet rs = scroll.executeQuery(sql);
                assertTrue(rs.last());
                assertEquals(5, rs.getRow());
            }
            java.sql.PreparedStatement ps = c.prepareStatement("SELECT g FROM generate_series(1, ?) g");
            ps.setMaxRows(2);
            ps.setInt(1, 10);
            assertEquals(2, count(ps.executeQuery()));
            c.rollback();
        }
    }

    @Test
    void serverNoticeBecomesAWarning() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("DO $$BEGIN RAISE NOTICE 'stmt notice %', 42; END$$");
            SQLWarning w = s.getWarnings();
            assertNotNull(w);
            assertTrue(w.getMessage().contains("stmt notice 42"), w.getMessage());
            assertNull(w.getNextWarning());
            // The next execution clears them; the server's own notices (DROP IF EXISTS) come too.
            s.execute("CREATE TEMP TABLE stmt_notice (id int)");
            assertNull(s.getWarnings());
            s.execute("DROP TABLE IF EXISTS stmt_absent");
            assertTrue(s.getWarnings().getMessage().contains("stmt_absent"));
            s.clearWarnings();
            assertNull(s.getWarnings());
        }
    }

    @Test
    void cancelAndQueryTimeoutStopARunningQuery() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.setQueryTimeout(1);
            assertEquals(1, s.getQueryTimeout());
            long t0 = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT pg_sleep(20)"));
            assertTrue(System.nanoTime() - t0 < 10_000_000_000L);
            assertTrue("HY008".equals(e.getSQLState()) || "57014".equals(e.getSQLState()), e.getSQLState());
            s.setQueryTimeout(0);
            assertEquals(1, count(s.executeQuery("SELECT 1")));

            // cancel from another thread
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(700);
                    s.cancel();
                } catch (Exception x) {
                    // the query then runs to its end and the assertion below fails
                }
            });
            t.start();
            t0 = System.nanoTime();
            assertThrows(SQLException.class, () -> s.execute("SELECT pg_sleep(20)"));
            t.join();
            assertTrue(System.nanoTime() - t0 < 10_000_000_000L);
            assertEquals(1, count(s.executeQuery("SELECT 1")));
        }
    }
}
