package adobe.jdbc.postgresql.base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A byte stream of a known length (-1: unknown) whose reads stop at length or at readLimit.
 */
public class LengthAwareStream extends FilterInputStream
{
    public long readLimit = Long.MAX_VALUE;
    private final long length;
    private long count;
    final BaseConnection connection;
    final BaseExceptions exceptions;

    public LengthAwareStream(InputStream in, long length, BaseConnection connection, BaseExceptions exceptions)
    {
        super(in);
        this.length = length;
        this.connection = connection;
        this.exceptions = exceptions;
    }

    public long length()
    {
        return length;
    }

    private long left()
    {
        return Math.min(readLimit, length < 0 ? Long.MAX_VALUE : length) - count;
    }

    @Override
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        long left = left();
        if (left <= 0) {
            return -1;
        }
        int n = super.read(b, off, (int) Math.min(len, left));
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long s = super.skip(Math.min(n, Math.max(left(), 0)));
        count += s;
        return s;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
