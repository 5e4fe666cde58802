package adobe.jdbc.postgresql.base;

import adobe.jdbc.extensions.DDBulkLoad;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The server-specific half of a connection, held by BaseConnection as implConnection. It logs in,
 * reads the session settings and serves the hooks BaseConnection calls; PostgresConnectionImpl
 * implements them for PostgreSQL and its relatives.
 */
public abstract class AbstractPgConnection
{
    public BaseConnection connection;
    public BaseConnectionProperties connectionProperties;
    public BaseExceptions exceptions;
    public WarningChain warnings;

    /** 1 once the connection is closed. */
    public int state;
    /** The kind of server connection; PostgresConnectionImpl sets 2. */
    public int connectionKind;
    public boolean standardPostgresMode;
    public boolean extendedFeaturesEnabled = true;
    public boolean postgres14Features;
    public boolean nonDenodoFeatures;

    /**
     * Opens the connection for conn: takes over its properties, exceptions and warnings, adds the
     * defaults of describeDriverProperties for the properties not given, rejects an
     * authenticationMethod that is not among its choices (7000), logs in and reads the session
     * settings. On failure the socket is closed and the error rethrown.
     */
    public void open(BaseConnection conn, BaseConnectionProperties props, BaseExceptions exceptions,
                     WarningChain warnings) throws SQLException
    {
        this.connection = conn;
        this.connectionProperties = props;
        this.exceptions = exceptions;
        this.warnings = warnings;
        BaseDriverPropertyInfos infos = getDriverPropertyInfos();
        mergeProperties(props, infos.getDefaults());
        String method = props.getValue("authenticationMethod");
        if (method != null && !infos.allows("authenticationMethod", method)) {
            throw exceptions.getException(7000, new String[] { method }, "08001");
        }
        enforceSslForAuth(props, conn, exceptions);
        try {
            openConnection();
            initializeSettings();
        } catch (SQLException | RuntimeException e) {
            state = 1;
            try {
                Socket socket = getSocket();
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
                // The error being reported matters more than a failed close.
            }
            // A read the login timeout ended (SocketFactory2) fails as a connect timeout does.
            if (e.getCause() instanceof SocketTimeoutException) {
                throw exceptions.createException(1002, new String[] { props.getValue("serverName") + ":"
                    + props.getValue("portNumber") }, null, 0, e.getCause());
            }
            throw e;
        }
    }

    /** The properties this connection understands, with their descriptions and defaults. */
    public BaseDriverPropertyInfos getDriverPropertyInfos()
    {
        BaseDriverPropertyInfos infos = new BaseDriverPropertyInfos();
        describeDriverProperties(infos);
        return infos;
    }

    /** Adds to properties each value of defaults whose key properties does not hold. */
    public void mergeProperties(BaseConnectionProperties properties, BaseConnectionProperties defaults)
        throws SQLException
    {
        for (String key : defaults.keys()) {
            if (properties.getValue(key) == null) {
                properties.setValue(key, defaults.getValue(key));
            }
        }
    }

    /** A plain value of the given type code; the server-specific codes are made by subclasses. */
    public ColumnValue createValueHandler(int targetType, FieldInfo info)
    {
        return ColumnValue.newValue(connection, targetType, null);
    }

    public ColumnValue newStringValue()
    {
        return createValueHandler(ColumnValue.TYPE_STRING, null);
    }

    public ColumnValue newIntValue()
    {
        return createValueHandler(ColumnValue.TYPE_INT, null);
    }

    public ColumnValue newBooleanValue()
    {
        return createValueHandler(ColumnValue.TYPE_BOOLEAN, null);
    }

    /** The catalog this connection works in. */
    public String getCatalogName() throws SQLException
    {
        return getCatalog();
    }

    /** Whether large values are read through a buffering reader. */
    public boolean useBuffering()
    {
        return true;
    }

    /** True while a transaction block is open on the server or about to be. */
    public boolean isInTransaction()
    {
        return false;
    }

    public abstract String getEncoding();

    public abstract int getDiskOverflowThreshold();

    // The hooks the server-specific connection implements.

    protected abstract BaseDatabaseMetaData createStatement() throws SQLException;

    protected abstract BaseStatement createResultSet(int updateCount, int autoGeneratedKeys) throws SQLException;

    protected abstract void describeDriverProperties(BaseDriverPropertyInfos infos);

    public abstract void openConnection() throws SQLException;

    protected abstract void initializeSettings() throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract void beginTransaction() throws SQLException;

    protected abstract void endTransaction() throws SQLException;

    protected abstract void rollbackTransaction() throws SQLException;

    protected abstract void commitTransaction() throws SQLException;

    public abstract EscapeProcessor createStatementFactory() throws SQLException;

    public abstract DDBulkLoad createBulkLoadObject() throws SQLException;

    protected abstract int getTransactionIsolation() throws SQLException;

    protected abstract void setTransactionIsolation(int level) throws SQLException;

    public abstract void initProperties(Properties properties) throws SQLException;

    public abstract String nativeSql(String sql) throws SQLException;

    public abstract void setAttribute(String attr, Object obj) throws SQLException;

    protected abstract String normalizeName(String s) throws SQLException;

    protected abstract String normalizeValue(String v) throws SQLException;

    protected abstract String[] getAdditionalKeywords();

    protected abstract boolean supportsNamedParameters();

    public abstract boolean supportsSavepoints();

    protected abstract String getCatalog() throws SQLException;

    public abstract Socket getSocket();

    public abstract String getDatabase();

    public abstract int getServerSupportLevel();

    protected abstract boolean supportsFetchDirection(int direction);

    /** Lets an authentication method that sends a token require TLS. */
    public abstract void enforceSslForAuth(BaseConnectionProperties properties, BaseConnection baseConnection,
                                           BaseExceptions baseExceptions) throws SQLException;

    protected abstract void releaseSavepoint(String name) throws SQLException;

    protected abstract void createSavepoint(String name) throws SQLException;

    protected abstract void rollbackToNamedSavepoint(String name) throws SQLException;

    protected abstract void releaseNamedSavepoint(String name) throws SQLException;

    public abstract boolean isCopyInSupported();

    public abstract boolean isQueryTimeoutSupported();

    public abstract boolean isSchemaSupported();

    public abstract void reset() throws SQLException;

    protected abstract String getCurrentUser() throws SQLException;

    public abstract boolean supportsBatchUpdates();

    public abstract boolean supportsGetGeneratedKeys();

    public abstract boolean supportsCatalogRequests();

    public abstract boolean supportsSchemaTerm();

    public abstract boolean supportsStoredProcedures();

    protected abstract boolean supportsSetSchema();

    protected abstract boolean isDirectoryMatch(String dir, String pattern) throws SQLException;

    public abstract int[] getFeatureFlags() throws SQLException;
}
