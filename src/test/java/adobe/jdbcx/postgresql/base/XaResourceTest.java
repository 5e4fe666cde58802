package adobe.jdbcx.postgresql.base;

import static javax.transaction.xa.XAResource.*;
import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.postgresql.TestDb;
import adobe.jdbc.postgresql.base.ReflectiveClassCreator;
import adobe.jdbc.postgresql.base.XAConnectionBase;
import adobe.jdbcx.postgresql.postcore.DataSourceTest;
import adobe.jdbcx.postgresql.postcore.PostgreSqlDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** XA through getXAConnection().getXAResource(), driven as a transaction manager drives it. */
class XaResourceTest
{
    static final int FORMAT = 9009;

    final PostgreSqlDataSource ds = DataSourceTest.dataSource();

    interface XaCall
    {
        void run() throws Exception;
    }

    static Xid xid(int n)
    {
        return new XidData(FORMAT, new byte[] { 9, (byte) n }, new byte[] { (byte) n });
    }

    static int xaCode(XaCall call)
    {
        return assertThrows(XAException.class, call::run).errorCode;
    }

    static void exec(Connection c, String sql) throws SQLException
    {
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    /** The values in xa_test, seen from a new connection. */
    String rows() throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT a FROM xa_test ORDER BY a")) {
            while (rs.next())
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getInt(1));
        }
        return sb.toString();
    }

    /** Runs one branch on the resource: start, the SQL on the handle, end. */
    static void branch(XAResource xr, Connection h, Xid x, String... sql) throws Exception
    {
        xr.start(x, TMNOFLAGS);
        for (String s : sql)
            exec(h, s);
        xr.end(x, TMSUCCESS);
    }

    @BeforeEach
    void createTable() throws Exception
    {
        cleanUp();
        try (Connection c = ds.getConnection()) {
            exec(c, "CREATE TABLE xa_test(a int)");
        }
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        XAConnection xc = ds.getXAConnection();
        XAResource xr = xc.getXAResource();
        for (Xid x : xr.recover(TMSTARTRSCAN | TMENDRSCAN))
            if (x.getFormatId() == FORMAT)
                xr.rollback(x);
        exec(xc.getConnection(), "DROP TABLE IF EXISTS xa_test");
        xc.close();
    }

    @Test
    void preparedOnOneConnectionCommittedFromRecoverOnAnother() throws Exception
    {
        XAConnection xc1 = ds.getXAConnection();
        XAConnection xc2 = ds.getXAConnection();
        XAResource xr1 = xc1.getXAResource();
        XAResource xr2 = xc2.getXAResource();
        assertTrue(xr1 instanceof XaResourceWrapper);
        assertTrue(xr1.isSameRM(xr1));
        assertFalse(xr1.isSameRM(xr2));
        Connection h1 = xc1.getConnection();
        Connection h2 = xc2.getConnection();

        // a global transaction over two resource managers
        xr1.start(xid(1), TMNOFLAGS);
        exec(h1, "INSERT INTO xa_test VALUES (1)");
        assertFalse(h1.getAutoCommit());
        assertEquals("2D000", assertThrows(SQLException.class, h1::commit).getSQLState());
        assertEquals("2D000", assertThrows(SQLException.class, h1::rollback).getSQLState());
        xr1.end(xid(1), TMSUCCESS);
        branch(xr2, h2, xid(2), "INSERT INTO xa_test VALUES (2)");
        assertEquals(XA_OK, xr1.prepare(xid(1)));
        assertEquals(XA_OK, xr2.prepare(xid(2)));
        assertEquals("", rows());
        assertTrue(h1.getAutoCommit());
        xr2.commit(xid(2), false);
        assertEquals("2", rows());
        xc1.close(); // the transaction manager fails before committing branch 1

        XAConnection xc3 = ds.getXAConnection();
        XAResource xr3 = xc3.getXAResource();
        Xid[] found = Arrays.stream(xr3.recover(TMSTARTRSCAN)).filter(x -> x.getFormatId() == FORMAT)
            .toArray(Xid[]::new);
        assertEquals(0, xr3.recover(TMNOFLAGS).length);
        assertEquals(0, xr3.recover(TMENDRSCAN).length);
        assertEquals(1, found.length);
        assertArrayEquals(xid(1).getGlobalTransactionId(), found[0].getGlobalTransactionId());
        assertArrayEquals(xid(1).getBranchQualifier(), found[0].getBranchQualifier());
        xr3.commit(found[0], false);
        assertEquals("1,2", rows());
        assertEquals(XAException.XAER_NOTA, xaCode(() -> xr3.commit(xid(1), false)));

        // one phase: the only resource of a transaction
        branch(xr2, h2, xid(3), "INSERT INTO xa_test VALUES (3)");
        xr2.commit(xid(3), true);
        assertEquals("1,2,3", rows());
        xc2.close();
        xc3.close();
    }

    @Test
    void rolledBackBranchesLeaveNoRows() throws Exception
    {
        XAConnection xc = ds.getXAConnection();
        XAResource xr = xc.getXAResource();
        Connection h = xc.getConnection();
        XAConnection other = ds.getXAConnection();

        // prepared, then rolled back from another connection
        branch(xr, h, xid(1), "INSERT INTO xa_test VALUES (1)", "INSERT INTO xa_test VALUES (2)");
        assertEquals(XA_OK, xr.prepare(xid(1)));
        other.getXAResource().rollback(xid(1));
        // ended but not prepared, rolled back on its own connection
        branch(xr, h, xid(2), "INSERT INTO xa_test VALUES (3)");
        xr.rollback(xid(2));
        // ended with TMFAIL: prepare reports the rollback
        xr.start(xid(3), TMNOFLAGS);
        exec(h, "INSERT INTO xa_test VALUES (4)");
        xr.end(xid(3), TMFAIL);
        assertEquals(XAException.XA_RBROLLBACK, xaCode(() -> xr.prepare(xid(3))));
        assertEquals("", rows());
        assertEquals(0, other.getXAResource().recover(TMSTARTRSCAN | TMENDRSCAN).length);

        // local transactions on the same handle work again after the branches
        h.setAutoCommit(false);
        exec(h, "INSERT INTO xa_test VALUES (5)");
        // a branch cannot start over local work, which stays open
        assertEquals(XAException.XAER_OUTSIDE, xaCode(() -> xr.start(xid(5), TMNOFLAGS)));
        h.rollback();
        exec(h, "INSERT INTO xa_test VALUES (6)");
        h.commit();
        // a branch started in manual-commit mode gives that mode back when it ends
        branch(xr, h, xid(4), "INSERT INTO xa_test VALUES (7)");
        assertEquals(XA_OK, xr.prepare(xid(4)));
        assertFalse(h.getAutoCommit());
        xr.commit(xid(4), false);
        assertEquals("6,7", rows());
        xc.close();
        other.close();
    }

    @Test
    void aFailedStatementKeepsTheBranchAborted() throws Exception
    {
        XAConnection xc = ds.getXAConnection();
        XAResource xr = xc.getXAResource();
        Connection h = xc.getConnection();
        xr.start(xid(1), TMNOFLAGS);
        exec(h, "INSERT INTO xa_test VALUES (1)");
        assertEquals("22012", assertThrows(SQLException.class, () -> exec(h, "SELECT 1/0")).getSQLState());
        // later statements stay in the global transaction, which the server has aborted
        assertEquals("25P02", assertThrows(SQLException.class,
            () -> exec(h, "INSERT INTO xa_test VALUES (2)")).getSQLState());
        xr.end(xid(1), TMSUCCESS);
        int code = xaCode(() -> xr.prepare(xid(1)));
        assertTrue(code >= XAException.XA_RBBASE && code <= XAException.XA_RBEND, "code " + code);
        assertEquals("", rows());
        // a transaction the driver began is still rolled back at the error (RollbackTransaction)
        h.setAutoCommit(false);
        exec(h, "INSERT INTO xa_test VALUES (3)");
        assertThrows(SQLException.class, () -> exec(h, "SELECT 1/0"));
        exec(h, "INSERT INTO xa_test VALUES (4)");
        h.commit();
        assertEquals("4", rows());
        xc.close();
    }

    @Test
    void errorCodes() throws Exception
    {
        XAConnection xc = ds.getXAConnection();
        XAResource xr = xc.getXAResource();
        Connection h = xc.getConnection();
        assertEquals(XAException.XAER_INVAL, xaCode(() -> xr.start(null, TMNOFLAGS)));
        assertEquals(XAException.XAER_INVAL, xaCode(() -> xr.start(new XidData(1, new byte[0], new byte[1]), 0)));
        assertEquals(XAException.XAER_INVAL, xaCode(() -> xr.recover(TMNOFLAGS)));
        assertEquals(XAException.XAER_INVAL, xaCode(() -> xr.recover(TMENDRSCAN)));
        assertEquals(XAException.XAER_INVAL, xaCode(() -> xr.recover(TMJOIN)));
        assertEquals(XAException.XAER_NOTA, xaCode(() -> xr.prepare(xid(9))));
        assertEquals(XAException.XAER_NOTA, xaCode(() -> xr.end(xid(9), TMSUCCESS)));
        assertEquals(XAException.XAER_NOTA, xaCode(() -> xr.rollback(xid(9))));
        assertEquals(XAException.XAER_NOTA, xaCode(() -> xr.forget(xid(9))));

        xr.start(xid(1), TMNOFLAGS);
        assertEquals(XAException.XAER_DUPID, xaCode(() -> xr.start(xid(1), TMNOFLAGS)));
        assertEquals(XAException.XAER_PROTO, xaCode(() -> xr.start(xid(2), TMNOFLAGS)));
        assertEquals(XAException.XAER_PROTO, xaCode(() -> xr.prepare(xid(1)))); // still associated
        xr.end(xid(1), TMSUSPEND);
        assertEquals(XAException.XAER_PROTO, xaCode(() -> xr.commit(xid(1), false))); // not prepared
        xr.start(xid(1), TMRESUME);
        exec(h, "INSERT INTO xa_test VALUES (1)");
        xr.end(xid(1), TMSUCCESS);
        assertEquals(XAException.XAER_PROTO, xaCode(() -> xr.forget(xid(1))));
        assertEquals(XA_OK, xr.prepare(xid(1)));

        // only the role that prepared the branch (or a superuser) may finish it
        XAConnection plain = ds.getXAConnection(TestDb.env("PGTEST_PW_USER"), TestDb.env("PGTEST_PW_PASSWORD"));
        XAException e = assertThrows(XAException.class, () -> plain.getXAResource().commit(xid(1), false));
        assertEquals(XAException.XAER_RMERR, e.errorCode);
        assertEquals("42501", ((SQLException) e.getCause()).getSQLState());
        plain.close();
        xr.commit(xid(1), false);
        assertEquals("1", rows());

        xc.close();
        assertEquals(XAException.XAER_RMFAIL, xaCode(() -> xr.start(xid(2), TMNOFLAGS)));
    }

    @Test
    void reflectiveClassCreatorMakesAWorkingXaConnection() throws Exception
    {
        try (Connection c = ds.getConnection()) {
            XAConnectionBase x = new ReflectiveClassCreator().createXAConnection(c);
            x.start(xid(5), TMNOFLAGS);
            exec(c, "INSERT INTO xa_test VALUES (5)");
            x.end(xid(5), TMSUCCESS);
            x.commit(xid(5), true);
        }
        assertEquals("5", rows());
    }
}
