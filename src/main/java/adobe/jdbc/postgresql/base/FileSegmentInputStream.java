package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * The bytes of one segment (offset, length) of a file shared with other segments; every read
 * seeks to its own place. The byte twin of FileSegmentReader.
 */
class FileSegmentInputStream extends InputStream implements LargeObjectStream
{
    RandomAccessFile file;
    long offset;
    long length;
    private long position;

    FileSegmentInputStream(RandomAccessFile file, long offset, long length)
    {
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) {
            return 0;
        }
        if (position >= length) {
            return -1;
        }
        file.seek(offset + position);
        int n = file.read(b, off, (int) Math.min(len, length - position));
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n)
    {
        long skipped = Math.max(0, Math.min(n, length - position));
        position += skipped;
        return skipped;
    }

    @Override
    public int available()
    {
        return (int) Math.min(Integer.MAX_VALUE, length - position);
    }

    @Override
    public void release() throws SQLException
    {
    }
}
