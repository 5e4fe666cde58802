package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The kerberos login: JAAS logs the user in from the keytab named by the JAAS file, JGSS gets a
 * service ticket from the KDC that scripts/test-db.sh runs, and the server accepts it (gss line).
 */
class KerberosLoginTest
{
    @Test
    void logsInThroughJaasAndJgss() throws Exception
    {
        System.setProperty("java.security.krb5.conf", TestDb.env("PGTEST_KRB5_CONF"));
        System.setProperty("java.security.auth.login.config", TestDb.env("PGTEST_KRB5_JAAS"));
        String user = TestDb.env("PGTEST_KRB5_USER");
        String krb = TestDb.url() + ";AuthenticationMethod=kerberos;LoginConfigName=";
        // the service principal as given, then the default: the server name, read as postgres@host
        for (String url : new String[] {krb + TestDb.env("PGTEST_KRB5_LOGIN") + ";ServicePrincipalName="
            + TestDb.env("PGTEST_KRB5_SPN"), krb + TestDb.env("PGTEST_KRB5_LOGIN")}) {
            try (Connection c = DriverManager.getConnection(url, user, "");
                 ResultSet rs = c.createStatement().executeQuery("SELECT current_user")) {
                assertTrue(rs.next());
                assertEquals(user, rs.getString(1));
            }
        }
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(krb + "krb_none", user, ""));
        assertEquals("28000", e.getSQLState(), e.getMessage());
    }
}
