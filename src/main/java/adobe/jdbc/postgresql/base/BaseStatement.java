package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * The statement engine of a connection implementation (ServerPreparedStatement for PostgreSQL),
 * driven by the JDBC statement classes: setQuery, parameterLists, bindParameters, execute, then
 * nextResult until it answers 1 (2: rows, read through createResultSet; 3: an update count).
 */
public abstract class BaseStatement
{
    /** nextResult: no more results. */
    public static final int RESULT_DONE = 1;
    /** nextResult: a result with rows. */
    public static final int RESULT_ROWS = 2;
    /** nextResult: an update count. */
    public static final int RESULT_COUNT = 3;

    public AbstractPgConnection connection;
    public BaseConnection baseConnection;
    public WarningChain warnings;
    public ParsedQuery query;
    /** The parameter sets (ParamBinder), one per batch entry; element 0 is the one executed. */
    public ObjectVector parameterLists;
    public BatchParameters batchParameters = new BatchParameters();
    public EscapeProcessor parserSettings;
    public int maxRows;
    public boolean returningAll;
    public String[] returningColumns;
    /** Statement.RETURN_GENERATED_KEYS (1) or 0. */
    public int returnKeys;
    /** The metadata layout a result is read with (0: a plain query). */
    public int metadataFunction;
    /** Set to 1 by a row cursor that already read the end of the exchange (ReadyForQuery). */
    public int dataAvailable;
    private final Options options = new Options();

    /** The batch being collected: the parameter set now filled, and how many are queued. */
    public class BatchParameters
    {
        public ParamBinder currentParams;

        public int getBatchCount()
        {
            return parameterLists == null ? 0 : parameterLists.size();
        }
    }

    /** How the statement runs; batchMode is set while a prepared batch runs. */
    public static class Options
    {
        public boolean batchMode;

        public boolean isBatchMode()
        {
            return batchMode;
        }
    }

    public void initialize(AbstractPgConnection connection, WarningChain warnings)
    {
        this.connection = connection;
        this.baseConnection = connection.connection;
        this.warnings = warnings;
    }

    public Options getOptions()
    {
        return options;
    }

    public void setQuery(ParsedQuery query) throws SQLException
    {
        this.query = query;
    }

    public ParsedQuery getParsedQuery()
    {
        return query;
    }

    public BatchUpdateException buildBatchException(SQLException e, int[] updateCounts)
    {
        return new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCounts, e);
    }

    /** A batch error whose counts from start on are marked EXECUTE_FAILED. */
    public BatchUpdateException createBatchException(SQLException e, int[] updateCounts, int start)
        throws SQLException
    {
        java.util.Arrays.fill(updateCounts, start, updateCounts.length, java.sql.Statement.EXECUTE_FAILED);
        return buildBatchException(e, updateCounts);
    }

    /**
     * Runs a catalog query (no escapes; params are the values of its ? markers, in order) and
     * returns the row source of its first result read with the given metadata layout, or an
     * empty one when it has no rows.
     */
    public ExecuteHandle executeMetadataQuery(String sql, Object[] params, int function) throws SQLException
    {
        metadataFunction = function;
        dataAvailable = 0;
        setQuery(new ParsedQuery(sql, 0, false, null, connection.exceptions));
        parameterLists = null;
        if (params != null && params.length > 0) {
            ParamBinder binder = new ParamBinder(params.length, connection.exceptions, baseConnection);
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                int type = p instanceof Integer ? ColumnValue.TYPE_INT : p instanceof Short ? ColumnValue.TYPE_SHORT
                    : p instanceof Boolean ? ColumnValue.TYPE_BOOLEAN : ColumnValue.TYPE_STRING;
                binder.bind(i + 1, ParamBinder.MODE_IN, ColumnValue.newValue(baseConnection, type, p));
            }
            parameterLists = new ObjectVector();
            parameterLists.add(binder);
            batchParameters.currentParams = binder;
            bindParameters(binder);
        }
        execute();
        for (int r = nextResult(); r != RESULT_DONE; r = nextResult()) {
            if (r == RESULT_ROWS) {
                ExecuteHandle h = createResultSet(1);
                h.statement = this;
                return h;
            }
        }
        return new EmptyResultSet();
    }

    // ---- the engine ----

    /** Binds a parameter set before execute (param is parameterLists element 0). */
    public abstract void bindParameters(ParamBinder params) throws SQLException;

    public abstract void execute() throws SQLException;

    /** 1: done, 2: a result with rows is ready, 3: an update count is ready. */
    public abstract int nextResult() throws SQLException;

    /** The fields of the current (or, before execute, the described) result; null when none. */
    public abstract FieldDescriptor describeColumns(FieldDescriptor params) throws SQLException;

    /** Fills the parameter descriptors of params from the server or the catalog. */
    public abstract void describeParameters(ParamBinder params) throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    public abstract int[] getUpdateCounts() throws SQLException;

    public abstract void close() throws SQLException;

    public abstract void cancel() throws SQLException;

    public abstract void discardResults() throws SQLException;

    public abstract FieldDescriptor getGeneratedKeysDescription() throws SQLException;

    public abstract ExecuteHandle getGeneratedKeys() throws SQLException;

    public abstract boolean useNativeBatch();

    public abstract boolean useMultiRowInsert();

    public abstract int getMaxBatchSize();

    public abstract boolean supportsBatch();

    public abstract void executeBatch() throws SQLException;

    /** The row source of the current result; returnFlag 1 reads it as metadata rows. */
    public abstract ExecuteHandle createResultSet(int returnFlag) throws SQLException;

    public abstract ExecuteHandle createDefaultResultSet() throws SQLException;

    public abstract int getReturnKeysMode();

    public abstract String getNativeSql();

    public abstract void onConnectionChanged(AbstractPgConnection connection);

    public abstract void reattachResultSet(ExecuteHandle handle) throws SQLException;

    public abstract String getStatementName();

    public abstract void setStatementName(String name);
}
