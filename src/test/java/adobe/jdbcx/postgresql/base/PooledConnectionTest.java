package adobe.jdbcx.postgresql.base;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.extensions.DDBulkLoadFactory;
import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.postgresql.base.BaseClassCreator;
import adobe.jdbc.postgresql.base.ConnectionFactory;
import adobe.jdbc.postgresql.base.DirectClassCreator;
import adobe.jdbcx.postgresql.postcore.DataSourceTest;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.junit.jupiter.api.Test;

/** getPooledConnection: the handles it gives out, and the events it fires. */
class PooledConnectionTest
{
    /** Records the events of a pooled connection as "closed", "error:STATE" and "statement". */
    static List<String> listen(PooledConnection pc)
    {
        List<String> events = new ArrayList<String>();
        pc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e)
            {
                assertSame(pc, e.getSource());
                events.add("closed");
            }

            public void connectionErrorOccurred(ConnectionEvent e)
            {
                events.add("error:" + e.getSQLException().getSQLState());
            }
        });
        pc.addStatementEventListener(new StatementEventListener() {
            public void statementClosed(StatementEvent e)
            {
                events.add("statement");
            }

            public void statementErrorOccurred(StatementEvent e)
            {
            }
        });
        return events;
    }

    static int backendPid(Connection c) throws SQLException
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_backend_pid()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void handlesThroughEachClassCreator() throws Exception
    {
        BaseClassCreator saved = ConnectionFactory.classCreator;
        try {
            handles(true); // DefaultWrapperFactory, the default
            ConnectionFactory.classCreator = new DirectClassCreator(); // as ELLEFEN.includeFinalizers=FALSE
            handles(false);
        } finally {
            ConnectionFactory.classCreator = saved;
        }
    }

    private void handles(boolean basic) throws Exception
    {
        PooledConnection pc = DataSourceTest.dataSource().getPooledConnection();
        List<String> events = listen(pc);
        Connection h = pc.getConnection();
        assertTrue(h instanceof BaseConnectionWrapper && h instanceof ExtConnection);
        int pid = backendPid(h);

        Statement st = h.createStatement();
        assertEquals(basic ? BasicStatementWrapper.class : StatementWrapper.class, st.getClass());
        assertSame(h, st.getConnection());
        ResultSet rs = st.executeQuery("SELECT 42");
        assertEquals(basic ? BasicResultSetWrapper.class : ResultSetWrapper.class, rs.getClass());
        assertSame(st, rs.getStatement());
        assertTrue(rs.next());
        assertEquals(42, rs.getInt(1));

        PreparedStatement ps = h.prepareStatement("SELECT ?::int + 1");
        assertTrue(ps instanceof PreparedStatementWrapper);
        ps.setInt(1, 6);
        try (ResultSet prs = ps.executeQuery()) {
            assertTrue(prs.next());
            assertEquals(7, prs.getInt(1));
        }
        ps.close();
        assertEquals(List.of("statement"), events);

        CallableStatement cs = h.prepareCall("{? = call upper(?)}");
        assertTrue(cs instanceof CallableStatementWrapper);
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setString(2, "abc");
        cs.execute();
        assertEquals("ABC", cs.getString(1));

        DatabaseMetaData md = h.getMetaData();
        assertEquals(basic ? BasicDatabaseMetaDataWrapper.class : DatabaseMetaDataWrapper.class, md.getClass());
        assertSame(h, md.getConnection());
        assertTrue(md.getTypeInfo() instanceof ResultSetWrapper);
        assertNotNull(DDBulkLoadFactory.getInstance(h));

        h.close();
        assertTrue(h.isClosed() && st.isClosed() && cs.isClosed() && rs.isClosed());
        assertEquals(List.of("statement", "statement", "closed"), events);
        assertEquals("08003", assertThrows(SQLException.class, () -> h.createStatement()).getSQLState());
        assertThrows(SQLException.class, () -> st.executeQuery("SELECT 1"));

        // the physical connection stayed open; a new handle uses it
        Connection h2 = pc.getConnection();
        assertEquals(pid, backendPid(h2));
        pc.close();
        assertTrue(h2.isClosed());
        assertThrows(SQLException.class, () -> pc.getConnection());
    }

    @Test
    void aNewHandleEndsTheOldOneAndItsTransaction() throws Exception
    {
        PooledConnection pc = DataSourceTest.dataSource().getPooledConnection();
        try {
            List<String> events = listen(pc);
            Connection h1 = pc.getConnection();
            h1.setAutoCommit(false);
            try (Statement st = h1.createStatement()) {
                st.execute("CREATE TEMP TABLE pool_test(a int)");
            }
            Connection h2 = pc.getConnection();
            assertTrue(h1.isClosed());
            assertTrue(h2.getAutoCommit());
            // the temp table of the open transaction was rolled back
            assertEquals("42P01", assertThrows(SQLException.class,
                () -> h2.createStatement().executeQuery("SELECT * FROM pool_test")).getSQLState());
            assertTrue(events.isEmpty());
        } finally {
            pc.close();
        }
    }

    @Test
    void fatalErrorFiresConnectionErrorOccurred() throws Exception
    {
        PooledConnection pc = DataSourceTest.dataSource().getPooledConnection();
        List<String> events = listen(pc);
        Connection h = pc.getConnection();
        // an error the connection survives fires nothing
        assertThrows(SQLException.class, () -> h.createStatement().execute("SELECT 1/0"));
        assertTrue(events.isEmpty());
        int pid = backendPid(h);
        try (Connection other = DataSourceTest.dataSource().getConnection();
             PreparedStatement ps = other.prepareStatement("SELECT pg_terminate_backend(?)")) {
            ps.setInt(1, pid);
            ps.executeQuery().close();
        }
        Thread.sleep(200);
        SQLException e = assertThrows(SQLException.class, () -> h.createStatement().executeQuery("SELECT 1"));
        assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
        assertEquals(List.of("error:" + e.getSQLState()), events);
        // closing the lost connection succeeds
        pc.close();
    }

    @Test
    void networkTimeoutEndsTheConnectionAndTellsThePool() throws Exception
    {
        PooledConnection pc = DataSourceTest.dataSource().getPooledConnection();
        List<String> events = listen(pc);
        Connection h = pc.getConnection();
        h.setNetworkTimeout(Runnable::run, 500);
        SQLException e = assertThrows(SQLException.class, () -> h.createStatement().execute("SELECT pg_sleep(3)"));
        assertEquals("08006", e.getSQLState(), e.getMessage());
        assertEquals(List.of("error:08006"), events);
        assertTrue(h.isClosed());
        pc.close();
    }
}
