package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import adobe.jdbc.postgresql.util.AwsIamTokenProvider;
import adobe.jdbc.postgresql.util.AzureTokenProvider;
import adobe.jdbc.postgresql.util.AzureTokenProvider.AzureAuthType;
import stubs.EntraTokenService;

/**
 * Logins that send a token as the cleartext password, to members of PGTEST_TOKEN_ROLE (password
 * method) whose password the test sets to the token: AWS IAM (SigV4, computed on the client) and
 * Entra ID (tokens from the stand-in token service under stubs/).
 */
class TokenLoginTest
{
    private static final String TLS = ";EncryptionMethod=SSL;ValidateServerCertificate=false";
    private static final String AK = "AKIDTOKENEXAMPLE", SK = "token/Secret+Key", REGION = "eu-west-3";
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    /** Runs a command built by PostgreSQL's format() from the arguments (such commands take no parameters). */
    private static void command(String format, String... args) throws SQLException
    {
        try (Connection c = TestDb.connect();
             PreparedStatement ps = c.prepareStatement("SELECT format(?::text" + ", ?::text".repeat(args.length) + ")")) {
            ps.setString(1, format);
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 2, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                c.createStatement().execute(rs.getString(1));
            }
        }
    }

    private static void role(String name, String password) throws SQLException
    {
        command("DROP ROLE IF EXISTS %I", name);
        command("CREATE ROLE %I LOGIN IN ROLE %I PASSWORD %L", name, TestDb.env("PGTEST_TOKEN_ROLE"), password);
    }

    private static String currentUser(String url, String user, String password) throws SQLException
    {
        try (Connection c = DriverManager.getConnection(url, user, password);
             ResultSet rs = c.createStatement().executeQuery("SELECT current_user")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /** The RDS IAM token by AWS Signature Version 4, written here apart from the driver's. */
    private static String sigV4(String host, int port, String user, LocalDateTime at) throws Exception
    {
        String time = at.format(AMZ_DATE), day = time.substring(0, 8);
        String scope = day + "/" + REGION + "/rds-db/aws4_request";
        StringJoiner query = new StringJoiner("&");
        new TreeMap<>(Map.of("Action", "connect", "DBUser", user, "X-Amz-Algorithm", "AWS4-HMAC-SHA256",
            "X-Amz-Credential", AK + "/" + scope, "X-Amz-Date", time, "X-Amz-Expires", "900",
            "X-Amz-SignedHeaders", "host")).forEach((k, v) -> query.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        HexFormat hex = HexFormat.of();
        String request = String.join("\n", "GET", "/", query.toString(), "host:" + host + ":" + port, "", "host",
            hex.formatHex(sha.digest(new byte[0])));
        byte[] key = ("AWS4" + SK).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {day, REGION, "rds-db", "aws4_request", String.join("\n", "AWS4-HMAC-SHA256",
            time, scope, hex.formatHex(sha.digest(request.getBytes(StandardCharsets.UTF_8))))}) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            key = mac.doFinal(part.getBytes(StandardCharsets.UTF_8));
        }
        return host + ":" + port + "/?" + query + "&X-Amz-Signature=" + hex.formatHex(key);
    }

    @Test
    void awsIamSendsTheSigV4TokenAsPassword() throws Exception
    {
        String host = TestDb.env("PGTEST_HOST");
        int port = Integer.parseInt(TestDb.env("PGTEST_PORT"));
        String token = AwsIamTokenProvider.generateAuthToken(host, port, "token_iam", AK, SK, REGION);
        LocalDateTime at = LocalDateTime.parse(token.replaceAll(".*X-Amz-Date=(\\w+).*", "$1"), AMZ_DATE);
        assertEquals(sigV4(host, port, "token_iam", at), token);
        String url = TestDb.url() + TLS + ";AuthenticationMethod=awsiam;AccessKey=" + AK + ";SecretKey=" + SK;
        try {
            // the driver signs at the second it logs in: the password is the token of the next second
            for (int attempt = 1; ; attempt++) {
                Instant next = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
                role("token_iam", sigV4(host, port, "token_iam", LocalDateTime.ofInstant(next, ZoneOffset.UTC)));
                Thread.sleep(Math.max(0, next.toEpochMilli() - System.currentTimeMillis()));
                try {
                    assertEquals("token_iam", currentUser(url + ";Region=" + REGION, "token_iam", ""));
                    break;
                } catch (SQLException e) {
                    if (attempt == 3 || !"28P01".equals(e.getSQLState())) {
                        throw e;
                    }
                }
            }
            SQLException noRegion = assertThrows(SQLException.class, () -> currentUser(url, "token_iam", ""));
            assertTrue(noRegion.getMessage().contains("region"), noRegion.getMessage());
        } finally {
            command("DROP ROLE IF EXISTS token_iam");
        }
    }

    @Test
    void entraIdSendsTheServicesTokenAsPassword() throws Exception
    {
        EntraTokenService service = new EntraTokenService().account("token_entra", "user-pw", null)
            .account("token-client-id", "client-secret", "token_entra_app");
        System.setProperty(AzureTokenProvider.AUTHORITY_PROPERTY, service.authority());
        String url = TestDb.url() + TLS + ";AzureTenantID=token-tenant;AuthenticationMethod=";
        try {
            AzureTokenProvider provider = new AzureTokenProvider();
            String scope = "https://ossrdbms-aad.database.windows.net";
            role("token_entra", provider.getAccessToken(null, scope, "token_entra", "user-pw", "token-tenant",
                AzureAuthType.ENTRA_ID_PASSWORD));
            role("token_entra_app", provider.getAccessToken(null, scope, "token-client-id", "client-secret", "token-tenant",
                AzureAuthType.ENTRA_ID_SERVICE_PRINCIPAL));
            assertEquals("token_entra", currentUser(url + "EntraIDPassword", "token_entra", "user-pw"));
            // a service principal logs in as the application's display name its token carries
            assertEquals("token_entra_app", currentUser(url + "EntraIDServicePrincipal", "token-client-id", "client-secret"));
            SQLException refused = assertThrows(SQLException.class,
                () -> currentUser(url + "EntraIDPassword", "token_entra", "wrong"));
            assertTrue(refused.getMessage().contains("invalid credentials for token_entra"), refused.getMessage());
        } finally {
            System.clearProperty(AzureTokenProvider.AUTHORITY_PROPERTY);
            service.stop();
            command("DROP ROLE IF EXISTS token_entra");
            command("DROP ROLE IF EXISTS token_entra_app");
        }
    }
}
