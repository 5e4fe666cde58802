package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Transactions: auto-commit, commit, rollback, isolation, savepoints, TransactionErrorBehavior. */
class TransactionTest
{
    private static String one(Statement s, String sql) throws SQLException
    {
        try (ResultSet rs = s.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /** The ids in tx_test, in order, as "1,2". */
    private static String ids(Statement s) throws SQLException
    {
        return one(s, "SELECT coalesce(string_agg(id::text, ',' ORDER BY id), '') FROM tx_test");
    }

    @Test
    void commitRollbackAndIsolation() throws Exception
    {
        try (Connection other = TestDb.connect(); Statement o = other.createStatement()) {
            o.execute("CREATE TABLE tx_test (id int PRIMARY KEY)");
            // the table is dropped after c is closed, so no open transaction of c holds it
            try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
                assertTrue(c.getAutoCommit());
                assertThrows(SQLException.class, c::commit);
                assertThrows(SQLException.class, c::rollback);
                c.setAutoCommit(false);
                s.execute("INSERT INTO tx_test VALUES (1)");
                assertEquals("", ids(o));
                c.commit();
                assertEquals("1", ids(o));
                s.execute("INSERT INTO tx_test VALUES (2)");
                c.rollback();
                assertEquals("1", ids(s));
                // several transactions in a row, and auto-commit on again commits the open one
                for (int i = 3; i <= 5; i++) {
                    s.execute("INSERT INTO tx_test VALUES (" + i + ")");
                    if (i == 4) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                }
                s.execute("INSERT INTO tx_test VALUES (6)");
                c.setAutoCommit(true);
                assertEquals("1,3,5,6", ids(o));

                assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
                c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
                c.setAutoCommit(false);
                assertEquals("serializable", one(s, "SHOW transaction_isolation"));
                c.commit();
                c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                assertEquals("repeatable read", one(s, "SHOW transaction_isolation"));
                // repeatable read: a row committed by another session stays unseen in this transaction
                assertEquals("1,3,5,6", ids(s));
                o.execute("INSERT INTO tx_test VALUES (7)");
                assertEquals("1,3,5,6", ids(s));
                c.commit();
                assertEquals("1,3,5,6,7", ids(s));
                c.rollback();
                assertThrows(SQLException.class, () -> c.setTransactionIsolation(3));
                // read-only goes to the server outside the driver's transaction: a rollback keeps it,
                // and a change within a transaction holds from the next one
                c.setReadOnly(true);
                c.rollback();
                assertEquals("on", one(s, "SHOW transaction_read_only"));
                c.setReadOnly(false);
                c.rollback();
                assertEquals("off", one(s, "SHOW transaction_read_only"));
                c.setAutoCommit(true);
            } finally {
                o.execute("DROP TABLE tx_test");
            }
        }
    }

    @Test
    void savepointsNamedAndUnnamed() throws Exception
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TEMP TABLE tx_test (id int)");
            assertThrows(SQLException.class, c::setSavepoint);
            c.setAutoCommit(false);
            s.execute("INSERT INTO tx_test VALUES (1)");
            Savepoint a = c.setSavepoint("a \"quoted\" name");
            assertEquals("a \"quoted\" name", a.getSavepointName());
            assertThrows(SQLException.class, a::getSavepointId);
            s.execute("INSERT INTO tx_test VALUES (2)");
            Savepoint b = c.setSavepoint();
            Savepoint b2 = c.setSavepoint();
            assertNotEquals(b.getSavepointId(), b2.getSavepointId());
            assertThrows(SQLException.class, b::getSavepointName);
            s.execute("INSERT INTO tx_test VALUES (3)");
            Savepoint d = c.setSavepoint("d");
            s.execute("INSERT INTO tx_test VALUES (4)");
            c.rollback(b);
            assertEquals("1,2", ids(s));
            // rolling back to b ends the savepoints set after it; b itself stays
            assertThrows(SQLException.class, () -> c.rollback(d));
            assertThrows(SQLException.class, () -> c.releaseSavepoint(b2));
            s.execute("INSERT INTO tx_test VALUES (5)");
            c.rollback(b);
            assertEquals("1,2", ids(s));
            c.releaseSavepoint(b);
            assertThrows(SQLException.class, () -> c.rollback(b));
            c.rollback(a);
            assertEquals("1", ids(s));
            c.commit();
            // savepoints end with their transaction
            assertThrows(SQLException.class, () -> c.rollback(a));
            try (Connection other = TestDb.connect()) {
                other.setAutoCommit(false);
                Savepoint foreign = other.setSavepoint("a \"quoted\" name");
                assertThrows(SQLException.class, () -> c.rollback(foreign));
                other.rollback();
            }
            Savepoint e = c.setSavepoint("e");
            s.execute("INSERT INTO tx_test VALUES (6)");
            c.rollback(e);
            c.commit();
            assertEquals("1", ids(s));
        }
    }

    /** Row 1 and a SET in a transaction, then a failing statement (an abort reverts the SET). */
    private static SQLException failInTransaction(Connection c, Statement s) throws SQLException
    {
        s.execute("CREATE TEMP TABLE tx_test (id int PRIMARY KEY)");
        c.setAutoCommit(false);
        s.executeUpdate("INSERT INTO tx_test VALUES (1)");
        s.execute("SET application_name = 'tx_test'");
        SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO tx_test VALUES (1)"));
        assertEquals("23505", e.getSQLState());
        return e;
    }

    @Test
    void transactionErrorBehaviors() throws Exception
    {
        // None: the server's transaction is aborted until the application rolls back.
        try (Connection c = TestDb.connect(";TransactionErrorBehavior=None"); Statement s = c.createStatement()) {
            failInTransaction(c, s);
            SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO tx_test VALUES (2)"));
            assertEquals("25P02", e.getSQLState());
            c.rollback();
            s.executeUpdate("INSERT INTO tx_test VALUES (2)");
            c.commit();
            assertEquals("2", ids(s));
        }
        // RollbackTransaction (the default): the driver rolls the whole transaction back at once.
        for (String props : new String[] {"", ";TransactionErrorBehavior=RollbackTransaction"}) {
            try (Connection c = TestDb.connect(props); Statement s = c.createStatement()) {
                SQLException e = failInTransaction(c, s);
                assertNotNull(e.getNextException(), props);
                s.executeUpdate("INSERT INTO tx_test VALUES (2)");
                c.commit();
                assertEquals("2", ids(s), props);
            }
        }
        // RollbackSavepoint: only the failing statement is undone, even as the first of a transaction.
        try (Connection c = TestDb.connect(";TransactionErrorBehavior=RollbackSavepoint"); Statement s = c.createStatement()) {
            failInTransaction(c, s);
            s.executeUpdate("INSERT INTO tx_test VALUES (2)");
            c.commit();
            assertEquals("1,2", ids(s));
            assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO tx_test VALUES (2)"));
            s.executeUpdate("INSERT INTO tx_test VALUES (3)");
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT 1/0"));
            java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO tx_test VALUES (?)");
            ps.setInt(1, 3);
            assertThrows(SQLException.class, ps::executeUpdate);
            ps.setInt(1, 4);
            ps.executeUpdate();
            Savepoint sp = c.setSavepoint("user");
            s.executeUpdate("INSERT INTO tx_test VALUES (5)");
            c.rollback(sp);
            c.commit();
            assertEquals("1,2,3,4", ids(s));
            c.setAutoCommit(true);
        }
    }
}
