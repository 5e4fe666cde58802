package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Writes characters into a clob from a 1-based position, replacing the characters there. Each
 * write goes to the clob at once, under the clob's lock.
 */
class ClobCharacterWriter extends Writer
{
    private final ClobBase clob;
    private final BaseExceptions exceptions;
    private final Object clobLock;
    private long position;
    private boolean closed;

    ClobCharacterWriter(ClobImpl owner, ClobBase clob, long pos, Object lock, BaseExceptions exceptions)
    {
        this.clob = clob;
        this.position = pos;
        this.clobLock = lock;
        this.exceptions = exceptions;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        synchronized (clobLock) {
            if (closed) {
                throw new IOException(exceptions.getException(6009).getMessage());
            }
            try {
                while (len > 0) {
                    int n = clob.write2(position, cbuf, off, len);
                    if (n <= 0) {
                        throw new IOException(exceptions.getException(6031).getMessage());
                    }
                    position += n;
                    off += n;
                    len -= n;
                }
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        if (closed) {
            throw new IOException(exceptions.getException(6009).getMessage());
        }
    }

    @Override
    public void close()
    {
        closed = true;
    }
}
