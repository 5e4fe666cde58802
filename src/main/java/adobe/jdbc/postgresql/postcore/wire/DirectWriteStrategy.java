/*
 * Collects each buffered message's bytes in a growing chunked store on the MessageWriter, then on
 * flush writes the stored segments followed by the current buffer to the output stream. The two
 * methods share the writer's chunkedBuffer, chunkedLength, position and lengthOffset fields:
 * bufferMessage appends buffer[0, position) at offset chunkedLength and resets position to 0.
 */
package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.sql.SQLException;

/**
 * Writes buffered protocol messages directly to the output stream.
 */
public class DirectWriteStrategy implements WriteStrategy {

    @Override
    public void bufferMessage(MessageWriter message) throws SQLException {
        // The store is created only on first use, so a writer that only ever flushes never
        // allocates it.
        if (message.chunkedBuffer == null) {
            message.chunkedBuffer = new ChunkedByteBuffer(64, message.protocolConnection.bufferSizeKb);
        }

        try {
            message.chunkedBuffer.write(message.chunkedLength, message.buffer, 0, message.position);
        } catch (Exception e) {
            throw message.protocolConnection.exceptions.createExceptionWithArgs(
                    6001,
                    new String[]{e.getMessage()});
        }

        if (message.lengthOffset > 0) {
            // Once the bytes have moved, a positive lengthOffset is turned negative and the store
            // offset is folded in: chunkedLength 100 and lengthOffset 1 give -101.
            message.lengthOffset = 0 - (int) message.chunkedLength - message.lengthOffset;
        }
        message.chunkedLength += message.position;
        message.position = 0;
    }

    @Override
    public void flushMessage(MessageWriter message) throws SQLException {
        message.prepareFlush();

        if (message.chunkedLength > 0) {
            try {
                for (long pos = 0; pos < message.chunkedLength; ) {
                    byte[] segment = message.chunkedBuffer.getSegment(pos);
                    // Each write is capped at the smaller of the segment size and the bytes still
                    // left in the store.
                    long length = message.chunkedLength - pos > segment.length ? segment.length : message.chunkedLength - pos;
                    message.outputStream.write(segment, 0, (int) length);
                    message.outputStream.flush();
                    pos += length;
                }
                message.chunkedBuffer.reset(true);
                message.chunkedLength = 0;
            } catch (Exception e) {
                throw message.protocolConnection.exceptions.createExceptionWithArgs(
                        6001,
                        new String[]{e.getMessage()});
            }
        }

        try {
            // Bytes still in buffer go out after the stored ones, which keeps the messages in
            // order.
            message.outputStream.write(message.buffer, 0, message.position);
            message.outputStream.flush();
        } catch (Exception e) {
            throw message.protocolConnection.exceptions.fromDriverException(
                    new PgDriverException(
                            e,
                            1018,
                            e.getMessage()));
        }
    }
}
