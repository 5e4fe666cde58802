package adobe.jdbcx.postgresql.postcore;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.postgresql.TestDb;
import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbcx.postgresql.base.BaseDataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PostgreSqlDataSource: bean setters, defaults from the properties file, JNDI round trip. */
public class DataSourceTest
{
    /** A data source for the test server, set through its setters. */
    public static PostgreSqlDataSource dataSource()
    {
        PostgreSqlDataSource ds = new PostgreSqlDataSource();
        ds.setServerName(TestDb.env("PGTEST_HOST"));
        ds.setPortNumber(Integer.parseInt(TestDb.env("PGTEST_PORT")));
        ds.setDatabaseName(TestDb.env("PGTEST_DATABASE"));
        ds.setUser(TestDb.env("PGTEST_USER"));
        ds.setPassword(TestDb.env("PGTEST_PASSWORD"));
        return ds;
    }

    static String query(Connection c, String sql) throws SQLException
    {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void settersAndGetConnection(@TempDir Path dir) throws Exception
    {
        PostgreSqlDataSource ds = dataSource();
        ds.setEncryptionMethod("SSL");
        ds.setValidateServerCertificate(false);
        try (Connection c = ds.getConnection()) {
            assertTrue(c instanceof BaseConnection);
            assertEquals(TestDb.env("PGTEST_USER") + " " + TestDb.env("PGTEST_DATABASE") + " "
                + TestDb.env("PGTEST_PORT"), query(c, "SELECT current_user || ' ' || current_database() || ' ' "
                + "|| current_setting('port')"));
            // an option of the subclass reaches the connection
            assertEquals("true", query(c, "SELECT ssl::text FROM pg_stat_ssl WHERE pid = pg_backend_pid()"));
            assertTrue(((ExtConnection) c).getCryptoProtocolVersionName().startsWith("TLS"));
        }
        // a trust-store password holding ';' and '}' reaches the connection whole
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (InputStream in = Files.newInputStream(Path.of(TestDb.env("PGTEST_SSL_CERT")))) {
            ks.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        Path store = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            ks.store(out, "ds;x=}".toCharArray());
        }
        ds.setValidateServerCertificate(true);
        ds.setHostNameInCertificate("localhost");
        ds.setTrustStore(store.toString());
        ds.setTrustStorePassword("ds;x=}");
        try (Connection c = ds.getConnection()) {
            assertEquals("true", query(c, "SELECT ssl::text FROM pg_stat_ssl WHERE pid = pg_backend_pid()"));
        }
        try (Connection c = ds.getConnection(TestDb.env("PGTEST_PW_USER"), TestDb.env("PGTEST_PW_PASSWORD"))) {
            assertEquals(TestDb.env("PGTEST_PW_USER"), query(c, "SELECT current_user"));
        }
        SQLException e = assertThrows(SQLException.class, () -> ds.getConnection(TestDb.env("PGTEST_USER"), "wrong"));
        assertEquals("28P01", e.getSQLState());
    }

    @Test
    void defaultsFromConnectionPropertiesFile(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("ds.properties");
        Files.write(file, String.join("\n", "serverName=" + TestDb.env("PGTEST_HOST"),
            "PORTNUMBER=" + TestDb.env("PGTEST_PORT"), "databaseName=" + TestDb.env("PGTEST_DATABASE"),
            "user=" + TestDb.env("PGTEST_PW_USER"), "password=" + TestDb.env("PGTEST_PW_PASSWORD"),
            "transactionErrorBehavior=None", "prepareThreshold=x", "maxVarcharSize=77", "fetchTWFSasTime=true")
            .getBytes("UTF-8"));
        PostgreSqlDataSource ds;
        System.setProperty(BaseDataSource.PROPERTIES_FILE_PROPERTY, file.toString());
        try {
            ds = new PostgreSqlDataSource();
        } finally {
            System.clearProperty(BaseDataSource.PROPERTIES_FILE_PROPERTY);
        }
        assertEquals(TestDb.env("PGTEST_HOST"), ds.getServerName());
        assertEquals("None", ds.getTransactionErrorBehavior());
        assertEquals(1, ds.getPrepareThreshold()); // an unparsable value keeps the default
        assertEquals(77, ds.getMaxVarcharSize());
        assertTrue(ds.fetchTWFSasTime);
        try (Connection c = ds.getConnection()) {
            assertEquals(TestDb.env("PGTEST_PW_USER"), query(c, "SELECT current_user"));
        }
        assertNull(new PostgreSqlDataSource().getServerName());
    }

    @Test
    void jndiReferenceGivesBackAnEqualDataSource() throws Exception
    {
        PostgreSqlDataSource ds = dataSource();
        ds.setDescription("ds");
        ds.setLoginTimeout(17);
        ds.setVarcharClobThreshold(1234);
        ds.setEnablePrepareThreshold(true);
        ds.setPrepareThreshold(3);
        ds.setTransactionErrorBehavior("None");
        ds.setEncryptionMethod("SSL");
        ds.setValidateServerCertificate(false);
        ds.setHostNameInCertificate("h.example");
        ds.setKeyStore("ks");
        ds.setKeyStorePassword("ksp");
        ds.setKeyPassword("kp");
        ds.setTrustStore("ts");
        ds.setTrustStorePassword("tsp");
        ds.setSupportsCatalogs(false);
        ds.setExtendedColumnMetaData(true);
        ds.setMaxVarcharSize(11);
        ds.setMaxLongVarcharSize(12);
        ds.setMaxNumericPrecision(13);
        ds.setMaxNumericScale(14);
        ds.setBatchMechanism("NativeBatch");
        ds.setAuthenticationMethod("UserIdPassword");
        ds.setCallEscapeBehavior("Call");
        ds.fetchTWFSasTime = true;

        Reference ref = ds.getReference();
        assertEquals(PostCoreReferenceLoader.class.getName(), ref.getFactoryClassName());
        assertEquals(PostgreSqlDataSource.class.getName(), ref.getClassName());
        // NamingManager builds the factory the reference names, as a JNDI lookup does
        PostgreSqlDataSource back = (PostgreSqlDataSource) NamingManager.getObjectInstance(ref, null, null, null);
        assertNotSame(ds, back);
        assertEquals(ref, back.getReference()); // every property, in order
        assertTrue(back.fetchTWFSasTime);
        assertEquals(ds.implGetPropertyNameValuePairs(), back.implGetPropertyNameValuePairs());
        assertEquals("ds 17 11 Call", back.getDescription() + " " + back.getLoginTimeout() + " "
            + back.getMaxVarcharSize() + " " + back.getCallEscapeBehavior());
        back.setKeyStore(""); // no such files: the rest connects as set
        back.setTrustStore("");
        try (Connection c = back.getConnection()) {
            assertEquals("true", query(c, "SELECT ssl::text FROM pg_stat_ssl WHERE pid = pg_backend_pid()"));
        }
    }
}
