package adobe.jdbc.postgresql.util;

/**
 * Helpers for SQL text.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    public static CharSequence asCharSequence(String s)
    {
        return s;
    }

    /** The index of the first character after leading white space and comments. */
    public static int findStatementStart(String sql)
    {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
            } else if (sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else {
                break;
            }
        }
        return i;
    }
}
