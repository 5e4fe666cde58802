package adobe.jdbc.postgresql.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A new MessageDigest per call.
 */
public final class DigestFactory
{
    private DigestFactory()
    {
    }

    public static MessageDigest getDigest(String algorithm) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(algorithm);
    }
}
