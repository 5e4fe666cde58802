package adobe.jdbc.postgresql.base;

import adobe.jdbcx.postgresql.base.BaseConnectionWrapper;
import adobe.jdbcx.postgresql.base.BasePooledConnection;
import adobe.jdbcx.postgresql.base.BaseStatementWrapper;
import adobe.jdbcx.postgresql.base.CallableStatementWrapper;
import adobe.jdbcx.postgresql.base.ConnectionCore;
import adobe.jdbcx.postgresql.base.ConnectionSource;
import adobe.jdbcx.postgresql.base.MetaDataWrapper;
import adobe.jdbcx.postgresql.base.ResultSetWrapper;
import adobe.jdbcx.postgresql.base.StatementInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is the factory for the driver's concrete classes. Methods named create build core driver
 * objects. Methods named wrap put a pooled-connection wrapper around a plain JDBC object. An
 * implementation chooses the concrete subclasses, so other code depends only on these return
 * types.
 */
public interface BaseClassCreator {
	static final String footprint = "$Revision$";

	BaseConnection connection();
	ConnectionCore createConnectionCore(ConnectionSource parent, BaseConnection connection)throws SQLException;
	CallableStatementBase createCallableStatement( BaseConnection parent, String query, int cursorType, int concurrency, int holdStyle)throws SQLException;
	/**
	 * Both this method and createPreparedResult pair an existing statement with a ResultDescriptor
	 * rather than building a new statement.
	 */
	PoolableCallableStatement createPoolableCallable( CallableStatementBase statement, ResultDescriptor descriptor);
	ConnectionHandle createConnectionSource(Connection parent);
	BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection, MetaDataProvider meta) throws SQLException;
	BoundParams createBoundParams( ParamBinder parent);
	BasePreparedStatement createPreparedStatement( BaseConnection source, String query, int cursorType, int concurrency, int holdStyle, boolean generateKeys, FieldDescriptor fd, String[] columnNames)throws SQLException;
	PreparedResult createPreparedResult( BasePreparedStatement parent, ResultDescriptor descriptor);
	RowResultSet createRowResultSet(SimpleStatement statement, FieldDescriptor fieldDesc, ExecuteHandle handle)throws SQLException;
	ValueWrapper createValueWrapper( Object value, BaseExceptions exceptions);
	SimpleStatement createSimpleStatement( BaseConnection parent, int cursorType, int concurrencyStyle, int holdStyle)throws SQLException;
	CallableStatementWrapper wrapCallableStatement( BaseConnectionWrapper parentWrapper, CallableStatement cs);
	BaseConnectionWrapper wrapConnection(BasePooledConnection parent, BaseExceptions exceptions);
	MetaDataWrapper wrapMetaData(DatabaseMetaData par1,	BaseConnectionWrapper par2);
	BasePooledConnection createPooledConnection( BaseConnection parent);
	BaseStatementWrapper wrapPreparedStatement( BaseConnectionWrapper conWrapper, PreparedStatement prep);
	/**
	 * This overload takes the StatementInfo of the owning statement; the next one takes only the
	 * result set and connection wrapper.
	 */
	ResultSetWrapper wrapResultSet(StatementInfo info, ResultSet rs, BaseConnectionWrapper conWrapper)throws SQLException;
	ResultSetWrapper wrapResultSet( ResultSet rs, BaseConnectionWrapper conWrapper)throws SQLException;
	StatementInfo createStatementInfo( BaseConnectionWrapper conWrapper, Statement statement);
	/**
	 * Exceptions can be built from a message string or from BaseMessages with an isOdbc flag, and
	 * either way may throw SQLException.
	 */
	BaseExceptions createExceptions(String message)throws SQLException;
	BaseExceptions createExceptions(BaseMessages msgs, boolean isOdbc)throws SQLException;
}
