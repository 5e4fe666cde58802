package adobe.jdbc.postgresql.postcore.wire;

import java.sql.SQLException;

/**
 * Strategy for handling how protocol messages are buffered and flushed to the output stream.
 */
public interface WriteStrategy {
    /**
     * Buffer a message into the output buffer.
     *
     * @param message the message writer containing message data
     * @throws SQLException if buffering fails
     */
    void bufferMessage(MessageWriter message) throws SQLException;

    /**
     * Flush buffered messages to the output stream.
     *
     * @param message the message writer containing message data
     * @throws SQLException if flushing fails
     */
    void flushMessage(MessageWriter message) throws SQLException;
}
