package adobe.jdbc.postgresql.util;

/**
 * Base64 in chars, as the SCRAM messages are built with StringBuilder.
 */
public final class Base64
{
    private Base64()
    {
    }

    public static char[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(char[] data)
    {
        return java.util.Base64.getDecoder().decode(new String(data));
    }
}
