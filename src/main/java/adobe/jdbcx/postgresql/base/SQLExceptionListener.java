package adobe.jdbcx.postgresql.base;

import java.sql.SQLException;

/**
 * Told of each SQLException that a wrapper handle forwards from the driver, so that the pooled
 * connection can report fatal errors to its listeners.
 */
public interface SQLExceptionListener
{
    void onException(SQLException e);
}
