package adobe.jdbc.postgresql.base;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.extensions.DDBulkLoadFactory;
import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtDelegationTokenConnection;
import adobe.jdbc.postgresql.TestDb;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The driver's connection as ExtConnection, ExtDelegationTokenConnection and BaseConnectionInternal. */
class ExtConnectionTest
{
    static String query(Connection c, String sql) throws SQLException
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void extConnection() throws Exception
    {
        try (Connection c = TestDb.connect()) {
            ExtConnection x = (ExtConnection) c;
            x.setApplicationName("ext app");
            assertEquals("ext app", x.getApplicationName());
            assertEquals("ext app", query(c, "SELECT application_name FROM pg_stat_activity WHERE pid = pg_backend_pid()"));
            x.setClientUser("cu");
            x.setClientHostName("ch");
            x.setAccountingInfo("ai");
            x.setProgramID("pi");
            assertEquals("cu ch ai pi", x.getClientUser() + " " + x.getClientHostName() + " "
                + x.getAccountingInfo() + " " + x.getProgramID());

            String plain = TestDb.env("PGTEST_PW_USER");
            x.setCurrentUser(plain);
            assertEquals(plain, x.getCurrentUser());
            assertEquals(plain, query(c, "SELECT current_user"));
            x.resetUser();
            assertEquals(TestDb.env("PGTEST_USER"), x.getCurrentUser());

            Object value = new Object();
            x.setAttribute("ext", value);
            assertSame(value, x.getAttribute("ext"));
            x.setNetworkTimeout(4000);
            assertEquals(4000, x.getNetworkTimeout());
            assertEquals("HY024", assertThrows(SQLException.class, () -> x.setNetworkTimeout(-1)).getSQLState());
            assertNotNull(x.getCommunicationCharset());
            assertNull(x.getCryptoProtocolVersionName()); // no TLS on this connection
            assertThrows(SQLFeatureNotSupportedException.class, () -> x.createArray("int4", new Object[] { 1 }));

            ExtDelegationTokenConnection d = (ExtDelegationTokenConnection) c;
            assertThrows(SQLFeatureNotSupportedException.class, () -> d.getDelegationToken("o", "r"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> d.renewDelegationToken("t"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> d.cancelDelegationToken("t"));

            x.abortConnection();
            assertTrue(c.isClosed());
        }
    }

    @Test
    void bulkLoadFactoryAcceptsOnlyAnOpenConnectionOfThisDriver() throws Exception
    {
        Connection c = TestDb.connect();
        assertNotNull(DDBulkLoadFactory.getInstance(c));
        c.close();
        assertEquals("The connection is closed.", assertThrows(SQLException.class,
            () -> DDBulkLoadFactory.getInstance(c)).getMessage());
        assertEquals("The connection is null.", assertThrows(SQLException.class,
            () -> DDBulkLoadFactory.getInstance(null)).getMessage());
        Connection foreign = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { Connection.class }, (p, m, a) -> m.getName().equals("isClosed") ? false : null);
        assertEquals("The connection is not a connection of this driver.", assertThrows(SQLException.class,
            () -> DDBulkLoadFactory.getInstance(foreign)).getMessage());
    }
}
