package adobe.jdbc.postgresql.util;

/**
 * Finds a char pattern of any length in a cached clob.
 */
public class SubstringSearchStrategy implements UtilSearchStrategy
{
    @Override
    public long search(char[] text, char[] pattern, int start) throws PgDriverException
    {
        if (pattern.length == 0) {
            return start;
        }
        for (int i = Math.max(start, 1); i + pattern.length <= text.length; i++) {
            int j = 0;
            while (j < pattern.length && text[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
