package adobe.jdbc.postgresql.util;

/**
 * A source that fills a byte array with exactly the number of bytes asked for.
 */
public interface UtilDataProvider
{
    void read(byte[] dest, int off, int len) throws PgDriverException;
}
