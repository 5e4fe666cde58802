package adobe.jdbc.postgresql.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the IAM authentication token of Amazon RDS/Aurora: a URL for the rds-db "connect"
 * action presigned with AWS Signature Version 4, valid for 15 minutes. It is computed locally;
 * no AWS service is called.
 */
public final class AwsIamTokenProvider
{
    private static final String SERVICE = "rds-db";
    private static final int EXPIRES_SECONDS = 900;

    private AwsIamTokenProvider()
    {
    }

    public static String generateAuthToken(String host, int port, String user, String accessKey, String secretKey,
                                           String region) throws PgDriverException
    {
        return generateAuthToken(host, port, user, accessKey, secretKey, region, ZonedDateTime.now(ZoneOffset.UTC));
    }

    static String generateAuthToken(String host, int port, String user, String accessKey, String secretKey,
                                    String region, ZonedDateTime now) throws PgDriverException
    {
        try {
            String date = now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            String time = now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
            String scope = date + "/" + region + "/" + SERVICE + "/aws4_request";
            String hostPort = host + ":" + port;
            String query = "Action=connect"
                + "&DBUser=" + encode(user)
                + "&X-Amz-Algorithm=AWS4-HMAC-SHA256"
                + "&X-Amz-Credential=" + encode(accessKey + "/" + scope)
                + "&X-Amz-Date=" + time
                + "&X-Amz-Expires=" + EXPIRES_SECONDS
                + "&X-Amz-SignedHeaders=host";
            String canonicalRequest = "GET\n/\n" + query + "\nhost:" + hostPort + "\n\nhost\n" + hex(sha256(""));
            String stringToSign = "AWS4-HMAC-SHA256\n" + time + "\n" + scope + "\n" + hex(sha256(canonicalRequest));
            byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
            key = hmac(key, region);
            key = hmac(key, SERVICE);
            key = hmac(key, "aws4_request");
            return hostPort + "/?" + query + "&X-Amz-Signature=" + hex(hmac(key, stringToSign));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new PgDriverException(e, 1007, String.valueOf(e.getMessage()));
        }
    }

    /** RFC 3986 encoding: everything but letters, digits and -_.~ is escaped. */
    private static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
            .replace("%7E", "~");
    }

    private static byte[] sha256(String s) throws GeneralSecurityException
    {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes)
    {
        byte[] out = new byte[bytes.length * 2];
        HexEncoder.encode(bytes, out);
        return new String(out, StandardCharsets.US_ASCII);
    }
}
