package adobe.jdbc.postgresql.base;

import adobe.jdbcx.postgresql.base.BaseConnectionWrapper;
import adobe.jdbcx.postgresql.base.BasePooledConnection;
import adobe.jdbcx.postgresql.base.CallableStatementWrapper;
import adobe.jdbcx.postgresql.base.ConnectionCore;
import adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper;
import adobe.jdbcx.postgresql.base.PreparedStatementWrapper;
import adobe.jdbcx.postgresql.base.ResultSetWrapper;
import adobe.jdbcx.postgresql.base.StatementWrapper;
import adobe.jdbcx.postgresql.base.XAConnectionHandle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is the factory for the driver's concrete classes. Methods named create build core driver
 * objects. Methods named create...Wrapper put a pooled-connection wrapper around a plain JDBC object. An
 * implementation chooses the concrete subclasses, so other code depends only on these return
 * types.
 */
public interface BaseClassCreator {
	static final String footprint = "$Revision$";

	BaseConnection createConnection();
	ConnectionCore createConnectionCore(XAConnectionHandle parent, BaseConnection connection)throws SQLException;
	CallableStatementBase createCallableStatement( BaseConnection parent, String query, int cursorType, int concurrency, int holdStyle)throws SQLException;
	/**
	 * Both this method and createPoolablePreparedStatement pair an existing statement with a
	 * ResultDescriptor rather than building a new statement.
	 */
	PoolableCallableStatement createPoolableCallableStatement( CallableStatementBase statement, ResultDescriptor descriptor);
	XAConnectionBase createXAConnection(Connection parent);
	BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection, BaseDatabaseMetaData meta) throws SQLException;
	ParameterMetaDataImpl createParameterMetaData( ParamBinder parent);
	BasePreparedStatement createPreparedStatement( BaseConnection source, String query, int cursorType, int concurrency, int holdStyle, boolean generateKeys, FieldDescriptor fd, String[] columnNames)throws SQLException;
	PoolablePreparedStatement createPoolablePreparedStatement( BasePreparedStatement parent, ResultDescriptor descriptor);
	RowResultSet createResultSet(SimpleStatement statement, FieldDescriptor fieldDesc, ExecuteHandle handle)throws SQLException;
	ResultSetMetaDataBase createResultSetMetaData( Object value, BaseExceptions exceptions);
	SimpleStatement createStatement( BaseConnection parent, int cursorType, int concurrencyStyle, int holdStyle)throws SQLException;
	CallableStatementWrapper createCallableStatementWrapper( BaseConnectionWrapper parentWrapper, CallableStatement cs);
	BaseConnectionWrapper createConnectionWrapper(BasePooledConnection parent, BaseExceptions exceptions);
	DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData par1,	BaseConnectionWrapper par2);
	BasePooledConnection createPooledConnection( BaseConnection parent);
	PreparedStatementWrapper createPreparedStatementWrapper( BaseConnectionWrapper conWrapper, PreparedStatement prep);
	/**
	 * This overload takes the StatementWrapper of the owning statement; the next one takes only the
	 * result set and connection wrapper.
	 */
	ResultSetWrapper createResultSetWrapper(StatementWrapper info, ResultSet rs, BaseConnectionWrapper conWrapper)throws SQLException;
	ResultSetWrapper createResultSetWrapper( ResultSet rs, BaseConnectionWrapper conWrapper)throws SQLException;
	StatementWrapper createStatementWrapper( BaseConnectionWrapper conWrapper, Statement statement);
	/**
	 * Exceptions can be built from a message string or from BaseMessages with an isOdbc flag, and
	 * either way may throw SQLException.
	 */
	BaseExceptions createExceptions(String message)throws SQLException;
	BaseExceptions createExceptions(BaseMessages msgs, boolean isOdbc)throws SQLException;
}
