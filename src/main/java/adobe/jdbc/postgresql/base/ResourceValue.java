package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A binary value whose bytes live in a ChunkedByteBuffer (memory, spilling to disk). release()
 * frees the buffer's memory and temporary file, unless it is retained, and marks it as handed over,
 * so the next read starts a new one instead of overwriting it.
 */
public class ResourceValue extends ColumnValue implements LargeObjectStream
{
    public ChunkedByteBuffer chunkBuffer;
    public boolean resetPending;

    public ResourceValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    public void release() throws SQLException
    {
        resetPending = true;
        try {
            if (chunkBuffer != null && !chunkBuffer.retained) {
                chunkBuffer.release();
            }
        } catch (PgDriverException e) {
            throw exceptions(null).wrap(e);
        }
    }

    /** The number of bytes held. */
    public long length() throws SQLException
    {
        return isNull || chunkBuffer == null ? 0 : chunkBuffer.size();
    }

    @Override
    public void copyFrom(ColumnValue other) throws SQLException
    {
        super.copyFrom(other);
        dropBuffer();
        if (!isNull && other instanceof ResourceValue) {
            fill(((ResourceValue) other).rawStream(-1));
        }
    }

    /** Frees the buffer held, unless it is retained or already handed over, and forgets it. */
    private void dropBuffer() throws SQLException
    {
        try {
            if (!resetPending && chunkBuffer != null && !chunkBuffer.retained) {
                chunkBuffer.release();
            }
        } catch (PgDriverException e) {
            throw exceptions(null).wrap(e);
        }
        chunkBuffer = null;
        resetPending = false;
    }

    /** Replaces the content with the bytes of in. */
    private void fill(InputStream in) throws SQLException
    {
        try {
            chunkBuffer = new ChunkedByteBuffer(2048);
            chunkBuffer.writeStream(0L, in);
        } catch (Exception e) {
            throw exceptions(null).wrap(e);
        }
    }

    public byte[] getByteArray(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return getBytes(maxLength, null, exceptions);
    }

    @Override
    public byte[] getBytes(int maxLength, CharsetConverter converter, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull) {
            return null;
        }
        long n = length();
        if (maxLength >= 0 && maxLength < n) {
            n = maxLength;
        }
        byte[] b = new byte[(int) n];
        try {
            for (int done = 0; done < b.length; ) {
                done += chunkBuffer.readAt(done, b, done, b.length - done);
            }
        } catch (PgDriverException e) {
            throw exceptions(exceptions).wrap(e);
        }
        return b;
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                       boolean closeable) throws SQLException
    {
        return isNull ? null : rawStream(maxLength);
    }

    /** A Blob over a copy of the bytes: its free() releases the copy, never this value's buffer. */
    @Override
    public Blob getBlob(BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        BaseExceptions bx = exceptions(exceptions);
        return isNull ? null : new BlobOwner(new BlobImpl(bx, getBinaryStream(-1, conn, bx, false)), conn, bx);
    }

    /** The bytes held, as they are (subclasses may serve getBinaryStream otherwise). */
    protected InputStream rawStream(int maxLength) throws SQLException
    {
        final ChunkedByteBuffer buffer = chunkBuffer;
        final long end = maxLength >= 0 ? Math.min(maxLength, length()) : length();
        return new InputStream()
        {
            long pos;

            @Override
            public int read() throws IOException
            {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                if (pos >= end) {
                    return -1;
                }
                try {
                    int n = buffer.readAt(pos, b, off, (int) Math.min(len, end - pos));
                    pos += n;
                    return n;
                } catch (PgDriverException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    /** The bytes in the server's hex text form, \x followed by two digits a byte. */
    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        return truncate(hexText(getBytes(-1, null, exceptions)), maxLength);
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeStream(rawStream(-1), false);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        isNull = in.readBoolean();
        if (!isNull) {
            dropBuffer();
            fill(in.readBinaryStream());
        }
    }
}
