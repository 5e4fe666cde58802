package adobe.jdbc.postgresql.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable random-access byte buffer held in equal chunks. Bytes below the memory limit stay in
 * memory; the bytes past it go to one temporary file (ddcb*.tmp, a PathUtil store), made on first
 * need and gone when the buffer is reset or released, or the buffer is dropped. Offsets are 0-based.
 */
public class ChunkedByteBuffer implements UtilTempBuffer
{
    private final int chunkSize;
    private final long memoryLimit;
    private byte[][] chunks = new byte[0][];
    private long size;
    private final PathUtil overflow = new PathUtil();

    /**
     * Set by an owner that hands this buffer out, so that it is not reused for another value.
     */
    public boolean retained;

    public ChunkedByteBuffer()
    {
        this(2048);
    }

    /**
     * Keeps memoryKb kilobytes in memory, in chunks of 8 KB.
     */
    public ChunkedByteBuffer(int memoryKb)
    {
        this(memoryKb / 8, 8);
    }

    /**
     * Keeps chunkCount chunks of chunkSizeKb kilobytes in memory.
     */
    public ChunkedByteBuffer(int chunkCount, int chunkSizeKb)
    {
        this.chunkSize = Math.max(1, chunkSizeKb) * 1024;
        this.memoryLimit = (long) Math.max(1, chunkCount) * this.chunkSize;
        overflow.setName("ddcb");
    }

    public long size()
    {
        return size;
    }

    public long length()
    {
        return size;
    }

    public long getLength()
    {
        return size;
    }

    public int write(long pos, byte[] src, int off, int len) throws PgDriverException
    {
        if (pos < 0 || len < 0) {
            throw new PgDriverException(6069, "position");
        }
        while (size < pos) {
            // A gap before pos reads as zeros, whatever an earlier, longer content left there.
            int n = (int) Math.min(chunkSize, pos - size);
            writeRaw(size, new byte[n], 0, n);
            size += n;
        }
        writeRaw(pos, src, off, len);
        size = Math.max(size, pos + len);
        return len;
    }

    public int writeBytes(long pos, byte[] src, int off, int len) throws PgDriverException
    {
        return write(pos, src, off, len);
    }

    public void writeByte(long pos, byte b) throws PgDriverException
    {
        write(pos, new byte[] { b }, 0, 1);
    }

    public void append(byte[] src, int off, int len) throws PgDriverException
    {
        write(size, src, off, len);
    }

    /**
     * Writes the stream from pos to its end; returns the number of bytes written.
     */
    public long writeStream(long pos, InputStream in) throws PgDriverException, IOException
    {
        byte[] buf = new byte[8192];
        long total = 0;
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            write(pos + total, buf, 0, n);
            total += n;
        }
        return total;
    }

    public long append(long pos, InputStream in) throws PgDriverException, IOException
    {
        return writeStream(pos, in);
    }

    public int read(long pos, byte[] dest, int off, int len) throws PgDriverException
    {
        if (pos < 0 || len < 0) {
            throw new PgDriverException(6069, "position");
        }
        if (len == 0) {
            return 0;
        }
        if (pos >= size) {
            return -1;
        }
        int n = (int) Math.min(len, size - pos);
        readRaw(pos, dest, off, n);
        return n;
    }

    public int readBytes(long pos, byte[] dest, int off, int len) throws PgDriverException
    {
        return read(pos, dest, off, len);
    }

    /**
     * Like read, but a read at or past the end fails (1016) instead of returning -1.
     */
    public int readAt(long pos, byte[] dest, int off, int len) throws PgDriverException
    {
        if (len > 0 && pos >= size) {
            throw new PgDriverException(1016);
        }
        return read(pos, dest, off, len);
    }

    public byte getByte(long pos) throws PgDriverException
    {
        byte[] b = new byte[1];
        if (read(pos, b, 0, 1) != 1) {
            throw new PgDriverException(1016);
        }
        return b[0];
    }

    /**
     * The byte at pos, 0 to 255.
     */
    public int readByteAt(long pos) throws PgDriverException
    {
        return getByte(pos) & 0xFF;
    }

    /**
     * The 8 bytes at pos as a big-endian long.
     */
    public long readLong(long pos) throws PgDriverException
    {
        byte[] b = new byte[8];
        if (read(pos, b, 0, 8) != 8) {
            throw new PgDriverException(1016);
        }
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    /**
     * The bytes from pos to the end of its chunk (and of the data). When pos starts a chunk held
     * in memory, that chunk itself is returned, and may be longer than the data.
     */
    public byte[] getSegment(long pos) throws PgDriverException
    {
        int within = (int) (pos % chunkSize);
        if (pos < memoryLimit && within == 0 && pos / chunkSize < chunks.length
            && chunks[(int) (pos / chunkSize)] != null) {
            return chunks[(int) (pos / chunkSize)];
        }
        byte[] segment = new byte[(int) Math.min(chunkSize - within, Math.max(0, size - pos))];
        readRaw(pos, segment, 0, segment.length);
        return segment;
    }

    public void truncate(long newSize) throws PgDriverException
    {
        if (newSize < 0) {
            throw new PgDriverException(6069, "length");
        }
        if (newSize > size) {
            write(newSize, new byte[0], 0, 0);
            return;
        }
        size = newSize;
        overflow.truncate(Math.max(0, newSize - memoryLimit));
    }

    /**
     * Empties the buffer, keeping the memory chunks for reuse.
     */
    public void reset() throws PgDriverException
    {
        size = 0;
        closeOverflow();
    }

    /**
     * Empties the buffer, keeping at most keepChunks memory chunks for reuse.
     */
    public void reset(int keepChunks) throws PgDriverException
    {
        if (keepChunks < chunks.length) {
            chunks = Arrays.copyOf(chunks, Math.max(0, keepChunks));
        }
        reset();
    }

    /**
     * Empties the buffer; keepMemory false also frees its memory.
     */
    public void reset(boolean keepMemory) throws PgDriverException
    {
        if (keepMemory) {
            reset();
        }
        else {
            release();
        }
    }

    public void clear(boolean keepMemory) throws PgDriverException
    {
        reset(keepMemory);
    }

    /**
     * Empties the buffer and frees its memory and temporary file; it stays usable.
     */
    public void release() throws PgDriverException
    {
        chunks = new byte[0][];
        reset();
    }

    public void release(int mode) throws PgDriverException
    {
        release();
    }

    public void release(boolean all) throws PgDriverException
    {
        release();
    }

    public void free(boolean all) throws PgDriverException
    {
        release();
    }

    /**
     * A stream over the bytes from offset 0 to the current end.
     */
    public InputStream getInputStream()
    {
        return new InputStream()
        {
            private long position;
            private long mark;

            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                try {
                    int n = ChunkedByteBuffer.this.read(position, b, off, len);
                    if (n > 0) {
                        position += n;
                    }
                    return n;
                }
                catch (PgDriverException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            public long skip(long n)
            {
                long skipped = Math.max(0, Math.min(n, size - position));
                position += skipped;
                return skipped;
            }

            public int available()
            {
                return (int) Math.min(Integer.MAX_VALUE, Math.max(0, size - position));
            }

            public boolean markSupported()
            {
                return true;
            }

            public void mark(int readLimit)
            {
                mark = position;
            }

            public void reset()
            {
                position = mark;
            }
        };
    }

    /**
     * A stream that appends to the end of the buffer.
     */
    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                try {
                    append(b, off, len);
                }
                catch (PgDriverException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    private void writeRaw(long pos, byte[] src, int off, int len) throws PgDriverException
    {
        while (len > 0 && pos < memoryLimit) {
            int index = (int) (pos / chunkSize);
            int within = (int) (pos % chunkSize);
            if (index >= chunks.length) {
                chunks = Arrays.copyOf(chunks, Math.max(index + 1, chunks.length * 2));
            }
            if (chunks[index] == null) {
                chunks[index] = new byte[chunkSize];
            }
            int n = Math.min(len, chunkSize - within);
            System.arraycopy(src, off, chunks[index], within, n);
            pos += n;
            off += n;
            len -= n;
        }
        if (len > 0) {
            overflow.write(pos - memoryLimit, src, off, len);
        }
    }

    private void readRaw(long pos, byte[] dest, int off, int len) throws PgDriverException
    {
        while (len > 0 && pos < memoryLimit) {
            int index = (int) (pos / chunkSize);
            int within = (int) (pos % chunkSize);
            int n = Math.min(len, chunkSize - within);
            if (index < chunks.length && chunks[index] != null) {
                System.arraycopy(chunks[index], within, dest, off, n);
            }
            else {
                Arrays.fill(dest, off, off + n, (byte) 0);
            }
            pos += n;
            off += n;
            len -= n;
        }
        if (len > 0) {
            overflow.read(pos - memoryLimit, dest, off, len);
        }
    }

    private void closeOverflow() throws PgDriverException
    {
        try {
            overflow.close();
        }
        catch (IOException e) {
            throw new PgDriverException(e, 6039, "TMPDIR");
        }
    }
}
