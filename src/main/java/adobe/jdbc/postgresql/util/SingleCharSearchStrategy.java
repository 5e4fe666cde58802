package adobe.jdbc.postgresql.util;

/**
 * Finds a one-char pattern in a cached clob.
 */
public class SingleCharSearchStrategy implements UtilSearchStrategy
{
    @Override
    public long search(char[] text, char[] pattern, int start) throws PgDriverException
    {
        for (int i = Math.max(start, 1); i < text.length; i++) {
            if (text[i] == pattern[0]) {
                return i;
            }
        }
        return -1;
    }
}
