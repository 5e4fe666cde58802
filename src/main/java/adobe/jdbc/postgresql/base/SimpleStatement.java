package adobe.jdbc.postgresql.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The driver's java.sql.Statement. It parses the SQL (with the connection's escape translator),
 * runs it through an engine statement of the implementation (BaseStatement) and hands out its
 * results as RowResultSets and update counts.
 */
public class SimpleStatement implements Statement
{
    private static Timer timeoutTimer;

    public BaseConnection connection;
    public BaseStatement implStatement;
    public BaseExceptions exceptions;
    public WarningChain warnings;
    public int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    public int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    public int resultSetHoldability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    public int maxRows;
    public int fetchSize;
    public int fetchDirection = ResultSet.FETCH_FORWARD;
    public int maxFieldSize;
    public int queryTimeout;

    protected RowResultSet currentResult;
    protected int updateCount = -1;
    /** The engine statement has results not read yet. */
    protected boolean pending;
    protected boolean closed;
    protected boolean escapeProcessing = true;
    /** Generated keys are asked for: all columns, or the columns named. */
    protected boolean returnKeys;
    protected String[] keyColumns;
    private boolean closeOnCompletion;
    private boolean poolable;
    private List<String> batch;

    public SimpleStatement()
    {
    }

    public SimpleStatement(BaseConnection con, int type, int concurrency, int holdability)
        throws SQLException
    {
        initialize(con, type, concurrency, holdability, false);
    }

    public void initialize(BaseConnection con, int type, int concurrency, int holdability,
                           boolean unused)
    {
        connection = con;
        exceptions = con.exceptions;
        warnings = new WarningChain(exceptions.messages);
        if (type == ResultSet.TYPE_SCROLL_SENSITIVE) {
            con.warnings.addWarningWithArgs(6308, new String[] { "TYPE_SCROLL_SENSITIVE" });
            type = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
        if (concurrency == ResultSet.CONCUR_UPDATABLE) {
            con.warnings.addWarningWithArgs(6308, new String[] { "CONCUR_UPDATABLE" });
            concurrency = ResultSet.CONCUR_READ_ONLY;
        }
        resultSetType = type;
        resultSetConcurrency = concurrency;
        resultSetHoldability = holdability;
        con.statementOpened(this);
    }

    public BaseExceptions getExceptions()
    {
        return exceptions;
    }

    protected void checkOpen() throws SQLException
    {
        if (closed) {
            throw exceptions.createException(6312);
        }
        connection.checkOpen();
    }

    /** Called by a result set of this statement when it closes. */
    public void resultClosed(RowResultSet rs) throws SQLException
    {
        if (rs == currentResult) {
            currentResult = null;
            if (closeOnCompletion) {
                // Reads on to the end only where no later result can be passed over: the SQL has
                // one statement, or its cursor read up to the end.
                if (pending && (implStatement.dataAvailable == 1 || !implStatement.query.hasSubqueries())) {
                    readResult();
                }
                if (!pending) {
                    close();
                }
            }
        }
    }

    // ---- running ----

    /** Ends what the last execution left: its result set and unread results. */
    protected void startExecution() throws SQLException
    {
        checkOpen();
        closeCurrentResult();
        finishPending();
        warnings.clear();
        updateCount = -1;
    }

    protected void closeCurrentResult() throws SQLException
    {
        RowResultSet rs = currentResult;
        currentResult = null;
        if (rs != null) {
            rs.close();
        }
    }

    /** Reads and drops the results the engine still holds. */
    protected void finishPending() throws SQLException
    {
        if (pending && implStatement != null) {
            pending = false;
            while (implStatement.dataAvailable != 1 && implStatement.nextResult() != BaseStatement.RESULT_DONE) {
                // unread rows and counts are skipped
            }
        }
    }

    /** The engine statement for a new SQL text: a fresh one each time. */
    protected BaseStatement newImplStatement() throws SQLException
    {
        if (implStatement != null) {
            BaseStatement old = implStatement;
            implStatement = null;
            old.close();
        }
        implStatement = connection.createImplStatement(warnings);
        return implStatement;
    }

    protected ParsedQuery parse(BaseStatement st, String sql) throws SQLException
    {
        if (sql == null) {
            throw exceptions.createException(6309);
        }
        return new ParsedQuery(sql, 0, false, escapes(st), exceptions);
    }

    /** The escape translator for st (null when escape processing is off), kept in st as well. */
    private EscapeProcessor escapes(BaseStatement st) throws SQLException
    {
        EscapeProcessor ep = escapeProcessing ? connection.createEscapeProcessor(st, warnings) : null;
        st.parserSettings = ep;
        return ep;
    }

    /** A fresh engine statement set to run sql, returning keys as returnKeys and keyColumns ask. */
    protected ParsedQuery prepareQuery(String sql) throws SQLException
    {
        BaseStatement st = newImplStatement();
        ParsedQuery q = parse(st, sql);
        st.setQuery(q);
        setReturning(st, q);
        return q;
    }

    /** Asks the engine for the inserted rows when keys are wanted and the statement can return them. */
    protected void setReturning(BaseStatement st, ParsedQuery q)
    {
        int type = q.getType();
        boolean dml = type == ParsedQuery.TYPE_INSERT || type == ParsedQuery.TYPE_UPDATE
            || type == ParsedQuery.TYPE_DELETE;
        boolean on = returnKeys && dml && !q.hasReturningClause();
        st.returningAll = on && keyColumns == null;
        st.returningColumns = on ? keyColumns : null;
    }

    /**
     * Sends the statement's current query (parameters already given to the engine) and reads up
     * to its first result.
     */
    protected boolean run() throws SQLException
    {
        BaseStatement st = implStatement;
        connection.beginIfNeeded();
        connection.setStatement(this);
        st.maxRows = maxRows;
        TimerTask timeout = scheduleTimeout(st);
        try {
            pending = true;
            st.dataAvailable = 0;
            st.execute();
            return readResult();
        } catch (SQLException e) {
            pending = false;
            throw e;
        } finally {
            if (timeout != null) {
                timeout.cancel();
            }
        }
    }

    /** Reads the next result of the engine: true for rows, false for a count or the end. */
    protected boolean readResult() throws SQLException
    {
        BaseStatement st = implStatement;
        int r;
        try {
            // A cursor that read its result's end up to ReadyForQuery leaves nothing to read.
            r = st.dataAvailable == 1 ? BaseStatement.RESULT_DONE : st.nextResult();
        } catch (SQLException e) {
            pending = false;
            throw e;
        }
        if (r == BaseStatement.RESULT_ROWS) {
            updateCount = -1;
            currentResult = ConnectionFactory.classCreator.createResultSet(this,
                st.describeColumns(null), st.createDefaultResultSet());
            return true;
        }
        if (r == BaseStatement.RESULT_COUNT) {
            updateCount = st.getUpdateCount();
            return false;
        }
        pending = false;
        updateCount = -1;
        return false;
    }

    private TimerTask scheduleTimeout(final BaseStatement st)
    {
        if (queryTimeout <= 0) {
            return null;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run()
            {
                try {
                    st.cancel();
                } catch (SQLException e) {
                    // the statement ends by itself
                }
            }
        };
        synchronized (SimpleStatement.class) {
            if (timeoutTimer == null) {
                timeoutTimer = new Timer("query timeout", true);
            }
            timeoutTimer.schedule(task, queryTimeout * 1000L);
        }
        return task;
    }

    protected boolean executeSql(String sql, boolean keys, String[] columns) throws SQLException
    {
        startExecution();
        returnKeys = keys;
        keyColumns = columns;
        prepareQuery(sql);
        return run();
    }

    /** The first result set among the results, or 6310. */
    protected ResultSet firstResultSet(boolean isResultSet) throws SQLException
    {
        while (!isResultSet && pending) {
            isResultSet = getMoreResults();
        }
        if (!isResultSet) {
            throw exceptions.createException(6310);
        }
        return currentResult;
    }

    /** The first update count; an SQL text that gives rows is refused with 6311. */
    protected int firstUpdateCount(boolean isResultSet) throws SQLException
    {
        if (isResultSet) {
            closeCurrentResult();
            finishPending();
            throw exceptions.createException(6311);
        }
        int count = updateCount;
        finishPending();
        return count < 0 ? 0 : count;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        return firstResultSet(executeSql(sql, false, null));
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        return firstUpdateCount(executeSql(sql, false, null));
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        return firstUpdateCount(executeSql(sql, autoGeneratedKeys == RETURN_GENERATED_KEYS, null));
    }

    /** Keys by column position come back as all columns of the changed rows. */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        return firstUpdateCount(executeSql(sql, columnIndexes != null, null));
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        return firstUpdateCount(executeSql(sql, columnNames != null, columnNames));
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException
    {
        return executeUpdate(sql);
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        return executeSql(sql, false, null);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        return executeSql(sql, autoGeneratedKeys == RETURN_GENERATED_KEYS, null);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        return executeSql(sql, columnIndexes != null, null);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        return executeSql(sql, columnNames != null, columnNames);
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        return currentResult;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        checkOpen();
        return currentResult != null ? -1 : updateCount;
    }

    @Override
    public long getLargeUpdateCount() throws SQLException
    {
        return getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        checkOpen();
        RowResultSet rs = currentResult;
        currentResult = null;
        if (rs != null) {
            if (current == KEEP_CURRENT_RESULT) {
                rs.cacheRemainingRows();
            } else {
                rs.close();
            }
        }
        updateCount = -1;
        if (!pending) {
            return false;
        }
        return readResult();
    }

    /** The rows the last INSERT, UPDATE or DELETE asked keys for returned (maybe none). */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        checkOpen();
        FieldDescriptor fields = implStatement == null ? null : implStatement.getGeneratedKeysDescription();
        ExecuteHandle rows;
        if (fields == null) {
            fields = new FieldDescriptor();
            rows = new EmptyResultSet();
        } else {
            rows = implStatement.getGeneratedKeys();
        }
        return ConnectionFactory.classCreator.createResultSet(this, fields, rows);
    }

    // ---- batches ----

    @Override
    public void addBatch(String sql) throws SQLException
    {
        checkOpen();
        if (sql == null) {
            throw exceptions.createException(6309);
        }
        if (batch == null) {
            batch = new ArrayList<String>();
        }
        batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkOpen();
        if (batch != null) {
            batch.clear();
        }
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        startExecution();
        if (batch == null || batch.isEmpty()) {
            return new int[0];
        }
        try {
            BaseStatement st = newImplStatement();
            ParsedQuery q = new ParsedQuery(false, escapes(st), exceptions);
            for (String sql : batch) {
                q.addBatch(sql, 0);
            }
            st.setQuery(q);
            st.parameterLists = null;
            return runBatch(st);
        } finally {
            batch.clear();
        }
    }

    /** Runs the engine's batch; the whole reply is read by it. */
    protected int[] runBatch(BaseStatement st) throws SQLException
    {
        connection.beginIfNeeded();
        connection.setStatement(this);
        TimerTask timeout = scheduleTimeout(st);
        try {
            st.dataAvailable = 0;
            st.executeBatch();
            int[] counts = st.getUpdateCounts();
            return counts == null ? new int[0] : counts;
        } finally {
            if (timeout != null) {
                timeout.cancel();
            }
        }
    }

    @Override
    public long[] executeLargeBatch() throws SQLException
    {
        int[] counts = executeBatch();
        long[] l = new long[counts.length];
        for (int i = 0; i < counts.length; i++) {
            l[i] = counts[i];
        }
        return l;
    }

    // ---- state ----

    @Override
    public void close() throws SQLException
    {
        if (closed) {
            return;
        }
        try {
            if (!connection.isClosed()) {
                closeCurrentResult();
                finishPending();
                if (implStatement != null) {
                    implStatement.close();
                }
            }
        } finally {
            closed = true;
            currentResult = null;
            connection.statementClosed(this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public void cancel() throws SQLException
    {
        checkOpen();
        if (implStatement != null) {
            implStatement.cancel();
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        checkOpen();
        return connection;
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        checkOpen();
        return maxFieldSize;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        checkOpen();
        maxFieldSize = checkNotNegative(max);
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        checkOpen();
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        checkOpen();
        maxRows = checkNotNegative(max);
    }

    @Override
    public long getLargeMaxRows() throws SQLException
    {
        return getMaxRows();
    }

    @Override
    public void setLargeMaxRows(long max) throws SQLException
    {
        setMaxRows((int) Math.min(max, Integer.MAX_VALUE));
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        checkOpen();
        escapeProcessing = enable;
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        checkOpen();
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        checkOpen();
        queryTimeout = checkNotNegative(seconds);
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

    /** Named cursors are not offered: the name is ignored. */
    @Override
    public void setCursorName(String name) throws SQLException
    {
        checkOpen();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE
            && direction != ResultSet.FETCH_UNKNOWN) {
            throw exceptions.createException(6305, new String[] { String.valueOf(direction) });
        }
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        fetchSize = checkNotNegative(rows);
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkOpen();
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        checkOpen();
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        checkOpen();
        return resultSetType;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        checkOpen();
        return resultSetHoldability;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        checkOpen();
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        checkOpen();
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        checkOpen();
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        checkOpen();
        return closeOnCompletion;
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

    protected int checkNotNegative(int value) throws SQLException
    {
        if (value < 0) {
            throw exceptions.createException(6305, new String[] { String.valueOf(value) });
        }
        return value;
    }
}
