package adobe.jdbc.postgresql.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

/** LdapAttributeResolver against an in-memory directory that serves LDAP and LDAPS and needs a bind to read. */
class LdapAttributeResolverTest
{
    private static final String DN = "cn=db,dc=ldap,dc=test";
    private static InMemoryDirectoryServer ldap;
    private static File keyStore;

    @BeforeAll
    static void start(@TempDir File dir) throws Exception
    {
        keyStore = new File(dir, "ldap.p12");
        ManageCertificates.main(null, OutputStream.nullOutputStream(), System.err, "generate-self-signed-certificate",
            "--keystore", keyStore.getPath(), "--keystore-password", "ldap-store", "--keystore-type", "PKCS12",
            "--alias", "ldap", "--subject-dn", "CN=localhost", "--subject-alternative-name-ip-address", "127.0.0.1");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ldap,dc=test");
        config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        InetAddress lo = InetAddress.getLoopbackAddress();
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "ldap-store".toCharArray(), "PKCS12", "ldap"), null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", lo, 0, null),
            InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, ssl.createSSLServerSocketFactory(), null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        ldap.add("dn: dc=ldap,dc=test", "objectClass: domain", "dc: ldap");
        ldap.add("dn: cn=reader,dc=ldap,dc=test", "objectClass: person", "cn: reader", "sn: r", "userPassword: reader-pw");
        ldap.add("dn: " + DN, "objectClass: device", "cn: db", "description: (host=db1;port=5432)");
    }

    @AfterAll
    static void stop()
    {
        ldap.shutDown(true);
    }

    /** Settings for the resolver: the listener's port, the reader's bind, then Key, Value pairs. */
    private static LdapAttributeResolver resolver(String listener, String... pairs)
    {
        BaseConnectionProperties props = new BaseConnectionProperties();
        props.setValue("serverName", "127.0.0.1");
        props.setValue("portNumber", String.valueOf(ldap.getListenPort(listener)));
        props.setValue("LDAPUser", "cn=reader,dc=ldap,dc=test");
        props.setValue("LDAPPassword", "reader-pw");
        props.setValue("LDAPDistinguishedName", DN);
        for (int i = 0; i < pairs.length; i += 2) {
            props.setValue(pairs[i], pairs[i + 1]);
        }
        return new LdapAttributeResolver(props);
    }

    @Test
    void readsTheStoredAttributeOverLdapAndLdaps() throws Exception
    {
        String[] description = {"description"};
        assertEquals("host=db1;port=5432", resolver("ldap").resolveAttribute(description));
        assertEquals("host=db1;port=5432", resolver("ldaps", "LDAPEncryptionMethod", "SSL", "LDAPTrustStore",
            keyStore.getPath(), "LDAPTrustStorePassword", "ldap-store", "LDAPLoginTimeout", "5").resolveAttribute(description));
    }

    @Test
    void missingNamesAndAnUntrustedCertificateFail()
    {
        IllegalArgumentException noDn = assertThrows(IllegalArgumentException.class,
            () -> resolver("ldap", "LDAPDistinguishedName", "").resolveAttribute(new String[] {"description"}));
        assertTrue(noDn.getMessage().contains("Distinguished Name"), noDn.getMessage());
        NamingException noAttribute = assertThrows(NamingException.class,
            () -> resolver("ldap").resolveAttribute(new String[] {"l"}));
        assertTrue(noAttribute.getMessage().contains(DN), noAttribute.getMessage());
        // over LDAPS the certificate is checked: a name it does not carry fails the handshake
        assertThrows(NamingException.class, () -> resolver("ldaps", "LDAPEncryptionMethod", "SSL", "LDAPTrustStore",
            keyStore.getPath(), "LDAPTrustStorePassword", "ldap-store", "LDAPHostNameInCertificate", "db.example")
            .resolveAttribute(new String[] {"description"}));
    }
}
