package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads a clob's characters from a 1-based position, either to the clob's current end or for a
 * given length. With checkLength set, a read that returns fewer characters than the clob's length
 * promises fails with 6031.
 */
class ClobCharacterReader extends Reader
{
    private final ClobImpl owner;
    private final ClobBase clob;
    private final BaseExceptions exceptions;
    private long position;
    private final long end;
    private boolean closed;
    boolean checkLength;

    ClobCharacterReader(ClobImpl owner, ClobBase clob, BaseExceptions exceptions)
    {
        this(owner, clob, 1, -1, exceptions);
    }

    /**
     * A length of -1 reads to the clob's end, as it is at each read.
     */
    ClobCharacterReader(ClobImpl owner, ClobBase clob, long pos, long len, BaseExceptions exceptions)
    {
        this.owner = owner;
        this.clob = clob;
        this.exceptions = exceptions;
        this.position = pos;
        this.end = len < 0 ? -1 : pos + len;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        synchronized (owner.lock) {
            if (closed) {
                throw new IOException(exceptions.getException(6009).getMessage());
            }
            if (len == 0) {
                return 0;
            }
            try {
                long limit = end >= 0 ? end : clob.length() + 1;
                if (position >= limit) {
                    return -1;
                }
                int n = (int) Math.min(len, limit - position);
                int read = clob.read2(cbuf, off, position, n);
                if (read < n && checkLength) {
                    throw new IOException(exceptions.getException(6031).getMessage());
                }
                if (read <= 0) {
                    return -1;
                }
                position += read;
                return read;
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    @Override
    public long skip(long n) throws IOException
    {
        synchronized (owner.lock) {
            try {
                long limit = end >= 0 ? end : clob.length() + 1;
                long skipped = Math.max(0, Math.min(n, limit - position));
                position += skipped;
                return skipped;
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void close()
    {
        closed = true;
    }
}
