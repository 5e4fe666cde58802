package adobe.jdbc.postgresql.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** A SCRAM-SHA-256 exchange driven through ScramClient, checked as the server checks it. */
class ScramClientTest
{
    private static final byte[] SALT = "pepper-and-salt!".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 4096;

    private static byte[] hmac(byte[] key, String text) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] b)
    {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    /** Runs the exchange up to the client final message; returns {clientFirstBare, serverFirst, finalMessage}. */
    private static String[] exchange(ScramClient client) throws Exception
    {
        String first = new String(client.clientFirstMessage(), StandardCharsets.UTF_8);
        assertTrue(first.startsWith("n,,n=us=3Der=2C1,r="), first);
        String bare = first.substring(3);
        String clientNonce = bare.substring(bare.indexOf(",r=") + 3);
        String serverFirst = "r=" + clientNonce + "srvNonce,s=" + b64(SALT) + ",i=" + ITERATIONS;
        client.processServerFirstMessage(serverFirst);
        String fin = new String(client.clientFinalMessage(), StandardCharsets.UTF_8);
        return new String[] { bare, serverFirst, fin };
    }

    @Test
    void serverAcceptsTheProofAndTheClientChecksTheServerSignature() throws Exception
    {
        ScramClient client = new ScramClient("us=er,1", "pencil", ScramClient.HashAlgorithm.SHA256, 18, null);
        String[] m = exchange(client);
        String fin = m[2];
        assertTrue(fin.startsWith("c=biws,r="), fin);
        String withoutProof = fin.substring(0, fin.indexOf(",p="));
        byte[] proof = java.util.Base64.getDecoder().decode(fin.substring(fin.indexOf(",p=") + 3));

        // The server's side: stored key from the password, then the proof must give it back.
        byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec("pencil".toCharArray(), SALT, ITERATIONS, 256)).getEncoded();
        byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(hmac(salted, "Client Key"));
        String authMessage = m[0] + "," + m[1] + "," + withoutProof;
        byte[] signature = hmac(storedKey, authMessage);
        byte[] clientKey = new byte[proof.length];
        for (int i = 0; i < proof.length; i++) {
            clientKey[i] = (byte) (proof[i] ^ signature[i]);
        }
        assertArrayEquals(storedKey, MessageDigest.getInstance("SHA-256").digest(clientKey));

        byte[] serverSignature = hmac(hmac(salted, "Server Key"), authMessage);
        assertEquals(0, client.verifyServerFinal("v=" + b64(serverSignature)));
        assertTrue(client.isVerified());
    }

    @Test
    void wrongServerSignatureAndServerErrorAreRefused() throws Exception
    {
        ScramClient client = new ScramClient("us=er,1", "pencil", ScramClient.HashAlgorithm.SHA256, 18, null);
        exchange(client);
        byte[] wrong = new byte[32];
        Arrays.fill(wrong, (byte) 7);
        PgDriverException e = assertThrows(PgDriverException.class, () -> client.verifyServerFinal("v=" + b64(wrong)));
        assertEquals(1091, e.getErrorNumber());
        assertFalse(client.isVerified());

        ScramClient other = new ScramClient("us=er,1", "pencil", ScramClient.HashAlgorithm.SHA256, 18, null);
        exchange(other);
        e = assertThrows(PgDriverException.class, () -> other.verifyServerFinal("e=invalid-proof"));
        assertEquals(1090, e.getErrorNumber());
        assertTrue(e.getMessage().contains("invalid-proof"));
    }
}
