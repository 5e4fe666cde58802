package adobe.jdbcx.postgresql.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The ResultSet handle DefaultWrapperFactory builds. A driver result set may have more than one
 * handle (each getResultSet call makes one), so a collected handle leaves it open.
 */
public class BasicResultSetWrapper extends ResultSetWrapper
{
	public BasicResultSetWrapper() {
	}

	public BasicResultSetWrapper(StatementWrapper statement, ResultSet rs, BaseConnectionWrapper connection)
			throws SQLException {
		super(statement, rs, connection);
	}

	public BasicResultSetWrapper(ResultSet rs, BaseConnectionWrapper connection) throws SQLException {
		super(rs, connection);
	}
}
