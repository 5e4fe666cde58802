/*
 * Builds the statement, result set and metadata wrappers by constructing the Basic wrapper classes
 * directly, passing each base object and connection wrapper straight to the constructor.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbcx.postgresql.base.BaseConnectionWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DefaultWrapperFactory extends DirectClassCreator {

	private static String footprint = "$Revision$";

	@Override
	public adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(
		DatabaseMetaData base,
		BaseConnectionWrapper connectionWrapper)
	{
		return new adobe.jdbcx.postgresql.base.BasicDatabaseMetaDataWrapper(base, connectionWrapper);
	}

	@Override
	public adobe.jdbcx.postgresql.base.ResultSetWrapper createResultSetWrapper(
		adobe.jdbcx.postgresql.base.StatementWrapper statementWrapper,
		ResultSet base,
		BaseConnectionWrapper connectionWrapper) throws SQLException
	{
		// Passes the owning statement wrapper along with the base result set.
		return new adobe.jdbcx.postgresql.base.BasicResultSetWrapper(statementWrapper, base, connectionWrapper);
	}

	@Override
	public adobe.jdbcx.postgresql.base.ResultSetWrapper createResultSetWrapper(
		ResultSet base,
		BaseConnectionWrapper connectionWrapper ) throws SQLException
	{
		// Builds the same result set wrapper without an owning statement wrapper.
		return new adobe.jdbcx.postgresql.base.BasicResultSetWrapper(base, connectionWrapper);
	}

	@Override
	public adobe.jdbcx.postgresql.base.StatementWrapper createStatementWrapper(
		BaseConnectionWrapper connectionWrapper,
		Statement base )
	{
		// Argument order here is connection wrapper first, then the base statement.
		return new adobe.jdbcx.postgresql.base.BasicStatementWrapper(connectionWrapper, base);
	}
}
