package adobe.jdbc.postgresql.util;

/**
 * A random-access temporary byte store with 0-based offsets, as the LOB classes use it.
 */
public interface UtilTempBuffer
{
    byte getByte(long pos) throws PgDriverException;

    /** Reads up to len bytes at pos; returns the count, or -1 at or past the end. */
    int read(long pos, byte[] dest, int off, int len) throws PgDriverException;

    int readBytes(long pos, byte[] dest, int off, int len) throws PgDriverException;

    /** Writes len bytes at pos (a gap before pos reads as zeros); returns len. */
    int write(long pos, byte[] src, int off, int len) throws PgDriverException;

    int writeBytes(long pos, byte[] src, int off, int len) throws PgDriverException;

    void truncate(long newSize) throws PgDriverException;

    long length();

    long size();

    void release(int mode) throws PgDriverException;

    void release(boolean all) throws PgDriverException;
}
