package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.ResourceValue;
import adobe.jdbc.postgresql.base.LargeObjectStream;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A bytea value streamed into a ChunkedByteBuffer. The wire format depends on the server kind and
 * major version.
 */
public class ByteaStreamValue extends ResourceValue implements
    LargeObjectStream,
    ServerMessage
{
    /**
     * Field initializers run after the superclass constructor, so connection is already set when
     * this is read.
     */
    int lobChunkSize = ((PostgresConnectionImpl) this.connection.implConnection).diskOverflowThreshold;
    
    public ByteaStreamValue(PostgresConnectionImpl conn, int type) {
        super(conn.connection, type);
    }
    
    /**
     * After a reset, the old buffer is dropped unless it is retained, so a retained buffer is
     * never overwritten. A non-retained buffer is otherwise reused.
     */
    @Override
    public void read(final InputBuffer input) throws SQLException {
        // If we previously did a reset, throw away the old buffer
        if (this.resetPending && this.chunkBuffer != null && !this.chunkBuffer.retained) {
            this.chunkBuffer = null;
        }
        
        this.resetPending = false;
        int length = input.readInt();
        if (length >= 0) {
            try {
                if (this.chunkBuffer == null) {
                    this.chunkBuffer = new ChunkedByteBuffer(this.lobChunkSize);
                }
                else {
                    this.chunkBuffer.reset(2);
                }
                
                if (length == 0) {
                    // Return early if the value is ""
                    this.isNull = false;
                    return;
                }
                
                long n = 0L;
                
                final PostgresConnectionImpl pgConn = (PostgresConnectionImpl)this.connection.implConnection;
                
                InputStream rawStream;
                // For these servers, the value starts with two bytes that are counted in length,
                // hence the subtraction of 2. When they are not "\x", they are ordinary data and
                // are stored at positions 0 and 1, so the rest of the stream starts at 2.
                // A 1-byte value (a bit string "1") has no such pair and is read as it is.
                if (length >= 2 && (pgConn.isDenodo || (pgConn.isStandardPostgres && pgConn.majorVersion >= 9) || 
                        (pgConn.isGreenplum && pgConn.majorVersion >= 6))) {
                    
                    // the first two bytes tell whether the value is hex encoded
                    final char char1 = (char) input.readByte();
                    final char char2 = (char) input.readByte();
                    length -= 2;

                    if (char1 == '\\' && char2 == 'x') {
                        // hex format
                        rawStream = input.getHexStream(length);
                    }
                    else {
                        // escape format
                        this.chunkBuffer.writeByte(n++, (byte)char1);
                        this.chunkBuffer.writeByte(n++, (byte)char2);
                        rawStream = input.getRawStream(length);
                    }
                }
                else {
                    // escape format
                    rawStream = input.getEscapedStream(length);
                }
                // n is 2 only when the two leading bytes were kept as data; otherwise it is 0.
                this.chunkBuffer.writeStream(n, rawStream);
            }
            catch (Exception ex) {
                throw this.connection.getExceptions().wrap(ex);
            }
        }
        
        this.isNull = (length < 0);
    }
    
    /**
     * The bytes are rebuilt only when the source's type is 166. For other source types, only the
     * base state is copied.
     */
    @Override
    public void copyFrom(final ColumnValue columnValue) throws SQLException {
        super.copyFrom(columnValue);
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
    
    /**
     * Returns the value as a String via getString, not as a byte array or stream.
     */
    public Object getObject() throws SQLException {
        if (this.isNull) {
            return null;
        }
        return this.getString(-1, null);
    }
}
