package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ReaderInputStream;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A character value decoded into a PagedLob. bufferLoaded says this value holds the buffer open;
 * a Clob handed out holds it too, and then a new read starts a new buffer.
 */
public class LobValue extends ColumnValue implements LargeObjectStream
{
    protected PagedLob buffer;
    protected boolean bufferLoaded;

    public LobValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /** Gives up this value's hold on the buffer; keeps it for reuse only when no one else holds it. */
    protected void discardBuffer() throws SQLException
    {
        if (buffer != null) {
            int openCount = buffer.getOpenCount();
            if (bufferLoaded) {
                buffer.close();
                bufferLoaded = false;
                if (openCount > 1) {
                    buffer = null;
                }
            } else if (openCount > 0) {
                buffer = null;
            }
        }
    }

    @Override
    public void release() throws SQLException
    {
        if (bufferLoaded) {
            buffer.close();
            bufferLoaded = false;
        }
    }

    /**
     * Makes this value hold a buffer (new or reused) and appends the reader's chars; a new buffer
     * keeps memoryKb in memory (-1: 2048), as CharLobValue sizes its own.
     */
    private void load(Reader reader, int memoryKb) throws SQLException
    {
        if (buffer == null) {
            buffer = new PagedLob(memoryKb == -1 ? 2048 : memoryKb, exceptions(null));
        } else {
            buffer.incrementOpenCount();
        }
        bufferLoaded = true;
        buffer.readFrom(reader);
    }

    @Override
    public void copyFrom(ColumnValue other) throws SQLException
    {
        super.copyFrom(other);
        discardBuffer();
        buffer = null;
        if (!isNull) {
            load(other.getCharacterStream(-1, connection, null, false), -1);
        }
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        long n = buffer.length();
        if (maxLength >= 0 && maxLength < n) {
            n = maxLength;
        }
        if (n >= Integer.MAX_VALUE) {
            throw invalidConversion(exceptions);
        }
        char[] chars = new char[(int) n];
        int done = n == 0 ? 0 : buffer.read2(chars, 0, 1L, chars.length);
        return new String(chars, 0, Math.max(done, 0));
    }

    @Override
    public Reader getCharacterStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                     boolean closeable) throws SQLException
    {
        if (isNull) {
            return null;
        }
        LengthLimitedReader reader = new LengthLimitedReader(buffer.getReader(), -1, conn, exceptions(exceptions));
        if (maxLength >= 0) {
            reader.limit = maxLength;
        }
        return reader;
    }

    @Override
    public InputStream getAsciiStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                      boolean closeable) throws SQLException
    {
        return isNull ? null : new ReaderInputStream(getCharacterStream(maxLength, conn, exceptions, closeable),
            java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Override
    public Clob getClob(BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        buffer.incrementOpenCount();
        return new ClobImpl(buffer, conn, exceptions(exceptions));
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeCharStream(buffer.getReader());
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        isNull = in.readBoolean();
        if (!isNull) {
            discardBuffer();
            // a value reloaded from a row cache is sized by the LongDataCacheSize property
            load(in.readCharStream(), connection.getLongDataCacheSize());
        }
    }
}
