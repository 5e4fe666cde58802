package adobe.jdbc.postgresql.util;

/**
 * Finds a one-byte pattern in a cached blob.
 */
public class SingleByteSearchStrategy implements UtilSearchStrategy
{
    @Override
    public long search(byte[] text, byte[] pattern, int start) throws PgDriverException
    {
        for (int i = Math.max(start, 1); i < text.length; i++) {
            if (text[i] == pattern[0]) {
                return i;
            }
        }
        return -1;
    }
}
