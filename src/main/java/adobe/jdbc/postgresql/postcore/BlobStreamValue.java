/*
 * Holds a binary column value read from a data row, copying each non-NULL value into a
 * ChunkedByteBuffer whose chunk size is the connection's disk overflow threshold. read fills the
 * buffer from the wire after a four-byte length. copyFrom refills it from another column value's
 * binary stream. getObject returns the value's string form.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.ResourceValue;
import adobe.jdbc.postgresql.base.LargeObjectStream;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class BlobStreamValue extends ResourceValue implements
    LargeObjectStream,
    ServerMessage
{
    /**
     * Field initializers run after the superclass constructor has set connection, so the cast can
     * read the threshold here; every buffer this object creates uses it as its chunk size.
     */
    int lobChunkSize = ((PostgresConnectionImpl) this.connection.implConnection).diskOverflowThreshold;
    
    public BlobStreamValue(PostgresConnectionImpl conn) {
        super(conn.connection, 172);
    }
    
    @Override
    public void read(final InputBuffer input) throws SQLException {
        // If we previously did a reset, throw away the old buffer
        if (this.resetPending && this.chunkBuffer != null && !this.chunkBuffer.retained) {
            this.chunkBuffer = null;
        }
        
        this.resetPending = false;
        final int length = input.readInt();
        // A negative length marks NULL and no payload bytes are consumed; a length of zero still
        // goes through buffer setup.
        if (length >= 0) {
            try {
                if (this.chunkBuffer == null) {
                    this.chunkBuffer = new ChunkedByteBuffer(this.lobChunkSize);
                }
                else {
                    this.chunkBuffer.reset(2);
                }
                this.chunkBuffer.writeStream(0L, input.getRawStream(length));
            }
            catch (Exception ex) {
                // Any failure, including I/O raised while draining the stream, is rethrown through
                // the connection's exception factory as an SQLException.
                throw this.connection.getExceptions().wrap(ex);
            }
        }
        this.isNull = (length < 0);
    }
    
    @Override
    public void copyFrom(final ColumnValue columnValue) throws SQLException {
        super.copyFrom(columnValue);
        // Bytes are copied only from a source whose type is 166; for any other source only the
        // state handled by the superclass changes.
        if (!this.isNull && columnValue.getType() == 166) {
            if (this.chunkBuffer == null) {
                this.chunkBuffer = new ChunkedByteBuffer(this.lobChunkSize);
            }
            else {
                try {
                    this.chunkBuffer.truncate(0L);
                }
                catch (PgDriverException ex) {
                    throw this.connection.getExceptions().wrap(ex);
                }
            }
            try {
                this.chunkBuffer.writeStream(0L, columnValue.getBinaryStream(-1, this.connection, this.connection.getExceptions(), false));
            }
            catch (Exception ex) {
                throw this.connection.getExceptions().wrap(ex);
            }
        }
    }
    
    public Object getObject() throws SQLException {
        if (this.isNull) {
            return null;
        }
        return this.getString(-1, null);
    }
}
