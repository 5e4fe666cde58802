package adobe.jdbc.postgresql.base;

/**
 * Gives position search to a clob that has none, by searching its characters in a cache.
 */
public class PositionEmulatingClob extends SearchableCachingClob
{
    public PositionEmulatingClob(ClobBase clob, BaseExceptions exceptions)
    {
        super(clob, exceptions);
    }
}
