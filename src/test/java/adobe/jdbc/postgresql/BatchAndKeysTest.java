package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Batches on Statement and PreparedStatement, a failing entry, and generated keys. */
class BatchAndKeysTest
{
    private static int rows(Statement s, String table) throws SQLException
    {
        try (ResultSet rs = s.executeQuery("SELECT count(*) FROM " + table)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void statementBatchGivesOneCountPerCommand() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE batch_s (id int PRIMARY KEY, v text)");
            s.addBatch("INSERT INTO batch_s VALUES (1, 'a')");
            s.addBatch("INSERT INTO batch_s VALUES (2, 'b'), (3, 'c')");
            s.addBatch("UPDATE batch_s SET v = 'x' WHERE id > 1");
            s.addBatch("DELETE FROM batch_s WHERE id = 99");
            s.addBatch("INSERT INTO batch_s VALUES (4, {fn ucase('d')})");
            assertArrayEquals(new int[] {1, 2, 2, 0, 1}, s.executeBatch());
            assertArrayEquals(new int[0], s.executeBatch());
            s.addBatch("DELETE FROM batch_s WHERE id = 4");
            s.clearBatch();
            assertArrayEquals(new int[0], s.executeBatch());
            ResultSet rs = s.executeQuery("SELECT v FROM batch_s WHERE id = 4");
            assertTrue(rs.next());
            assertEquals("D", rs.getString(1));
            // a query in a batch is refused
            s.addBatch("SELECT 1");
            assertThrows(BatchUpdateException.class, s::executeBatch);
            assertEquals(4, rows(s, "batch_s"));
        }
    }

    @Test
    void preparedBatchGivesOneCountPerParameterSet() throws Exception
    {
        for (String props : new String[] {"", ";EnablePrepareThreshold=true;PrepareThreshold=2"}) {
            try (Connection c = TestDb.connect(props); Statement s = c.createStatement()) {
                s.execute("CREATE TEMP TABLE batch_p (id int PRIMARY KEY, v text, n numeric)");
                PreparedStatement ps = c.prepareStatement("INSERT INTO batch_p VALUES (?, ?, ?)");
                for (int i = 1; i <= 5; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "v" + i);
                    if (i == 3) {
                        ps.setNull(3, java.sql.Types.NUMERIC);
                    } else {
                        ps.setBigDecimal(3, new java.math.BigDecimal(i + ".5"));
                    }
                    ps.addBatch();
                }
                assertArrayEquals(new int[] {1, 1, 1, 1, 1}, ps.executeBatch(), props);
                assertEquals(5, rows(s, "batch_p"), props);
                ResultSet rs = s.executeQuery("SELECT v, n FROM batch_p WHERE id IN (3, 5) ORDER BY id");
                assertTrue(rs.next());
                assertEquals("v3", rs.getString(1));
                assertNull(rs.getBigDecimal(2));
                assertTrue(rs.next());
                assertEquals("5.5", rs.getString(2));
                // the statement runs on normally after its batch
                ps.setInt(1, 6);
                ps.setString(2, "six");
                ps.setNull(3, java.sql.Types.NUMERIC);
                assertEquals(1, ps.executeUpdate());
                PreparedStatement upd = c.prepareStatement("UPDATE batch_p SET v = ? WHERE id <= ?");
                upd.setString(1, "u");
                upd.setInt(2, 0);
                upd.addBatch();
                upd.setString(1, "u");
                upd.setInt(2, 2);
                upd.addBatch();
                assertArrayEquals(new int[] {0, 2}, upd.executeBatch(), props);
            }
        }
    }

    @Test
    void failingEntryThrowsBatchUpdateException() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE batch_f (id int PRIMARY KEY)");
            // Auto-commit: the batch is one implicit transaction, rolled back as a whole. The counts
            // cover the entries before the failing one, each -3 (EXECUTE_FAILED) as none of them stays.
            s.addBatch("INSERT INTO batch_f VALUES (1)");
            s.addBatch("INSERT INTO batch_f VALUES (2)");
            s.addBatch("INSERT INTO batch_f VALUES (1)");
            s.addBatch("INSERT INTO batch_f VALUES (3)");
            BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertArrayEquals(new int[] {-3, -3}, e.getUpdateCounts());
            assertEquals("23505", e.getSQLState());
            assertEquals(0, rows(s, "batch_f"));

            PreparedStatement ps = c.prepareStatement("INSERT INTO batch_f VALUES (?)");
            for (int id : new int[] {5, 5, 6}) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertArrayEquals(new int[] {-3}, e.getUpdateCounts());
            assertEquals(0, rows(s, "batch_f"));
            // the batch is gone after the failure; the statement and the connection go on
            assertArrayEquals(new int[0], ps.executeBatch());
            ps.setInt(1, 7);
            ps.addBatch();
            assertArrayEquals(new int[] {1}, ps.executeBatch());

            // In a transaction (TransactionErrorBehavior RollbackTransaction, the default) the
            // transaction is rolled back with the batch.
            c.setAutoCommit(false);
            s.execute("INSERT INTO batch_f VALUES (8)");
            for (int id : new int[] {9, 7}) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertArrayEquals(new int[] {-3}, e.getUpdateCounts());
            c.commit();
            c.setAutoCommit(true);
            assertEquals(1, rows(s, "batch_f"));
        }
    }

    @Test
    void generatedKeysAfterInsert() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE batch_k (id serial PRIMARY KEY, code text DEFAULT 'dflt', v int)");
            assertEquals(1, s.executeUpdate("INSERT INTO batch_k (v) VALUES (10)", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = s.getGeneratedKeys();
            assertEquals(3, keys.getMetaData().getColumnCount());
            assertTrue(keys.next());
            assertEquals(1, keys.getInt("id"));
            assertEquals("dflt", keys.getString("code"));
            assertFalse(keys.next());

            assertEquals(1, s.executeUpdate("INSERT INTO batch_k (v) VALUES (11)", new String[] {"id"}));
            keys = s.getGeneratedKeys();
            assertEquals(1, keys.getMetaData().getColumnCount());
            assertEquals("id", keys.getMetaData().getColumnName(1));
            assertTrue(keys.next());
            assertEquals(2, keys.getInt(1));

            assertTrue(!s.execute("UPDATE batch_k SET v = 12 WHERE id = 2", new String[] {"v", "code"}));
            assertEquals(1, s.getUpdateCount());
            keys = s.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(12, keys.getInt("v"));

            // without asking, no keys
            s.executeUpdate("INSERT INTO batch_k (v) VALUES (13)");
            assertFalse(s.getGeneratedKeys().next());

            PreparedStatement ps = c.prepareStatement("INSERT INTO batch_k (code, v) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < 2; i++) {
                ps.setString(1, "p" + i);
                ps.setInt(2, i);
                assertEquals(1, ps.executeUpdate());
                keys = ps.getGeneratedKeys();
                assertTrue(keys.next());
                assertEquals(4 + i, keys.getInt(1));
                assertEquals("p" + i, keys.getString(2));
            }
            ps = c.prepareStatement("INSERT INTO batch_k (v) VALUES (?)", new String[] {"id", "code"});
            ps.setInt(1, 20);
            ps.executeUpdate();
            keys = ps.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(6, keys.getInt("id"));
            assertEquals("dflt", keys.getString("code"));
            assertEquals(2, keys.getMetaData().getColumnCount());

            // Batches whose entries return rows (keys asked for, RETURNING) still give their counts.
            ps = c.prepareStatement("INSERT INTO batch_k (v) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
            for (int i = 30; i < 32; i++) {
                ps.setInt(1, i);
                ps.addBatch();
            }
            assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
            s.addBatch("INSERT INTO batch_k (v) VALUES (40) RETURNING id");
            s.addBatch("DELETE FROM batch_k WHERE v >= 30");
            assertArrayEquals(new int[] {1, 3}, s.executeBatch());
            assertEquals(6, rows(s, "batch_k"));

            // A statement with its own RETURNING runs as written when keys are asked for.
            assertTrue(s.execute("INSERT INTO batch_k (v) VALUES (50) RETURNING v", Statement.RETURN_GENERATED_KEYS));
            keys = s.getResultSet();
            assertTrue(keys.next());
            assertEquals(50, keys.getInt(1));
        }
    }
}
