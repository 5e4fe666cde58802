package adobe.jdbc.postgresql.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The java.sql.Blob handed to the application, over a driver blob (BlobBase) that does the work:
 * a BlobImpl for values read into a buffer or made by Connection.createBlob. Positions are
 * 1-based. As ClobImpl does, it adds a ChunkedBlob for a blob with a base offset, and a BlobSearch
 * for a blob without position search when position() is first called.
 */
public class BlobOwner implements Blob
{
    private BlobBase blob;
    BaseConnection con;
    BaseExceptions exceptions;

    public BlobOwner(BlobBase blob, BaseConnection con, BaseExceptions exceptions)
    {
        this.blob = blob;
        this.con = con;
        this.exceptions = exceptions;
        if (blob.getBaseOffset() > 0) {
            this.blob = new ChunkedBlob((int) blob.getBaseOffset(), blob, exceptions);
        }
    }

    private BlobBase open() throws SQLException
    {
        if (blob == null || (con != null && (con.implConnection == null || con.implConnection.state == 1))) {
            throw exceptions.createError(6009);
        }
        return blob;
    }

    private SQLException badArgument(String name)
    {
        return exceptions.createError(6069, new String[] { name });
    }

    @Override
    public synchronized long length() throws SQLException
    {
        return open().length();
    }

    @Override
    public synchronized byte[] getBytes(long pos, int length) throws SQLException
    {
        long blobLength = open().length();
        if (pos < 1 || length < 0) {
            throw badArgument("Blob.getBytes");
        }
        if (pos - 1 > blobLength) {
            throw exceptions.createError(6077);
        }
        byte[] bytes = new byte[(int) Math.min(length, blobLength - (pos - 1))];
        for (int done = 0; done < bytes.length; ) {
            int n = blob.read(bytes, done, pos + done, bytes.length - done);
            if (n <= 0) {
                throw exceptions.createError(1016);
            }
            done += n;
        }
        return bytes;
    }

    @Override
    public synchronized InputStream getBinaryStream() throws SQLException
    {
        return new BlobInputStream(this, open(), exceptions);
    }

    @Override
    public synchronized InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        if (pos < 1 || length < 0 || pos - 1 + length > open().length() || length > Integer.MAX_VALUE) {
            throw badArgument("Blob.getBinaryStream");
        }
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public synchronized long position(byte[] pattern, long start) throws SQLException
    {
        if (pattern == null || start < 1) {
            throw badArgument("Blob.position");
        }
        if (start > open().length()) {
            throw exceptions.createError(6077);
        }
        if (!blob.supportsPositionSearch()) {
            blob = new BlobSearch(blob, exceptions);
        }
        return blob.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException
    {
        if (pattern == null) {
            throw badArgument("Blob.position");
        }
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        if (bytes == null) {
            throw badArgument("Blob.setBytes");
        }
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public synchronized int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        open();
        if (pos < 1 || bytes == null || offset < 0 || len < 0 || offset + len > bytes.length) {
            throw badArgument("Blob.setBytes");
        }
        return blob.write(pos, bytes, offset, len);
    }

    @Override
    public synchronized OutputStream setBinaryStream(final long pos) throws SQLException
    {
        open();
        if (pos < 1) {
            throw badArgument("Blob.setBinaryStream");
        }
        return new OutputStream()
        {
            private long position = pos;

            @Override
            public void write(int b) throws IOException
            {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                try {
                    position += setBytes(position, b, off, len);
                }
                catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public synchronized void truncate(long len) throws SQLException
    {
        if (len < 0 || len > open().length()) {
            throw badArgument("Blob.truncate");
        }
        blob.truncate(len);
    }

    @Override
    public synchronized void free() throws SQLException
    {
        if (blob != null) {
            BlobBase freed = blob;
            blob = null;
            freed.close();
        }
    }
}
