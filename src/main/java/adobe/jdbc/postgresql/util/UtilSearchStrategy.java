package adobe.jdbc.postgresql.util;

/**
 * A way to find a pattern in a LOB's cached contents. The text array is indexed by the 1-based
 * LOB position (index 0 is unused); a search returns the 1-based position of the first match at
 * or after start, start itself for an empty pattern, or -1. Each strategy serves bytes or chars.
 */
public interface UtilSearchStrategy
{
    default long search(byte[] text, byte[] pattern, int start) throws PgDriverException
    {
        throw new PgDriverException(6003);
    }

    default long search(char[] text, char[] pattern, int start) throws PgDriverException
    {
        throw new PgDriverException(6003);
    }
}
