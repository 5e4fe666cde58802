package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.base.ConnectionFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The Statement handle of a pooled connection: forwards each call to the driver statement,
 * wraps the result sets it returns and gives the connection handle as its connection.
 */
public class StatementWrapper extends ForwardingWrapper implements Statement
{
	protected Statement statement;

	protected BaseConnectionWrapper connectionWrapper;

	public StatementWrapper() {
	}

	public StatementWrapper(BaseConnectionWrapper wrapper, Statement aStatement) {
		attach(wrapper, aStatement);
	}

	public void attach(BaseConnectionWrapper wrapper, Statement aStatement) {
		connectionWrapper = wrapper;
		statement = aStatement;
		exceptionListener = wrapper;
		if (wrapper != null)
			wrapper.statementOpened(this);
	}

	public void initialize(BaseConnectionWrapper wrapper, Statement aStatement) {
		attach(wrapper, aStatement);
	}

	/**
	 * Detaches the handle from the driver statement without closing it; later calls report a
	 * closed statement.
	 */
	public void release() {
		statement = null;
	}

	protected boolean isReleased() {
		return statement == null;
	}

	protected SQLException statementClosedException() {
		return closedException();
	}

	/** The result set handle of a driver result set, or null. */
	protected ResultSet wrap(ResultSet rs) throws SQLException {
		return rs == null ? null : ConnectionFactory.classCreator.createResultSetWrapper(this, rs, connectionWrapper);
	}

	public void close() throws SQLException {
		Statement s = statement;
		if (s == null)
			return;
		try {
			run(() -> s.close());
		} finally {
			release();
			if (connectionWrapper != null)
				connectionWrapper.statementClosed(this);
		}
	}

	public boolean isClosed() throws SQLException {
		return statement == null || call(() -> statement.isClosed());
	}

	public Connection getConnection() throws SQLException {
		return call(() -> connectionWrapper);
	}

	public ResultSet executeQuery(String sql) throws SQLException { return call(() -> wrap(statement.executeQuery(sql))); }
	public int executeUpdate(String sql) throws SQLException { return call(() -> statement.executeUpdate(sql)); }
	public int getMaxFieldSize() throws SQLException { return call(() -> statement.getMaxFieldSize()); }
	public void setMaxFieldSize(int max) throws SQLException { run(() -> statement.setMaxFieldSize(max)); }
	public int getMaxRows() throws SQLException { return call(() -> statement.getMaxRows()); }
	public void setMaxRows(int max) throws SQLException { run(() -> statement.setMaxRows(max)); }
	public void setEscapeProcessing(boolean enable) throws SQLException { run(() -> statement.setEscapeProcessing(enable)); }
	public int getQueryTimeout() throws SQLException { return call(() -> statement.getQueryTimeout()); }
	public void setQueryTimeout(int seconds) throws SQLException { run(() -> statement.setQueryTimeout(seconds)); }
	public void cancel() throws SQLException { run(() -> statement.cancel()); }
	public SQLWarning getWarnings() throws SQLException { return call(() -> statement.getWarnings()); }
	public void clearWarnings() throws SQLException { run(() -> statement.clearWarnings()); }
	public void setCursorName(String name) throws SQLException { run(() -> statement.setCursorName(name)); }
	public boolean execute(String sql) throws SQLException { return call(() -> statement.execute(sql)); }
	public ResultSet getResultSet() throws SQLException { return call(() -> wrap(statement.getResultSet())); }
	public int getUpdateCount() throws SQLException { return call(() -> statement.getUpdateCount()); }
	public boolean getMoreResults() throws SQLException { return call(() -> statement.getMoreResults()); }
	public void setFetchDirection(int direction) throws SQLException { run(() -> statement.setFetchDirection(direction)); }
	public int getFetchDirection() throws SQLException { return call(() -> statement.getFetchDirection()); }
	public void setFetchSize(int rows) throws SQLException { run(() -> statement.setFetchSize(rows)); }
	public int getFetchSize() throws SQLException { return call(() -> statement.getFetchSize()); }
	public int getResultSetConcurrency() throws SQLException { return call(() -> statement.getResultSetConcurrency()); }
	public int getResultSetType() throws SQLException { return call(() -> statement.getResultSetType()); }
	public void addBatch(String sql) throws SQLException { run(() -> statement.addBatch(sql)); }
	public void clearBatch() throws SQLException { run(() -> statement.clearBatch()); }
	public int[] executeBatch() throws SQLException { return call(() -> statement.executeBatch()); }
	public boolean getMoreResults(int current) throws SQLException { return call(() -> statement.getMoreResults(current)); }
	public ResultSet getGeneratedKeys() throws SQLException { return call(() -> wrap(statement.getGeneratedKeys())); }
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return call(() -> statement.executeUpdate(sql, autoGeneratedKeys)); }
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { return call(() -> statement.executeUpdate(sql, columnIndexes)); }
	public int executeUpdate(String sql, String[] columnNames) throws SQLException { return call(() -> statement.executeUpdate(sql, columnNames)); }
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return call(() -> statement.execute(sql, autoGeneratedKeys)); }
	public boolean execute(String sql, int[] columnIndexes) throws SQLException { return call(() -> statement.execute(sql, columnIndexes)); }
	public boolean execute(String sql, String[] columnNames) throws SQLException { return call(() -> statement.execute(sql, columnNames)); }
	public int getResultSetHoldability() throws SQLException { return call(() -> statement.getResultSetHoldability()); }
	public void setPoolable(boolean poolable) throws SQLException { run(() -> statement.setPoolable(poolable)); }
	public boolean isPoolable() throws SQLException { return call(() -> statement.isPoolable()); }
	public void closeOnCompletion() throws SQLException { run(() -> statement.closeOnCompletion()); }
	public boolean isCloseOnCompletion() throws SQLException { return call(() -> statement.isCloseOnCompletion()); }
}
