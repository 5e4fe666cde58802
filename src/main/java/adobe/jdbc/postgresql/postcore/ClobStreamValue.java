/*
 * Holds a character column value that is always decoded into a PagedLob, with no in-memory form,
 * using a converter taken from the protocol connection. read discards the old buffer, then either
 * marks NULL or decodes the payload into a new or reused buffer. copyFrom relies on the superclass
 * to copy the contents and also takes the source's converter. getClob and getObject return a Clob
 * only for types 164 and 163.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.LobValue;
import adobe.jdbc.postgresql.base.PagedLob;
import adobe.jdbc.postgresql.base.LargeObjectStream;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobStreamValue extends LobValue implements
    LargeObjectStream,
    ServerMessage
{
    private CharsetConverter converter;
    
    public ClobStreamValue(PostgresConnectionImpl connectionImpl, int type) {
        super(connectionImpl.connection, type);
        this.converter = connectionImpl.protocolConnection.createConverter();
    }
    
    public void markNull(final int n) throws SQLException {
        this.isNull = true;
    }
    
    public void copyFrom(final ColumnValue columnValue) throws SQLException {
        super.copyFrom(columnValue);
        if (!this.isNull) {
            // The source must be a ClobStreamValue; its converter is taken only when the copied
            // value is not NULL.
            this.converter = ((ClobStreamValue)columnValue).converter;
        }
    }
    
    public void read(final InputBuffer input) throws SQLException {
        try {
            this.discardBuffer();
            final int length = input.readInt();
            // A negative length marks NULL and leaves the buffer untouched after discardBuffer.
            if (length < 0) {
                this.isNull = true;
            }
            else {
                this.isNull = false;
                if (this.buffer == null) {
                    this.buffer = new PagedLob(2048, this.connection.getExceptions());
                }
                else {
                    // A reused buffer is counted open again before it is refilled.
                    this.buffer.incrementOpenCount();
                }
                this.bufferLoaded = true;
                final InputStream rawStream = input.getRawStream(length);
                // Bytes are decoded into characters by the converter, so the buffer never holds
                // raw bytes.
                final Reader reader = this.converter.toReader(rawStream);
                this.buffer.readFrom(reader);
            }
        }
        catch (PgDriverException ex) {
            throw this.connection.getExceptions().wrap(ex);
        }
    }
    
    public Clob getClob(final BaseConnection baseConnection, final BaseExceptions baseExceptions) throws SQLException {
        if (this.type == 164 || this.type == 163) {
            return super.getClob(baseConnection, baseExceptions);
        }
        throw this.invalidConversion(baseExceptions);
    }
    
    public Object getObject() throws SQLException {
        if (this.type == 164 || this.type == 163) {
            // Calls the superclass getClob directly, which skips the type check in this class's
            // getClob; the condition above applies the same check.
            return super.getClob(this.connection, this.connection.getExceptions());
        }
        // Other types are returned as the string value, read with no length limit.
        return this.getString(-1, null);
    }
}
