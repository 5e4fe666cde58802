package adobe.jdbc.postgresql.base;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbc.extensions.ExtDelegationTokenConnection;
import adobe.jdbc.extensions.ExtStatementPoolMonitor;
import adobe.jdbc.postgresql.util.ChunkedByteBuffer;

import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;

/**
 * The driver's java.sql.Connection. It holds the server-specific implementation
 * (implConnection), opens it, hands out the JDBC statements and drives transactions and
 * savepoints through the implementation's hooks. It also serves the driver's extension
 * interfaces.
 */
public class BaseConnection
    implements Connection, ExtConnection, ExtDelegationTokenConnection, BaseConnectionInternal
{
    private static final String APPLICATION_NAME = "ApplicationName";

    public AbstractPgConnection implConnection;
    public String driverName;
    /** 0: plain statement and result-set classes (the only mode this driver has). */
    public int failoverMode = 0;
    public BaseExceptions exceptions;
    public WarningChain warnings;
    public BaseConnectionProperties properties;
    /** Statement options ServerPreparedStatement passes to the queries it builds. */
    public boolean sqlEscapeMode, sqlQuoteMode, sqlCommentMode;
    /** 1: object names are normalised by getIdentifierCaseFlags(). */
    public int identifierCaseMode = 0;

    private final Map<String, Object> charsetCache = new HashMap<String, Object>();
    private final Set<SimpleStatement> openStatements =
        Collections.newSetFromMap(new WeakHashMap<SimpleStatement, Boolean>());
    private final Properties clientInfo = new Properties();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private SavepointManager savepoints;
    private SimpleStatement currentStatement;
    private DatabaseMetaData metaData;
    private boolean[] identifierCaseFlags;
    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    private boolean autoCommit = true;
    private boolean inTransaction;
    private boolean readOnly;
    // the read-only mode the server's session has outside transactions
    private boolean serverReadOnly;
    private boolean closed;
    private int isolation = -1;
    private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

    public BaseConnection()
    {
    }

    // ---- opening ----

    /**
     * Opens the connection with the given properties (URL and user properties already merged):
     * builds the exceptions and warnings, then lets the implementation log in and read its
     * settings. On failure the connection is closed and the error rethrown.
     */
    public void open(BaseConnectionProperties props) throws SQLException
    {
        if (exceptions == null) {
            String name = driverName == null ? "PostgreSQL" : driverName;
            exceptions = ConnectionFactory.classCreator.createExceptions(
                "adobe.jdbc." + name.toLowerCase() + "." + name + "LocalMessages");
        }
        warnings = new WarningChain(exceptions.messages);
        if (implConnection == null) {
            closed = true;
            throw exceptions.createException(6300, new String[] { driverName });
        }
        properties = props;
        savepoints = new SavepointManager(exceptions, this);
        try {
            implConnection.open(this, props, exceptions, warnings);
        } catch (SQLException e) {
            closed = true;
            implConnection.state = 1;
            throw e;
        }
    }

    public BaseExceptions getExceptions()
    {
        return exceptions;
    }

    /** The converters made for this connection, by encoding name. */
    public Map<String, Object> getCharsetCache()
    {
        return charsetCache;
    }

    /** The LongDataCacheSize property in KB, -1 when it is not set. */
    public int getLongDataCacheSize()
    {
        String v = properties == null ? null : properties.getProperty("LongDataCacheSize");
        try {
            return v == null ? -1 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The Java charset name of the connection's encoding. */
    public String getEncoding()
    {
        return implConnection.getEncoding();
    }

    /** True when the error means the connection itself is gone (SQL state class 08). */
    public boolean isConnectionLost(SQLException e)
    {
        String state = e == null ? null : e.getSQLState();
        return state != null && state.startsWith("08");
    }

    /** Records the statement now using the connection (null: none). */
    public void setStatement(SimpleStatement statement)
    {
        currentStatement = statement;
    }

    public SimpleStatement getStatement()
    {
        return currentStatement;
    }

    /**
     * How the server stores names: lower-case unquoted, lower-case quoted, upper-case unquoted,
     * upper-case quoted.
     */
    public boolean[] getIdentifierCaseFlags() throws SQLException
    {
        if (identifierCaseFlags == null) {
            DatabaseMetaData md = getMetaData();
            identifierCaseFlags = new boolean[] { md.storesLowerCaseIdentifiers(),
                md.storesLowerCaseQuotedIdentifiers(), md.storesUpperCaseIdentifiers(),
                md.storesUpperCaseQuotedIdentifiers() };
        }
        return identifierCaseFlags;
    }

    public void checkOpen() throws SQLException
    {
        if (isClosed()) {
            throw exceptions.createException(6301);
        }
    }

    /** An escape translator for statement, which it reads while translating {fn} and {call}. */
    EscapeProcessor createEscapeProcessor(BaseStatement statement, WarningChain chain)
        throws SQLException
    {
        EscapeProcessor ep = implConnection.createStatementFactory();
        ep.setExceptions(exceptions);
        ep.setConnection(chain);
        ep.setExpression(statement);
        return ep;
    }

    /** A new engine statement of the implementation, ready to run. */
    BaseStatement createImplStatement(WarningChain chain) throws SQLException
    {
        BaseStatement st = implConnection.createResultSet(0, 0);
        st.initialize(implConnection, chain);
        return st;
    }

    void statementOpened(SimpleStatement st)
    {
        synchronized (openStatements) {
            openStatements.add(st);
        }
    }

    void statementClosed(SimpleStatement st)
    {
        synchronized (openStatements) {
            openStatements.remove(st);
        }
        if (currentStatement == st) {
            currentStatement = null;
        }
    }

    /**
     * Starts the transaction a statement runs in when auto-commit is off: BEGIN goes out before
     * the first statement, and the isolation level chosen is applied to it.
     */
    void beginIfNeeded() throws SQLException
    {
        // The server may have ended the transaction itself (TransactionErrorBehavior rolls back).
        if (!autoCommit && !(inTransaction && implConnection.isInTransaction())) {
            applyReadOnly();
            implConnection.beginTransaction();
            inTransaction = true;
            if (isolation != -1) {
                implConnection.setTransactionIsolation(isolation);
            }
        }
    }

    // ---- statements ----

    @Override
    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        return createStatement(type, concurrency, holdability);
    }

    @Override
    public Statement createStatement(int type, int concurrency, int hold) throws SQLException
    {
        checkOpen();
        return ConnectionFactory.classCreator.createStatement(this, type, concurrency, hold);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        return prepareStatement(sql, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int hold)
        throws SQLException
    {
        return prepare(sql, type, concurrency, hold, false, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return prepare(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability,
            autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS, null);
    }

    /** Keys by column position come back as all columns of the inserted row. */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return prepare(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability,
            columnIndexes != null, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return prepare(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability,
            columnNames != null, columnNames);
    }

    private PreparedStatement prepare(String sql, int type, int concurrency, int hold, boolean keys,
                                      String[] columnNames) throws SQLException
    {
        checkOpen();
        return ConnectionFactory.classCreator.createPreparedStatement(this, sql, type, concurrency,
            hold, keys, (FieldDescriptor) null, columnNames);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
    {
        return prepareCall(sql, type, concurrency, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int hold)
        throws SQLException
    {
        checkOpen();
        return ConnectionFactory.classCreator.createCallableStatement(this, sql, type, concurrency, hold);
    }

    /** The SQL with the JDBC escapes translated, as it would be sent. */
    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        checkOpen();
        String s = implConnection.nativeSql(sql);
        if (s != null) {
            return s;
        }
        BaseStatement st = createImplStatement(warnings);
        try {
            st.setQuery(new ParsedQuery(sql, 0, false, createEscapeProcessor(st, warnings), exceptions));
            return st.getNativeSql();
        } finally {
            st.close();
        }
    }

    // ---- transactions ----

    @Override
    public void setAutoCommit(boolean on) throws SQLException
    {
        checkOpen();
        if (on == autoCommit) {
            return;
        }
        if (on && inTransaction) {
            endTransaction(true);
        }
        autoCommit = on;
        applyReadOnly();
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        checkOpen();
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException
    {
        checkOpen();
        if (autoCommit) {
            throw exceptions.createException(6302);
        }
        endTransaction(true);
    }

    @Override
    public void rollback() throws SQLException
    {
        checkOpen();
        if (autoCommit) {
            throw exceptions.createException(6302);
        }
        endTransaction(false);
    }

    private void endTransaction(boolean commit) throws SQLException
    {
        savepoints.remove();
        if (!inTransaction) {
            return;
        }
        inTransaction = false;
        if (!implConnection.isInTransaction()) {
            // The server ended it already (TransactionErrorBehavior rolled it back).
            return;
        }
        if (commit) {
            implConnection.commitTransaction();
        } else {
            implConnection.rollbackTransaction();
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        checkOpen();
        if (level != TRANSACTION_READ_UNCOMMITTED && level != TRANSACTION_READ_COMMITTED
            && level != TRANSACTION_REPEATABLE_READ && level != TRANSACTION_SERIALIZABLE) {
            throw exceptions.createException(7004, new String[] { String.valueOf(level) });
        }
        if (inTransaction) {
            implConnection.setTransactionIsolation(level);
        }
        isolation = level;
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkOpen();
        return isolation != -1 ? isolation : implConnection.getTransactionIsolation();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return setSavepoint(null);
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        checkOpen();
        if (autoCommit) {
            throw exceptions.createException(6303);
        }
        beginIfNeeded();
        Savepoint sp = savepoints.createSavepoint(name);
        try {
            implConnection.createSavepoint(serverName(sp));
        } catch (SQLException e) {
            savepoints.removeSavepoint(sp, false);
            throw e;
        }
        return sp;
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        checkOpen();
        checkSavepoint(savepoint);
        implConnection.rollbackToNamedSavepoint(serverName(savepoint));
        // The savepoint itself stays; those set after it are gone.
        if (savepoint instanceof PgSavepoint && ((PgSavepoint) savepoint).next != null) {
            savepoints.removeSavepoint(((PgSavepoint) savepoint).next, true);
        }
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        checkOpen();
        checkSavepoint(savepoint);
        implConnection.releaseSavepoint(serverName(savepoint));
        if (savepoint instanceof PgSavepoint) {
            savepoints.removeSavepoint(savepoint, true);
        }
    }

    private void checkSavepoint(Savepoint savepoint) throws SQLException
    {
        if (autoCommit) {
            throw exceptions.createException(6303);
        }
        if (savepoint == null || !savepoints.isValidFor(savepoint, true)) {
            throw exceptions.createException(6304);
        }
    }

    /** The savepoint's name as a quoted identifier (unnamed ones are SPMN<id>). */
    private String serverName(Savepoint savepoint) throws SQLException
    {
        String name;
        if (savepoint instanceof PgSavepoint) {
            name = savepoints.nameOf(savepoint);
        } else {
            try {
                name = savepoint.getSavepointName();
            } catch (SQLException e) {
                name = "SPMN" + savepoint.getSavepointId();
            }
        }
        if (name.indexOf('\0') >= 0) {
            throw exceptions.createException(6304);
        }
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    // ---- state ----

    @Override
    public void close() throws SQLException
    {
        if (closed) {
            return;
        }
        List<SimpleStatement> open;
        synchronized (openStatements) {
            open = new ArrayList<SimpleStatement>(openStatements);
        }
        for (SimpleStatement st : open) {
            try {
                st.close();
            } catch (SQLException e) {
                // the connection goes anyway
            }
        }
        closed = true;
        try {
            if (implConnection != null && implConnection.state != 1) {
                implConnection.close();
            }
        } finally {
            if (implConnection != null) {
                implConnection.state = 1;
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed || implConnection == null || implConnection.state == 1;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        if (timeout < 0) {
            throw exceptions.createException(6305, new String[] { String.valueOf(timeout) });
        }
        if (isClosed()) {
            return false;
        }
        try (Statement st = createStatement()) {
            st.setQueryTimeout(timeout);
            st.execute("SELECT 1");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        if (metaData == null) {
            metaData = ConnectionFactory.classCreator.createDatabaseMetaData(this,
                implConnection.createStatement());
        }
        return metaData;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        checkOpen();
        if (readOnly != this.readOnly) {
            this.readOnly = readOnly;
            applyReadOnly();
        }
    }

    /**
     * Sets the session's read-only mode on the server outside the driver's transaction, whose
     * rollback would undo it: while one is open, it waits for the next BEGIN or auto-commit.
     */
    private void applyReadOnly() throws SQLException
    {
        if (readOnly != serverReadOnly && !(inTransaction && implConnection.isInTransaction())) {
            boolean on = autoCommit;
            autoCommit = true; // no BEGIN before the SET
            try (Statement st = createStatement()) {
                st.execute(readOnly ? "SET SESSION CHARACTERISTICS AS TRANSACTION READ ONLY"
                    : "SET SESSION CHARACTERISTICS AS TRANSACTION READ WRITE");
            } finally {
                autoCommit = on;
            }
            serverReadOnly = readOnly;
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkOpen();
        return readOnly;
    }

    /** PostgreSQL cannot switch databases within a session: the call is ignored. */
    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        checkOpen();
    }

    @Override
    public String getCatalog() throws SQLException
    {
        checkOpen();
        return implConnection.getCatalog();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return warnings.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkOpen();
        warnings.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkOpen();
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        checkOpen();
        typeMap = map == null ? new HashMap<String, Class<?>>() : map;
    }

    @Override
    public void setHoldability(int hold) throws SQLException
    {
        checkOpen();
        if (hold != ResultSet.HOLD_CURSORS_OVER_COMMIT && hold != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw exceptions.createException(6305, new String[] { String.valueOf(hold) });
        }
        holdability = hold;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkOpen();
        return holdability;
    }

    @Override
    public Clob createClob() throws SQLException
    {
        checkOpen();
        return new ClobImpl(new TempBufferLob(exceptions,
            new ChunkedByteBuffer(implConnection.getDiskOverflowThreshold())), this, exceptions);
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        checkOpen();
        return new BlobOwner(new BlobImpl(exceptions,
            new ChunkedByteBuffer(implConnection.getDiskOverflowThreshold())), this, exceptions);
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        throw notSupported("createNClob");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        checkOpen();
        return new SqlXmlValue(exceptions);
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw notSupported("createArrayOf");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw notSupported("createStruct");
    }

    /** Sets the search path to the one schema. */
    @Override
    public void setSchema(String schema) throws SQLException
    {
        checkOpen();
        if (schema != null) {
            setConfig("search_path", '"' + schema.replace("\"", "\"\"") + '"');
        }
    }

    @Override
    public String getSchema() throws SQLException
    {
        checkOpen();
        return queryString("SELECT pg_catalog.current_schema()");
    }

    @Override
    public void abort(Executor executor) throws SQLException
    {
        if (executor == null) {
            throw exceptions.createException(6305, new String[] { "null" });
        }
        abortConnection();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        setNetworkTimeout(milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        checkOpen();
        try {
            Socket s = implConnection.getSocket();
            return s == null ? 0 : s.getSoTimeout();
        } catch (java.io.IOException e) {
            throw exceptions.wrap(e);
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        try {
            checkOpen();
            if (APPLICATION_NAME.equalsIgnoreCase(name)) {
                setConfig("application_name", value == null ? "" : value);
            }
            if (value == null) {
                clientInfo.remove(name);
            } else {
                clientInfo.setProperty(name, value);
            }
        } catch (SQLException e) {
            Map<String, ClientInfoStatus> failed = new HashMap<String, ClientInfoStatus>();
            failed.put(name, ClientInfoStatus.REASON_UNKNOWN);
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), failed, e);
        }
    }

    @Override
    public void setClientInfo(Properties props) throws SQLClientInfoException
    {
        for (String name : props.stringPropertyNames()) {
            setClientInfo(name, props.getProperty(name));
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        checkOpen();
        if (APPLICATION_NAME.equalsIgnoreCase(name)) {
            return getApplicationName();
        }
        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkOpen();
        Properties p = new Properties();
        p.putAll(clientInfo);
        p.setProperty(APPLICATION_NAME, getApplicationName());
        return p;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createException(6209, new String[] { iface.getName() });
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // ---- ExtConnection ----

    @Override
    public void setClientApplicationName(String name) throws SQLException
    {
        setApplicationName(name);
    }

    @Override
    public String getClientApplicationName() throws SQLException
    {
        return getApplicationName();
    }

    /** The server's application_name of this session. */
    @Override
    public void setApplicationName(String name) throws SQLException
    {
        checkOpen();
        setConfig("application_name", name == null ? "" : name);
    }

    @Override
    public String getApplicationName() throws SQLException
    {
        checkOpen();
        return queryString("SELECT pg_catalog.current_setting('application_name')");
    }

    @Override
    public void setClientHostName(String name) throws SQLException
    {
        setClientValue("ClientHostname", name);
    }

    @Override
    public String getClientHostName() throws SQLException
    {
        return getClientValue("ClientHostname");
    }

    @Override
    public void setClientUser(String user) throws SQLException
    {
        setClientValue("ClientUser", user);
    }

    @Override
    public String getClientUser() throws SQLException
    {
        return getClientValue("ClientUser");
    }

    @Override
    public void setClientAccountingInfo(String info) throws SQLException
    {
        setClientValue("ClientAccountingInfo", info);
    }

    @Override
    public String getClientAccountingInfo() throws SQLException
    {
        return getClientValue("ClientAccountingInfo");
    }

    @Override
    public void setAccountingInfo(String info) throws SQLException
    {
        setClientValue("AccountingInfo", info);
    }

    @Override
    public String getAccountingInfo() throws SQLException
    {
        return getClientValue("AccountingInfo");
    }

    @Override
    public void setClientProgramID(String id) throws SQLException
    {
        setClientValue("ClientProgramID", id);
    }

    @Override
    public String getClientProgramID() throws SQLException
    {
        return getClientValue("ClientProgramID");
    }

    @Override
    public void setProgramID(String id) throws SQLException
    {
        setClientValue("ProgramID", id);
    }

    @Override
    public String getProgramID() throws SQLException
    {
        return getClientValue("ProgramID");
    }

    private void setClientValue(String name, String value) throws SQLException
    {
        checkOpen();
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    private String getClientValue(String name) throws SQLException
    {
        checkOpen();
        return clientInfo.getProperty(name);
    }

    /** Closes the socket at once, without telling the server. */
    @Override
    public void abortConnection() throws SQLException
    {
        if (closed) {
            return;
        }
        closed = true;
        if (implConnection != null) {
            implConnection.state = 1;
            try {
                Socket s = implConnection.getSocket();
                if (s != null) {
                    s.close();
                }
            } catch (java.io.IOException e) {
                throw exceptions.wrap(e);
            }
        }
    }

    /** The role the session acts as now. */
    @Override
    public String getCurrentUser() throws SQLException
    {
        checkOpen();
        return queryString("SELECT current_user");
    }

    /** Switches the session's role (SET ROLE); resetUser goes back to the login role. */
    @Override
    public void setCurrentUser(String user) throws SQLException
    {
        checkOpen();
        setConfig("role", user);
    }

    @Override
    public void setCurrentUser(String user, Properties info) throws SQLException
    {
        setCurrentUser(user);
    }

    @Override
    public void setCurrentUser(Subject subject) throws SQLException
    {
        throw notSupported("setCurrentUser(Subject)");
    }

    @Override
    public void setCurrentUser(Subject subject, Properties info) throws SQLException
    {
        throw notSupported("setCurrentUser(Subject)");
    }

    @Override
    public void resetUser() throws SQLException
    {
        checkOpen();
        try (Statement st = createStatement()) {
            st.execute("RESET ROLE");
        }
    }

    @Override
    public boolean supportsReauthentication() throws SQLException
    {
        return true;
    }

    /** The driver pools no statements. */
    @Override
    public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException
    {
        return null;
    }

    @Override
    public void setAttribute(String name, Object value) throws SQLException
    {
        checkOpen();
        implConnection.setAttribute(name, value);
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) throws SQLException
    {
        checkOpen();
        return attributes.get(name);
    }

    @Override
    public Array createArray(String typeName, Object[] elements) throws SQLException
    {
        return createArrayOf(typeName, elements);
    }

    @Override
    public String getCommunicationCharset() throws SQLException
    {
        checkOpen();
        return getEncoding();
    }

    @Override
    public String getUnicodeCommunicationCharset() throws SQLException
    {
        return "UTF-8";
    }

    @Override
    public void setNetworkTimeout(int milliseconds) throws SQLException
    {
        checkOpen();
        if (milliseconds < 0) {
            throw exceptions.createException(6305, new String[] { String.valueOf(milliseconds) });
        }
        try {
            Socket s = implConnection.getSocket();
            if (s != null) {
                s.setSoTimeout(milliseconds);
            }
        } catch (java.io.IOException e) {
            throw exceptions.wrap(e);
        }
    }

    /** The TLS protocol of the connection, null when it is not encrypted. */
    @Override
    public String getCryptoProtocolVersionName()
    {
        Socket s = implConnection == null ? null : implConnection.getSocket();
        return s instanceof SSLSocket ? ((SSLSocket) s).getSession().getProtocol() : null;
    }

    // ---- ExtDelegationTokenConnection: PostgreSQL has no delegation tokens ----

    @Override
    public String getDelegationToken(String owner, String renewer) throws SQLException
    {
        throw notSupported("getDelegationToken");
    }

    @Override
    public void renewDelegationToken(String token) throws SQLException
    {
        throw notSupported("renewDelegationToken");
    }

    @Override
    public void cancelDelegationToken(String token) throws SQLException
    {
        throw notSupported("cancelDelegationToken");
    }

    // ---- BaseConnectionInternal ----

    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException
    {
        checkOpen();
        return implConnection.createBulkLoadObject();
    }

    // ---- helpers ----

    SQLFeatureNotSupportedException notSupported(String what)
    {
        return new SQLFeatureNotSupportedException(exceptions.getMessage(6208, new String[] { what }),
            "0A000", 6208);
    }

    /** Sets a session setting; the value goes as a parameter. */
    private void setConfig(String setting, String value) throws SQLException
    {
        try (PreparedStatement ps = prepareStatement("SELECT pg_catalog.set_config(?, ?, false)")) {
            ps.setString(1, setting);
            ps.setString(2, value);
            ps.executeQuery().close();
        }
    }

    private String queryString(String sql) throws SQLException
    {
        try (Statement st = createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
