package adobe.jdbc.postgresql;

import static adobe.jdbc.postgresql.TestDb.env;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Connecting through DriverManager, the URL and its properties, each login method, TLS, errors. */
class ConnectAuthTest
{
    private static final String P = new PostgreSQLDriver().getDriverFullName();
    private static final String HOST = env("PGTEST_HOST");
    private static final String PORT = env("PGTEST_PORT");
    private static final String DB = env("PGTEST_DATABASE");
    private static final String USER = env("PGTEST_USER");
    private static final String PW = env("PGTEST_PASSWORD");

    private static Properties props(String... kv)
    {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    private static String one(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    private static PostgresConnectionImpl impl(Connection c)
    {
        return (PostgresConnectionImpl) ((BaseConnection) c).implConnection;
    }

    /** Connects, checks who is logged in to which database, and closes. */
    private static void login(String url, Properties p, String user) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(url, p)) {
            assertEquals(user + "/" + DB, one(c, "SELECT current_user || '/' || current_database()"));
            assertEquals(user, c.getMetaData().getUserName());
        }
    }

    private static void fails(Executable call, String state, int code)
    {
        SQLException e = assertThrows(SQLException.class, call);
        assertEquals(state, e.getSQLState(), e.getMessage());
        if (code != 0) {
            assertEquals(code, e.getErrorCode(), e.getMessage());
        }
    }

    private static DriverPropertyInfo info(DriverPropertyInfo[] infos, String name)
    {
        return Arrays.stream(infos).filter(i -> i.name.equalsIgnoreCase(name)).findFirst().orElseThrow();
    }

    @Test
    void urlAndPropertiesWithKeysInAnyCase() throws Exception
    {
        login(P + "sErVeRnAmE=" + HOST + ";PORTNUMBER=" + PORT + ";databasename=" + DB + ";USER=" + USER
            + ";password={" + PW + "}", null, USER);
        // The URL's values win over those of the Properties.
        login(P + "//" + HOST + ":" + PORT + "/" + DB,
            props("User", USER, "PASSWORD", PW, "DatabaseName", "postgres", "portnumber", "1"), USER);
        login(P, props("SERVERNAME", HOST, "PortNumber", PORT, "databaseName", DB, "user", USER, "Password", PW), USER);
        fails(() -> DriverManager.getConnection(TestDb.url() + ";junk", USER, PW), "08001", 6250);
    }

    @Test
    void defaultUserAndPort() throws Exception
    {
        String saved = System.getProperty("user.name");
        System.setProperty("user.name", USER);
        try {
            login(P + "ServerName=" + HOST + ";PortNumber=" + PORT + ";DatabaseName=" + DB, props("password", PW), USER);
        } finally {
            System.setProperty("user.name", saved);
        }
        assertEquals("5432", info(new PostgreSQLDriver().getPropertyInfo(P, null), "portNumber").value);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, 5432), 1000);
            assumeFalse(true, "port 5432 is in use: the default port's refusal cannot be checked");
        } catch (java.io.IOException closed) {
            SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(P + "ServerName=" + HOST, USER, PW));
            assertEquals(1002, e.getErrorCode());
            assertTrue(e.getMessage().contains(HOST + ":5432"), e.getMessage());
        }
    }

    @Test
    void acceptsUrlAndPropertyInfo() throws Exception
    {
        Driver d = DriverManager.getDriver(TestDb.url());
        assertTrue(d instanceof PostgreSQLDriver);
        assertTrue(d.acceptsURL("JDBC:Adobe:PostgreSQL://h"));
        assertFalse(d.acceptsURL("jdbc:postgresql://h/db"));
        assertFalse(d.acceptsURL(null));
        assertNull(d.connect("jdbc:other:x", new Properties()));
        assertEquals(0, d.getPropertyInfo("jdbc:other:x", null).length);
        DriverPropertyInfo[] infos = d.getPropertyInfo(P + "//h:6000;ENCRYPTIONMETHOD=SSL", props("USER", "bob"));
        assertEquals("h", info(infos, "serverName").value);
        assertTrue(info(infos, "serverName").required);
        assertEquals("6000", info(infos, "portNumber").value);
        assertEquals("bob", info(infos, "user").value);
        DriverPropertyInfo enc = info(infos, "encryptionMethod");
        assertEquals("SSL", enc.value);
        assertEquals(Arrays.asList("noEncryption", "SSL", "requestSSL"), Arrays.asList(enc.choices));
        DriverPropertyInfo auth = info(infos, "authenticationMethod");
        assertEquals("UserIdPassword", auth.value);
        assertTrue(Arrays.asList(auth.choices).contains("kerberos"));
        assertEquals("true", info(infos, "validateServerCertificate").value);
    }

    @Test
    void passwordMethods() throws Exception
    {
        // pg_hba.conf gives each user its method: password (cleartext), md5, scram-sha-256.
        String[][] users = { { "PGTEST_PW_USER", "PGTEST_PW_PASSWORD", null }, { "PGTEST_MD5_USER", "PGTEST_MD5_PASSWORD", null },
            { "PGTEST_USER", "PGTEST_PASSWORD", "SCRAM-SHA-256" } };
        for (String[] u : users) {
            try (Connection c = DriverManager.getConnection(TestDb.url(), env(u[0]), env(u[1]))) {
                assertEquals(env(u[0]), one(c, "SELECT current_user"));
                assertEquals(u[2], impl(c).saslMechanism, u[0]);
            }
        }
    }

    @Test
    void tls(@TempDir Path dir) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (InputStream in = Files.newInputStream(Path.of(env("PGTEST_SSL_CERT")))) {
            ks.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        Path store = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            ks.store(out, "auth-secret".toCharArray());
        }
        String trust = ";TrustStore=" + store + ";TrustStorePassword=auth-secret";
        String[] ok = { ";EncryptionMethod=SSL;ValidateServerCertificate=false", ";encryptionmethod=requestSSL" + trust,
            ";EncryptionMethod=SSL" + trust + ";HostNameInCertificate=localhost" };
        for (String extra : ok) {
            try (Connection c = TestDb.connect(extra)) {
                assertTrue(impl(c).getSocket() instanceof SSLSocket, extra);
                assertEquals("true", one(c, "SELECT ssl::text FROM pg_stat_ssl WHERE pid = pg_backend_pid()"));
                // Over TLS the server offers SCRAM-SHA-256-PLUS; the driver binds the channel to the certificate.
                assertEquals("SCRAM-SHA-256-PLUS", impl(c).saslMechanism, extra);
                assertNull(c.getWarnings(), extra);
            }
        }
        try (Connection c = DriverManager.getConnection(TestDb.url() + ";EncryptionMethod=SSL" + trust,
            env("PGTEST_MD5_USER"), env("PGTEST_MD5_PASSWORD"))) {
            assertEquals("true", one(c, "SELECT ssl::text FROM pg_stat_ssl WHERE pid = pg_backend_pid()"));
        }
        fails(() -> TestDb.connect(";EncryptionMethod=SSL" + trust + ";HostNameInCertificate=wrong.example"), "08001", 1003);
        // The certificate is validated by default, and the JDK's own trust store does not hold it.
        fails(() -> TestDb.connect(";EncryptionMethod=SSL"), "08001", 1003);
        fails(() -> TestDb.connect(";EncryptionMethod=SSL;TrustStore=" + store + ";TrustStorePassword=wrong"), "08001", 1004);
    }

    @Test
    void sessionAfterLogin() throws Exception
    {
        Connection c;
        try (Connection a = TestDb.connect(); Statement s = a.createStatement()) {
            s.execute("DROP TYPE IF EXISTS auth_mood");
            s.execute("CREATE TYPE auth_mood AS ENUM ('ok')");
            c = TestDb.connect();
            try {
                assertTrue(c.isValid(5));
                DatabaseMetaData md = c.getMetaData();
                assertEquals("PostgreSQL", md.getDatabaseProductName());
                assertEquals(one(c, "SHOW server_version").split(" ")[0], md.getDatabaseProductVersion());
                assertEquals(Integer.parseInt(one(c, "SHOW server_version_num")) / 10000, md.getDatabaseMajorVersion());
                assertEquals("UTF8", one(c, "SHOW client_encoding"));
                assertEquals("ISO, YMD", one(c, "SHOW DateStyle"));
                assertEquals("2", one(c, "SHOW extra_float_digits"));
                assertEquals(TimeZone.getDefault().getID(), one(c, "SHOW TimeZone"));
                assertEquals("\u00e4\u20ac\ud83d\ude00", one(c, "SELECT '\u00e4\u20ac\ud83d\ude00'"));
                assertTrue(impl(c).oidTypeNames.containsValue("AUTH_MOOD"), impl(c).oidTypeNames.toString());
                // A session the server ends is no longer valid.
                s.execute("SELECT pg_terminate_backend(" + one(c, "SELECT pg_backend_pid()") + ")");
                assertFalse(c.isValid(5));
                // and a statement after that fails as a lost connection (class 08)
                fails(() -> one(c, "SELECT 1"), "08006", 0);
            } finally {
                c.close();
                s.execute("DROP TYPE auth_mood");
            }
        }
        assertTrue(c.isClosed());
        assertFalse(c.isValid(1));
        fails(c::createStatement, "08003", 6301);
    }

    @Test
    void loginErrors() throws Exception
    {
        fails(() -> DriverManager.getConnection(TestDb.url(), USER, "wrong"), "28P01", 0);
        fails(() -> DriverManager.getConnection(P + "ServerName=" + HOST + ";PortNumber=" + PORT
            + ";DatabaseName=auth_missing", USER, PW), "3D000", 0);
        int port;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            port = ss.getLocalPort();
        }
        fails(() -> DriverManager.getConnection(P + "ServerName=" + HOST + ";PortNumber=" + port, USER, PW), "08001", 1002);
        fails(() -> TestDb.connect(";AuthenticationMethod=Magic"), "08001", 7000);
        // A server that accepts and never answers: the login timeout (the URL's, else DriverManager's)
        // ends the login as a connect timeout does; once logged in, reads wait again.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName(HOST))) {
            String url = P + "ServerName=" + HOST + ";PortNumber=" + silent.getLocalPort();
            try {
                assertTimeoutPreemptively(Duration.ofSeconds(6), () -> {
                    fails(() -> DriverManager.getConnection(url + ";LoginTimeout=1;EncryptionMethod=SSL", USER, PW), "08001", 1002);
                    DriverManager.setLoginTimeout(1);
                    fails(() -> DriverManager.getConnection(url, USER, PW), "08001", 1002);
                });
            } finally {
                DriverManager.setLoginTimeout(0);
            }
        }
        try (Connection c = TestDb.connect(";LoginTimeout=1")) {
            assertEquals("", one(c, "SELECT pg_sleep(1.5)::text"));
        }
    }
}
