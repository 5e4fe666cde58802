/*
 * Runs the client side of a SCRAM exchange over SHA-1 or SHA-256, building the two client messages
 * and checking the server's final answer. An int state field enforces the call order:
 * bindCertificate (only when channel binding was requested), clientFirstMessage,
 * processServerFirstMessage, clientFinalMessage, then verifyServerFinal. Any method called out of
 * turn throws PgDriverException 1080. Each step stores what later steps need: the bare first
 * message, the whole server first message, the nonces, the salt and the iteration count all feed
 * the auth message, from which clientFinalMessage derives both the proof and the verifier that
 * verifyServerFinal compares.
 */
package adobe.jdbc.postgresql.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import adobe.jdbc.postgresql.util.annotation.ReviewTag;

/**
 * SCRAM client authentication with optional tls-server-end-point channel binding.
 */
public class ScramClient {
    /**
     * Selects the PBKDF2, HMAC and digest algorithm names and the derived key length that the
     * constructor fixes.
     */
    public enum HashAlgorithm {
        SHA1,
        SHA256
    };

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * States advance in this numeric order, and each public step checks for one exact value, so a
     * step cannot be repeated or skipped.
     */
    private static final int STATE_NEW = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_CLIENT_FIRST = 2;
    private static final int STATE_SERVER_FIRST = 3;
    private static final int STATE_CLIENT_FINAL = 4;
    private static final int STATE_DONE = 5;

    private static final String CHANNEL_BINDING_TYPE = "tls-server-end-point";

    private int state;
    private String username;
    private String password;
    private String nonce;
    /**
     * Number of characters in the generated client nonce; zero yields an empty nonce.
     */
    private int nonceLength;
    /**
     * Server-added suffix of the combined nonce, without the client nonce prefix.
     */
    private String serverNonce;
    private byte[] salt;
    /**
     * Holds the Base64 client proof that is sent as p= in the final message;
     * calculateServerSignature sets it.
     */
    private String serverSignature;
    /**
     * Raw HMAC bytes that the server's v= value must equal for verification to succeed.
     */
    private byte[] expectedServerKey;
    /**
     * Created on the first hmac call and re-initialised with each new key.
     */
    private Mac mac;
    /**
     * Kept because the auth message starts with it; it excludes the gs2 header.
     */
    private String clientFirstMessageBare;
    private String serverFirstMessage;
    private boolean verified;
    private int iterations;
    /**
     * When null, generateNonce fills it with 20 bytes from generateSeed; setSeed must run before
     * the first clientFirstMessage to affect the nonce.
     */
    private byte[] seed;
    /**
     * Derived key length in bits, matching the hash output size: 160 for SHA-1 and 256 for
     * SHA-256.
     */
    private int keyLength;
    private String pbkdf2Algorithm;
    private String hmacAlgorithm;
    private String digestAlgorithm;
    private boolean channelBinding;
    /**
     * Digest of the server certificate's DER encoding, appended after the gs2 header in the c=
     * channel-binding data.
     */
    private byte[] certificateHash;
    private String secureRandomAlgorithm;

    public ScramClient(
        String user,
        String password,
        HashAlgorithm hashAlgorithm,
        int nonceLength,
        String secureRandomAlgorithm)
        throws PgDriverException {
        if (null == user || null == password)
            throw new PgDriverException(1081);

        // A null hashAlgorithm makes this switch throw NullPointerException rather than reach
        // default.
        switch (hashAlgorithm) {
            case SHA1:
                keyLength = 160;
                pbkdf2Algorithm = "PBKDF2WithHmacSHA1";
                hmacAlgorithm = "HmacSHA1";
                digestAlgorithm = "SHA-1";
                break;

            case SHA256:
                keyLength = 256;
                pbkdf2Algorithm = "PBKDF2WithHmacSHA256";
                hmacAlgorithm = "HmacSHA256";
                digestAlgorithm = "SHA-256";
                break;

            default:
                throw new PgDriverException(1078);
        }

        this.secureRandomAlgorithm = secureRandomAlgorithm;
        this.username = user;
        this.password = password;
        this.nonce = null;
        this.nonceLength = nonceLength;
        this.seed = null;
        // Without channel binding no certificate step is needed, so the client starts ready for
        // clientFirstMessage.
        this.state = STATE_READY;
    }

    public ScramClient(
        String user,
        String password,
        HashAlgorithm hashAlgorithm,
        int nonceLength,
        boolean channelBindng,
        String secureRandomAlgorithm)
        throws PgDriverException {
        this(user, password, hashAlgorithm, nonceLength, secureRandomAlgorithm);
        this.channelBinding = channelBindng;
        if (this.channelBinding) {
            // Channel binding needs the certificate hash first, so the state drops back to
            // STATE_NEW until bindCertificate succeeds.
            this.state = STATE_NEW;
        }
    }

    /**
     * Stores the hash of the server certificate used for channel binding.
     *
     * @param cert the X509 certificate of the server
     */
    public void bindCertificate(X509Certificate cert) throws PgDriverException {
        if (STATE_NEW != this.state)
            throw new PgDriverException(1080);

        if (null == cert)
            throw new PgDriverException(1081);

        try {
            // The hash algorithm follows the certificate's own signature algorithm, as picked by
            // certificateDigestAlgorithm.
            this.certificateHash = this.digest(cert.getEncoded(), this.certificateDigestAlgorithm(cert));
        } catch (CertificateEncodingException ex) {
            throw new PgDriverException(ex, 1092);
        }

        if (null == this.certificateHash || this.certificateHash.length == 0) {
            throw new PgDriverException(1081);
        }

        // Only a successful hash unlocks clientFirstMessage.
        this.state = STATE_READY;
    }

    /**
     * Takes the part of the signature algorithm name before WITH and inserts a hyphen after SHA,
     * so SHA256withRSA gives SHA-256 and SHA512withECDSA gives SHA-512. MD5 and SHA-1 are raised
     * to SHA-256, as is any name with no WITH past position zero. SHA3- names pass unchanged. The
     * uppercase copy only locates WITH; the substring is cut from the original name, which has the
     * same length.
     */
    String certificateDigestAlgorithm(X509Certificate cert) {
        String sigName = cert.getSigAlgName();
        String v = sigName.toUpperCase(Locale.ROOT);
        int idx = v.indexOf("WITH");
        String alg = (idx > 0) ? sigName.substring(0, idx) : "SHA256";
        if (!alg.startsWith("SHA3-")) {
            alg = alg.replace("SHA", "SHA-");
        }
        if ("MD5".equals(alg) || "SHA-1".equals(alg)) {
            alg = "SHA-256";
        }
        return alg;
    }

    /**
     * Generates the client nonce from printable ASCII characters, excluding ','.
     *
     */
    private String generateNonce() throws PgDriverException {
        // The nonce is made once and cached, so repeated calls and the later r= checks all see the
        // same value.
        if (null == this.nonce) {
            final char[] array = new char[this.nonceLength];
            SecureRandom rand = null;

            // A named algorithm that the platform lacks fails with 1079 instead of falling back to
            // the default.
            if (this.secureRandomAlgorithm != null && !this.secureRandomAlgorithm.isEmpty()) {
                try {
                    rand = SecureRandom.getInstance(this.secureRandomAlgorithm);
                } catch (NoSuchAlgorithmException ex) {
                    throw new PgDriverException(1079);
                }
            } else {
                rand = new SecureRandom();
            }

            if (null == this.seed) {
                this.seed = rand.generateSeed(20);
            }

            rand.setSeed(this.seed);
            // nextInt(93) gives 0..92, so characters run from '!' (33) to '}' (125); n = 11 would
            // map to 44, the ',' that separates SCRAM attributes, so it is redrawn.
            for (int i = 0; i < nonceLength; ++i) {
                int n = 11;
                while (11 == n) {
                    n = rand.nextInt(126 - 33);
                }
                array[i] = (char) (n + 33);
            }
            this.nonce = new String(array);
        }

        return this.nonce;
    }

    /**
     * Sets the seed used when generating the nonce.
     *
     */
    public void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public boolean isVerified() {
        return this.verified;
    }

    /**
     * Replaces '=' before ',' so that the '=' inside a produced =2C is not escaped again; for
     * example a,b=c becomes a=2Cb=3Dc.
     */
    private String escapeUsername(String username) {
        return username.replace("=", "=3D").replace(",", "=2C");
    }

    /**
     * Generates client first message.
     *
     */
    public byte[] clientFirstMessage() throws PgDriverException {
        if (STATE_READY != this.state)
            throw new PgDriverException(1080);

        StringBuilder sb = new StringBuilder();

        // The gs2 header is p=tls-server-end-point,, with channel binding or n,, without it;
        // clientFinalMessage rebuilds the same header for its c= value.
        if (channelBinding) {
            sb.append("p=").append(CHANNEL_BINDING_TYPE);
        } else {
            sb.append('n');
        }

        sb.append(',');
        sb.append(',');

        String escapedUsername = this.escapeUsername(this.username);

        StringBuilder cfmb = new StringBuilder();
        cfmb.append("n=" + escapedUsername);
        cfmb.append(",r=" + this.generateNonce());

        // For user bob and nonce xyz, the bare part is n=bob,r=xyz and the full message is
        // n,,n=bob,r=xyz.
        this.clientFirstMessageBare = cfmb.toString();
        sb.append(this.clientFirstMessageBare);

        this.state = STATE_CLIENT_FIRST;
        
        return sb.toString().getBytes(CHARSET);
    }

    /**
     * Parses the server first message: server nonce, salt and iteration count.
     *
     */
    public void processServerFirstMessage(final String serverFirstMessage)
        throws PgDriverException {
        if (STATE_CLIENT_FIRST != this.state)
            throw new PgDriverException(1080);

        if (null == serverFirstMessage)
            throw new PgDriverException(1081);

        final char SEPARATOR = ',';
        final char EQUAL_SIGN = '=';

        // Resetting iterations lets the check after the loop detect a missing i= attribute.
        this.iterations = 0;
        this.serverFirstMessage = serverFirstMessage;

        // Each comma-separated attribute must be a single letter, '=', and a value; the split
        // limit of 2 keeps '=' padding inside Base64 values.
        String[] sp = this.serverFirstMessage.split(new String(new char[] {SEPARATOR}));

        for (String s : sp) {
            String[] t = s.split(new String(new char[] {EQUAL_SIGN}), 2);
            if (2 != t.length || 1 != t[0].length())
                throw new PgDriverException(1082);

            switch (t[0].charAt(0)) {
                case 'r':
                    // The server nonce must extend the client nonce; for r=xyzABC with client
                    // nonce xyz, serverNonce becomes ABC.
                    if (!t[1].startsWith(this.nonce))
                        throw new PgDriverException(1083);
                    this.serverNonce = t[1].substring(this.nonce.length());
                    break;
                case 's':
                    this.salt = Base64.decode(t[1].toCharArray());
                    break;
                case 'i':
                    // A non-numeric count throws NumberFormatException, which is not wrapped in
                    // PgDriverException.
                    this.iterations = Integer.parseInt(t[1]);
                    break;
                // Any attribute other than r, s or i, including an extension, is rejected.
                default:
                    throw new PgDriverException(1082);
            }
        }

        if (null == this.serverNonce || null == this.salt || 0 == this.iterations)
            throw new PgDriverException(1084);

        this.state = STATE_SERVER_FIRST;
    }

    /**
     * Generate a client final message.
     *
     */
    public byte[] clientFinalMessage() throws PgDriverException {
        if (STATE_SERVER_FIRST != this.state)
            throw new PgDriverException(1080);

        StringBuilder sb = new StringBuilder();

        if (channelBinding) {
            sb.append("p=").append(CHANNEL_BINDING_TYPE).append(',').append(',');

            // The header bytes are encoded separately so they can be joined with the raw
            // certificate hash before Base64 encoding.
            byte[] cbHeader = sb.toString().getBytes(CHARSET);

            // Build channel-binding data by prepending cbName/cbFlag to certificate hash:
            // cbFlag = "p"
            // cbName = channel-binding type = "tls-server-end-point"
            byte[] cbData = new byte[cbHeader.length + this.certificateHash.length];
            System.arraycopy(cbHeader, 0, cbData, 0, cbHeader.length);
            System.arraycopy(this.certificateHash, 0, cbData, cbHeader.length, this.certificateHash.length);

            // The header text is cleared, so only its Base64 form inside c= goes on the wire.
            sb.setLength(0);
            sb.append("c=").append(Base64.encode(cbData));
        } else {
            // Fixed c= value used when no channel binding is negotiated.
            sb.append("c=biws");
        }

        sb.append(',');

        // The combined nonce is the client nonce followed by the server suffix, which is the full
        // r= value the server sent.
        sb.append("r=");
        sb.append(this.nonce);
        sb.append(this.serverNonce);

        // The return value is ignored; the result is read back from the serverSignature field,
        // which stays null if any step returned early.
        this.calculateServerSignature(sb.toString());

        if (null == this.serverSignature)
            throw new PgDriverException(1093);

        // The proof is appended after signing, because the signed text must be the message without
        // p=.
        sb.append(",p=" + this.serverSignature);

        this.state = STATE_CLIENT_FINAL;

        return sb.toString().getBytes(CHARSET);
    }

    /**
     * Derives the salted password with PBKDF2, then ClientKey = HMAC(salted, "Client Key") and its
     * digest. It signs the auth message (bare first message, server first message and final
     * message without proof, joined by commas) with that digest. The proof is ClientKey XOR that
     * signature, stored as Base64 in serverSignature; HMAC(HMAC(salted, "Server Key"), auth
     * message) is kept in expectedServerKey for verifyServerFinal.
     */
    private String calculateServerSignature(final String clientFinalMessageWithoutProof)
        throws PgDriverException {
        byte[] saltedPassword = this.saltedPassword(this.password, this.salt, this.iterations);
        if (null == saltedPassword)
            return null;
        byte[] clientKey = this.hmac(saltedPassword, "Client Key");
        if (null == clientKey)
            return null;
        byte[] dClientKey = this.digest(clientKey, this.digestAlgorithm);
        if (null == dClientKey)
            return null;
        String authMessage =
            this.clientFirstMessageBare
                + ','
                + this.serverFirstMessage
                + ','
                + clientFinalMessageWithoutProof;

        byte[] clientSignature = this.hmac(dClientKey, authMessage);
        if (null == clientSignature)
            return null;
        this.expectedServerKey =
            this.hmac(this.hmac(saltedPassword, "Server Key"), authMessage);
        byte[] clientProof = this.xorBytes(clientKey, clientSignature);

        this.serverSignature = new String(Base64.encode(clientProof));
        return this.serverSignature;
    }

    /**
     * The output has the longer length, and bytes past the shorter array are copied from the
     * longer one: lengths 3 and 1 give b1[0]^b2[0] followed by b1[1] and b1[2]. Here both inputs
     * come from the same HMAC and have equal length.
     */
    private byte[] xorBytes(byte[] b1, byte[] b2) {
        final int l1 = b1.length;
        final int l2 = b2.length;
        final int max;
        final int min;
        final byte[] xor;

        if (l1 == l2) {
            min = max = l1;
            xor = b1;
        } else if (l1 > l2) {
            max = l1;
            min = l2;
            xor = b1;
        } else {
            max = l2;
            min = l1;
            xor = b2;
        }

        byte[] b = new byte[max];
        for (int i = 0; i < min; ++i) {
            b[i] = (byte) (b1[i] ^ b2[i]);
        }

        System.arraycopy(xor, min, b, min, max - min);
        return b;
    }

    private byte[] saltedPassword(final String s, final byte[] salt, final int iterations)
        throws PgDriverException {
        PBEKeySpec keySpec = new PBEKeySpec(s.toCharArray(), salt, iterations, this.keyLength);
        SecretKeyFactory factory = null;

        // A length of -1 marks a null input and appears only in the diagnostic message.
        int saltLength = (null == salt) ? -1 : salt.length;
        int sLength = (null == s) ? -1 : s.length();

        try {
            factory = SecretKeyFactory.getInstance(pbkdf2Algorithm);
            SecretKey key = factory.generateSecret(keySpec);
            return key.getEncoded();
        } catch (NoSuchAlgorithmException ex) {
            // A platform without this PBKDF2 variant gives error 1087 carrying the algorithm name.
            throw new PgDriverException(1087, pbkdf2Algorithm);
        } catch (InvalidKeySpecException ex) {
            throw new PgDriverException(
                ex,
                1098,
                String.format(
                    "alg=%s saltLen=%d iters=%d keyLen(bits)=%d pwdLen=%d cause='%s'",
                    pbkdf2Algorithm, saltLength, iterations, this.keyLength, sLength, ex.getMessage()));
        }
    }

    private byte[] hmac(final byte[] key, final String s) throws PgDriverException {
        // One Mac is shared by all hmac calls; init with a new key resets it, so each call
        // computes an independent HMAC.
        if (null == this.mac) {
            try {
                this.mac = Mac.getInstance(hmacAlgorithm);
            } catch (NoSuchAlgorithmException ex) {
                throw new PgDriverException(1085, hmacAlgorithm);
            }
        }

        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, hmacAlgorithm);
            this.mac.init(signingKey);
        } catch (InvalidKeyException ex) {
            throw new PgDriverException(1086);
        }
        // The text is encoded as UTF-8 before signing.
        return this.mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] digest(byte[] key, String algorithm) throws PgDriverException {
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new PgDriverException(ex, 1088, algorithm);
        }
        return sha.digest(key);
    }

    /**
     * Static MD5 helper that is independent of the SCRAM state; a platform without MD5 gives error
     * 1089.
     */
    @ReviewTag(
        reviewer = "jdoe",
        reviewDate = "2021-09-23",
        finding = "327:cryptographic-algorithm")
    public static byte[] md5(byte[] key) throws PgDriverException {
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new PgDriverException(1089);
        }

        return sha.digest(key);
    }

    /**
     * Server verification.
     *
     */
    public int verifyServerFinal(final String serverFinal) throws PgDriverException {
        if (STATE_CLIENT_FINAL != this.state)
            throw new PgDriverException(1080);
        if (null == serverFinal)
            throw new PgDriverException(1081);

        byte[] verifier = null;

        final char SEPARATOR = ',';
        final char EQUAL_SIGN = '=';

        // Attributes are parsed like the server first message: a single-letter key, '=' and a
        // value.
        String[] sp = serverFinal.split(new String(new char[] {SEPARATOR}));

        for (String s : sp) {
            String[] t = s.split(new String(new char[] {EQUAL_SIGN}), 2);
            if (2 != t.length || 1 != t[0].length())
                throw new PgDriverException(1082);

            switch (t[0].charAt(0)) {
                case 'v':
                    verifier = Base64.decode(t[1].toCharArray());
                    break;
                case 'e':
                    // A server e= attribute ends the exchange with error 1090 carrying the
                    // server's text.
                    throw new PgDriverException(1090, t[1]);
                default:
                    throw new PgDriverException(1082);
            }
        }

        if (null == verifier)
            throw new PgDriverException(1084);

        // Success is the only path that returns, always with 0; a mismatch throws 1091 and leaves
        // verified false and the state at STATE_CLIENT_FINAL.
        if (Arrays.equals(verifier, this.expectedServerKey)) {
            this.verified = true;
            this.state = STATE_DONE;
            return 0;
        } else {
            throw new PgDriverException(1091);
        }
    }
}
