package adobe.jdbc.postgresql.util;

/**
 * Hex and ASCII helpers for digests and for values the server sends as text.
 */
public final class HexEncoder
{
    private static final byte[] DIGITS = "0123456789abcdef".getBytes();

    private HexEncoder()
    {
    }

    /** Writes src as lower-case hex into dst, two ASCII bytes per input byte. */
    public static void encode(byte[] src, byte[] dst)
    {
        for (int i = 0; i < src.length; i++) {
            dst[2 * i] = DIGITS[(src[i] >> 4) & 0xF];
            dst[2 * i + 1] = DIGITS[src[i] & 0xF];
        }
    }

    /** The first len bytes as ASCII text. */
    public static String toAsciiString(byte[] bytes, int len)
    {
        return new String(bytes, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Two bytes per char, the high byte first. */
    public static byte[] toBytes(char[] src, int offset, int length) throws PgDriverException
    {
        byte[] out = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            char c = src[offset + i];
            out[2 * i] = (byte) (c >> 8);
            out[2 * i + 1] = (byte) c;
        }
        return out;
    }
}
