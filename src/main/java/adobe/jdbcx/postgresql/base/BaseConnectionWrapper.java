package adobe.jdbcx.postgresql.base;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtDelegationTokenConnection;
import adobe.jdbc.extensions.ExtStatementPoolMonitor;
import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ConnectionFactory;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.security.auth.Subject;

/**
 * The logical connection a pooled (or XA) connection gives out: forwards each call to the
 * physical connection and wraps the statements and metadata it returns. Closing it closes its
 * statements and tells the pooled connection, which stays open. While the pooled connection takes
 * part in a distributed transaction, the handle refuses to end or change the transaction.
 */
public class BaseConnectionWrapper extends ForwardingWrapper
		implements Connection, ExtConnection, ExtDelegationTokenConnection, BaseConnectionInternal,
		SQLExceptionListener
{
	protected BasePooledConnection parentPool;

	/** The physical connection; null once the handle is closed. */
	protected BaseConnection connection;

	protected BaseExceptions exceptions;

	/** The statement handles open on this handle, closed with it. */
	private final List<StatementWrapper> statements = new ArrayList<StatementWrapper>();

	public BaseConnectionWrapper() {
	}

	public BaseConnectionWrapper(BasePooledConnection parentPool, BaseExceptions exceptions) {
		attach(parentPool, exceptions);
	}

	public void attach(BasePooledConnection parentPool, BaseExceptions exceptions) {
		this.parentPool = parentPool;
		this.exceptions = exceptions != null ? exceptions : EXCEPTIONS;
		connection = parentPool.connection;
		exceptionListener = this;
	}

	protected boolean isReleased() {
		return connection == null;
	}

	protected SQLException closedException() {
		return exceptions.createException(6009, null, "08003");
	}

	/** Reports an error of the physical connection to the pooled connection. */
	public void onException(SQLException e) {
		if (parentPool != null)
			parentPool.onException(e);
	}

	void statementOpened(StatementWrapper statement) {
		synchronized (statements) {
			statements.add(statement);
		}
	}

	void statementClosed(StatementWrapper statement) {
		synchronized (statements) {
			statements.remove(statement);
		}
		if (statement instanceof PreparedStatement && parentPool != null)
			parentPool.preparedStatementClosed((PreparedStatement) statement);
	}

	/** Closes the statement handles and detaches from the physical connection, with no event. */
	void invalidate() {
		List<StatementWrapper> open;
		synchronized (statements) {
			open = new ArrayList<StatementWrapper>(statements);
			statements.clear();
		}
		for (StatementWrapper s : open) {
			try {
				s.close();
			} catch (SQLException ignore) {
			}
		}
		connection = null;
	}

	/** Fails when the pooled connection takes part in a distributed transaction. */
	private void checkLocalTransaction() throws SQLException {
		if (parentPool.isInGlobalTransaction())
			throw exceptions.createException(6280);
	}

	public void close() throws SQLException {
		if (connection == null)
			return;
		invalidate();
		parentPool.handleClosed(this);
	}

	public boolean isClosed() throws SQLException {
		return connection == null || call(() -> connection.isClosed());
	}

	public boolean isValid(int timeout) throws SQLException {
		return connection != null && call(() -> connection.isValid(timeout));
	}

	public Statement createStatement() throws SQLException { return call(() -> wrap(connection.createStatement())); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return call(() -> wrap(connection.createStatement(resultSetType, resultSetConcurrency))); }
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return call(() -> wrap(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability))); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { return call(() -> wrap(connection.prepareStatement(sql))); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return call(() -> wrap(connection.prepareStatement(sql, resultSetType, resultSetConcurrency))); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return call(() -> wrap(connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability))); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return call(() -> wrap(connection.prepareStatement(sql, autoGeneratedKeys))); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return call(() -> wrap(connection.prepareStatement(sql, columnIndexes))); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return call(() -> wrap(connection.prepareStatement(sql, columnNames))); }
	public CallableStatement prepareCall(String sql) throws SQLException { return call(() -> wrap(connection.prepareCall(sql))); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return call(() -> wrap(connection.prepareCall(sql, resultSetType, resultSetConcurrency))); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return call(() -> wrap(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability))); }

	private Statement wrap(Statement s) {
		return ConnectionFactory.classCreator.createStatementWrapper(this, s);
	}

	private PreparedStatement wrap(PreparedStatement s) {
		return ConnectionFactory.classCreator.createPreparedStatementWrapper(this, s);
	}

	private CallableStatement wrap(CallableStatement s) {
		return ConnectionFactory.classCreator.createCallableStatementWrapper(this, s);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return call(() -> ConnectionFactory.classCreator.createDatabaseMetaDataWrapper(connection.getMetaData(), this));
	}

	/** In a distributed transaction auto-commit is off and cannot be switched on. */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		run(() -> {
			if (!parentPool.isInGlobalTransaction())
				connection.setAutoCommit(autoCommit);
			else if (autoCommit)
				checkLocalTransaction();
		});
	}

	public boolean getAutoCommit() throws SQLException {
		return call(() -> !parentPool.isInGlobalTransaction() && connection.getAutoCommit());
	}

	public void commit() throws SQLException { run(() -> { checkLocalTransaction(); connection.commit(); }); }
	public void rollback() throws SQLException { run(() -> { checkLocalTransaction(); connection.rollback(); }); }
	public void rollback(Savepoint savepoint) throws SQLException { run(() -> { checkLocalTransaction(); connection.rollback(savepoint); }); }
	public Savepoint setSavepoint() throws SQLException { return call(() -> { checkLocalTransaction(); return connection.setSavepoint(); }); }
	public Savepoint setSavepoint(String name) throws SQLException { return call(() -> { checkLocalTransaction(); return connection.setSavepoint(name); }); }

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		BaseConnection c = connection;
		if (c == null)
			throw new SQLClientInfoException(closedException().getMessage(), "08003", null);
		c.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		BaseConnection c = connection;
		if (c == null)
			throw new SQLClientInfoException(closedException().getMessage(), "08003", null);
		c.setClientInfo(properties);
	}

	public String getCryptoProtocolVersionName() {
		BaseConnection c = connection;
		return c == null ? null : c.getCryptoProtocolVersionName();
	}

	public DDBulkLoad createBulkLoadObject() throws SQLException { return call(() -> connection.createBulkLoadObject()); }

	public String nativeSQL(String sql) throws SQLException { return call(() -> connection.nativeSQL(sql)); }
	public void setReadOnly(boolean readOnly) throws SQLException { run(() -> connection.setReadOnly(readOnly)); }
	public boolean isReadOnly() throws SQLException { return call(() -> connection.isReadOnly()); }
	public void setCatalog(String catalog) throws SQLException { run(() -> connection.setCatalog(catalog)); }
	public String getCatalog() throws SQLException { return call(() -> connection.getCatalog()); }
	public void setTransactionIsolation(int level) throws SQLException { run(() -> connection.setTransactionIsolation(level)); }
	public int getTransactionIsolation() throws SQLException { return call(() -> connection.getTransactionIsolation()); }
	public SQLWarning getWarnings() throws SQLException { return call(() -> connection.getWarnings()); }
	public void clearWarnings() throws SQLException { run(() -> connection.clearWarnings()); }
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException { return call(() -> connection.getTypeMap()); }
	public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException { run(() -> connection.setTypeMap(map)); }
	public void setHoldability(int holdability) throws SQLException { run(() -> connection.setHoldability(holdability)); }
	public int getHoldability() throws SQLException { return call(() -> connection.getHoldability()); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { run(() -> connection.releaseSavepoint(savepoint)); }
	public Clob createClob() throws SQLException { return call(() -> connection.createClob()); }
	public Blob createBlob() throws SQLException { return call(() -> connection.createBlob()); }
	public NClob createNClob() throws SQLException { return call(() -> connection.createNClob()); }
	public SQLXML createSQLXML() throws SQLException { return call(() -> connection.createSQLXML()); }
	public String getClientInfo(String name) throws SQLException { return call(() -> connection.getClientInfo(name)); }
	public Properties getClientInfo() throws SQLException { return call(() -> connection.getClientInfo()); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return call(() -> connection.createArrayOf(typeName, elements)); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return call(() -> connection.createStruct(typeName, attributes)); }
	public void setSchema(String schema) throws SQLException { run(() -> connection.setSchema(schema)); }
	public String getSchema() throws SQLException { return call(() -> connection.getSchema()); }
	public void abort(Executor executor) throws SQLException { run(() -> connection.abort(executor)); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { run(() -> connection.setNetworkTimeout(executor, milliseconds)); }
	public int getNetworkTimeout() throws SQLException { return call(() -> connection.getNetworkTimeout()); }
	public void setClientApplicationName(String clientAppName) throws SQLException { run(() -> connection.setClientApplicationName(clientAppName)); }
	public String getClientApplicationName() throws SQLException { return call(() -> connection.getClientApplicationName()); }
	public void setApplicationName(String appName) throws SQLException { run(() -> connection.setApplicationName(appName)); }
	public String getApplicationName() throws SQLException { return call(() -> connection.getApplicationName()); }
	public void setClientHostName(String clientHostName) throws SQLException { run(() -> connection.setClientHostName(clientHostName)); }
	public String getClientHostName() throws SQLException { return call(() -> connection.getClientHostName()); }
	public void setClientUser(String clientUser) throws SQLException { run(() -> connection.setClientUser(clientUser)); }
	public String getClientUser() throws SQLException { return call(() -> connection.getClientUser()); }
	public void setClientAccountingInfo(String clientAccInfo) throws SQLException { run(() -> connection.setClientAccountingInfo(clientAccInfo)); }
	public String getClientAccountingInfo() throws SQLException { return call(() -> connection.getClientAccountingInfo()); }
	public void setAccountingInfo(String accountingInfo) throws SQLException { run(() -> connection.setAccountingInfo(accountingInfo)); }
	public String getAccountingInfo() throws SQLException { return call(() -> connection.getAccountingInfo()); }
	public void setClientProgramID(String clientProgID) throws SQLException { run(() -> connection.setClientProgramID(clientProgID)); }
	public String getClientProgramID() throws SQLException { return call(() -> connection.getClientProgramID()); }
	public void setProgramID(String progID) throws SQLException { run(() -> connection.setProgramID(progID)); }
	public String getProgramID() throws SQLException { return call(() -> connection.getProgramID()); }
	public void abortConnection() throws SQLException { run(() -> connection.abortConnection()); }
	public String getCurrentUser() throws SQLException { return call(() -> connection.getCurrentUser()); }
	public void setCurrentUser(String newUser) throws SQLException { run(() -> connection.setCurrentUser(newUser)); }
	public void setCurrentUser(String newUser, Properties info) throws SQLException { run(() -> connection.setCurrentUser(newUser, info)); }
	public void setCurrentUser(Subject subj) throws SQLException { run(() -> connection.setCurrentUser(subj)); }
	public void setCurrentUser(Subject subj, Properties info) throws SQLException { run(() -> connection.setCurrentUser(subj, info)); }
	public void resetUser() throws SQLException { run(() -> connection.resetUser()); }
	public boolean supportsReauthentication() throws SQLException { return call(() -> connection.supportsReauthentication()); }
	public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException { return call(() -> connection.getStatementPoolMonitor()); }
	public void setAttribute(String attributeName, Object object) throws SQLException { run(() -> connection.setAttribute(attributeName, object)); }
	public Object getAttribute(String attributeName) throws SQLException { return call(() -> connection.getAttribute(attributeName)); }
	public Array createArray(String typeName, Object[] elements) throws SQLException { return call(() -> connection.createArray(typeName, elements)); }
	public String getCommunicationCharset() throws SQLException { return call(() -> connection.getCommunicationCharset()); }
	public String getUnicodeCommunicationCharset() throws SQLException { return call(() -> connection.getUnicodeCommunicationCharset()); }
	public void setNetworkTimeout(int networkTimeout) throws SQLException { run(() -> connection.setNetworkTimeout(networkTimeout)); }
	public String getDelegationToken(String tokenOwner, String tokenRenewer) throws SQLException { return call(() -> connection.getDelegationToken(tokenOwner, tokenRenewer)); }
	public void renewDelegationToken(String token) throws SQLException { run(() -> connection.renewDelegationToken(token)); }
	public void cancelDelegationToken(String token) throws SQLException { run(() -> connection.cancelDelegationToken(token)); }
}
