package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A value or stream that holds large-object storage, released when its result moves on.
 */
public interface LargeObjectStream
{
    void release() throws SQLException;
}
