package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

/**
 * A value that decodes itself from the server's input buffer.
 */
public interface ServerMessage
{
    /**
     * Implementations here begin by reading a four-byte length, where a negative value means NULL.
     */
    void read(final InputBuffer input) throws SQLException;
}
