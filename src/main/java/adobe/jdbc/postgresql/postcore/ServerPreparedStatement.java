package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.ResourceValue;
import adobe.jdbc.postgresql.base.AbstractPgConnection;
import adobe.jdbc.postgresql.base.ExecuteHandle;
import adobe.jdbc.postgresql.base.ArrayResultSet;
import adobe.jdbc.postgresql.base.BaseStatement;
import adobe.jdbc.postgresql.base.LengthAwareStream;
import adobe.jdbc.postgresql.base.ParamSlot;
import adobe.jdbc.postgresql.base.FieldDescriptor2;
import adobe.jdbc.postgresql.base.ParamBinder;
import adobe.jdbc.postgresql.base.ParsedQuery;
import adobe.jdbc.postgresql.base.WarningChain;
import adobe.jdbc.postgresql.base.FieldDescriptor;
import adobe.jdbc.postgresql.base.BatchCountException;
import adobe.jdbc.postgresql.postcore.copy.BatchCopy;
import adobe.jdbc.postgresql.postcore.copy.CopyIn;
import adobe.jdbc.postgresql.postcore.copy.CopyOut;
import adobe.jdbc.postgresql.postcore.copy.CopyOperation;
import adobe.jdbc.postgresql.postcore.copy.CopyParser;
import adobe.jdbc.postgresql.postcore.wire.MessageWriter;
import adobe.jdbc.postgresql.postcore.wire.ProtocolConnection;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;
import adobe.jdbc.postgresql.util.StringUtil;
import adobe.jdbc.postgresql.util.ObjectVector;

import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerPreparedStatement extends BaseStatement
{
    private static String footprint = "$Revision: #24 $";

    protected PostgresConnectionImpl connection;
    protected ProtocolConnection protocolConnection;
    protected ProtocolReader stream;

    public String statementName;
    public List<String> statementNames;
    protected boolean parametersBound;
    private boolean namedStatement;
    public boolean hasReturnValue;
    public String cursorName;

    // Response state: one of the STATE_ constants, or 3 when an
    // update count has been read.
    public int resultState;

    /**
     * Whether a data row has already been read for the current execution.
     */
    private boolean rowsDescribed;

    /**
     * Whether output parameter values are expected in the result row.
     */
    private boolean typesPending;

    private int insertCount;

    /**
     * Description of columns in the result, that is, descriptions of
     * each <i>field</i> in a row in the ResultSet (not of the
     * ResultSet per se). Values found here change dynamically in
     * response to results returned from the backend.
     */
    public StatementState[] columns;
    /**
      * Array of format codes. Used during sending Bind message, and is
      * dependent on column format.
      */
    private byte[] formatCodes;

    // Of a query of several statements: the result columns each one was described with (null: no
    // rows), in order, and how many of them the backend has bound in the current execution.
    private List<StatementState[]> statementColumns = new ArrayList<StatementState[]>();
    private int boundStatements;

    private byte[] paramTypes;

    protected int[] updateCounts;
    private int encodedParamCount = -1;

    // Changed during execution by fishing for returning keys
    private FieldDescriptor lastParameters;
    // Ditto
    ColumnValue[][] lastValues;


    boolean hasReturning = false;

    boolean serverPrepared = false;

    boolean preparedNow = false;

    boolean batchExecuted = false;

    int executionCount = 0;

    boolean useSimpleTypes = false;

    protected ParamBinder lastParameterList;

    boolean prepareDone = false;

    private boolean copyMode = false;

    private static final char QUOTE = '\'';

    private StringBuilder scratch = new StringBuilder();
    boolean[] columnNeeded;
    private boolean batchFailed;

    private boolean pipelineSync;

    static final int STATE_MORE = 2;
    static final int STATE_START = 0;
    static final int STATE_DONE = 1;


    protected ServerPreparedStatement(PostgresConnectionImpl connection)
    {
        this.connection = connection;
        this.protocolConnection = connection.protocolConnection;
        this.resultState = 1;
        if (isServerPrepareActive()) {
                this.useSimpleTypes = true;
        }
        statementNames = new ArrayList<String>();
    }

    protected boolean isPrepareEnabled() {
        return connection.isServerPrepareSupported() &&
               connection.getEnablePrepareThreshold();
    }

    protected boolean isServerPrepareActive() {
        return isPrepareEnabled() &&
               (connection.getPrepareThreshold() > 1 ||
                connection.getPrepareThreshold() == 0);
    }

    @Override
    public void initialize(AbstractPgConnection connection, WarningChain warningChain)
    {
        super.initialize(connection, warningChain);
        this.stream = new ProtocolReader(this.protocolConnection, warningChain);
    }

    boolean[] createColumnMask(int count)
    {
        columnNeeded = new boolean[count];
        return columnNeeded;
    }

    private void sendQuery(ParamBinder params) throws SQLException
    {
        if(query.hasSubqueries())
        {
            sendBatchParse(params);
        } else {
            sendParseAndSync();
        }

        stream.beginStream();

        // Read packets until a suspended state has been reached.
        processResponses(params);
    }

    private void sendBatchParse(ParamBinder params) throws SQLException {
        List<String> tableStatements = query.getTableNames();
        int numberStatements = tableStatements.size();
        List<ObjectVector> todo = null;
        if (parameterLists != null) {
            todo = query.bindParameters(params);
        }
        ObjectVector param = null;
        statementColumns.clear();

        List<byte[]> messagesList = new ArrayList<byte[]>();
        for (int i = 0; i < numberStatements; i++) {
            String singleStatement = tableStatements.get(i);
            // Set up parse and describe messages
            ParsedQuery single = new ParsedQuery(
                singleStatement,
                0,
                new ParsedQuery.StatementOptions(
                    baseConnection.sqlEscapeMode,
                    baseConnection.sqlQuoteMode,
                    baseConnection.sqlCommentMode),
                this.parserSettings,
                this.connection.exceptions
            );
            if (todo != null && !todo.isEmpty()) {
                param = todo.get(i);
            }

            // Create and generate all messages, store as byte array
            MessageWriter parseWriter = buildParseMessage(
                singleStatement, single, param);
            parseWriter.endMessage();
            messagesList.add(parseWriter.toByteArray());
            statementNames.add(statementName);
        }

        MessageWriter sendBatch = stream.newMessage('\u0001');
        
        for (int i = 0; i < messagesList.size(); i++)
        {
            sendBatch.write(messagesList.get(i),0,messagesList.get(i).length);
        }
        sendBatch.finishWith('S');

    }

    private void sendParseAndSync() throws SQLException {
        buildParseMessage(getSqlText(), query, parameterLists)
            .nextMessage('S');
    }


    private MessageWriter buildParseMessage(String sql, ParsedQuery parsed,
                                      ObjectVector param) throws SQLException {
        statementName = "PS" + connection.nextId();
        MessageWriter writer = stream.newMessage('P');
        writer.writeCString(statementName);
        writer.writeCString(sql);
        if (parsed.getType() == 3) {
            writeParamTypesFor(writer, parsed.getParameterCount(), param);
        } else {
            writer.writeInt16(0);
        }
        writer.nextMessage('D');
        writer.writeByte((byte)'S');
        writer.writeCString(statementName);

        return writer;
    }

    private void writeParamTypes(MessageWriter writer) throws SQLException {
        writeParamTypesFor(writer, query.getParameterCount(), parameterLists);
    }

    private void writeParamTypesFor(MessageWriter writer, int startParams,
                                    ObjectVector param) throws SQLException {
        int firstParam = 0;
        int numParams = startParams;
        if (hasReturnValue) {
            numParams--;
            firstParam = 1;
            writer.writeInt16(startParams - 1);
            this.typesPending = true;

        } else {
            writer.writeInt16(startParams);
        }

        if (param == null) {
            for (int i = 0; i < startParams; i++) {
                writer.writeInt32(0);
            }
        } else {
            ParamBinder typeList = (ParamBinder)param.get(0);
            for(int i = firstParam; i < numParams + firstParam; i++) {

                boolean hasSet = false;
                boolean hasStream = false;

                if (typeList.inputSlots[i] != null) {
                    hasSet = true;
                }
                if (typeList.outputSlots[i] != null) {
                    hasStream = true;
                    this.typesPending = true;
                }

                if (hasStream && !hasSet) {
                    // Output-only parameter, type 2278 (void)
                    writer.writeInt32(2278);
                } else {

                    // Check for pre-existing type
                    FieldDescriptor2 field = typeList.getFieldDescriptor(i);

                    int sqlType;

                    if (field != null) {
                        sqlType = field.typeOid;
                    } else if ((isPrepareEnabled() && preparedNow) || connection.alwaysSendTypes) {
                        sqlType = connection.toOid(
                            typeList.inputSlots[i].sqlType,
                            useSimpleTypes);
                    } else {
                        sqlType = 0;
                    }

                    writer.writeInt32(sqlType);
                }
            }
        }
    }


    @Override
    public void bindParameters(ParamBinder param) throws SQLException
    {
        if (query.hasSubqueries() && hasReturnValue) {
            throw baseConnection.exceptions.create(7031, new String[] {
                "for calling User Defined Functions"});
        }

        hasReturning = (returningAll || (returningColumns != null));
        this.parametersBound = true;

        int firstParam = 0;
        if (hasReturnValue) {
            query.setParameter(0, "");
            firstParam++;
        }

        int endParam = query.getParameterCount();
        if (query.hasSubqueries()) {
            List<Integer> typesCount = query.getParameterTypes();

            while (firstParam < endParam) {
                for (int i = 0; i < typesCount.size(); i++) {
                    for (int j = 1; j <= typesCount.get(i); j++) {
                        query.setParameter(firstParam++, "$" + j);
                    }
                }
            }
        } else {
            for(int i = 1; firstParam < endParam; firstParam++) {
                query.setParameter(firstParam, "$" + i++);
            }
        }

        if (isPrepareEnabled()) {
            this.lastParameterList = param;
        }
        if(query.getType() == 3) {
            return;
        }
        if (!isPrepareEnabled()) {
            sendQuery(param);
        }
    }


    @Override
    public void execute() throws SQLException {
        this.resultState = STATE_START;
        String sql = getParsedQuery().getRawSql().trim();
        CopyParser.CopyCommand copyCommand = null;
        String tableInfo = null;
        if (sql.toUpperCase().startsWith("COPY")) {
            try {
                copyCommand = CopyParser.parseCopyCommand(sql, connection.isLargeObjectSupported());
            } catch(ParseException pe) {
                throw baseConnection.exceptions.create(7025,
                    new String[] { sql, pe.getMessage() });
            }
            tableInfo = copyCommand.getLocalFile();
        }

        if ((null != tableInfo) && (tableInfo.length() > 0)) {
            this.copyMode = true;
            CopyOperation copyOperation = null;
            String dataSource = copyCommand.getDirection();
            if (null == dataSource) {
                throw baseConnection.exceptions.create(7024, new String[] {dataSource});
            }
            if (dataSource.equals("STDIN")) {
                copyOperation = new CopyIn(connection, copyCommand);
            } else if (dataSource.equals("STDOUT")) {
                copyOperation = new CopyOut(connection, copyCommand);
            }

            copyOperation.transfer(stream);
            this.insertCount = copyOperation.getUpdateCount();
            return;
        } else {
            this.copyMode = false;

            this.updateCounts = null;

            if (isPrepareEnabled()) {
                this.prepareDone = true;
            }

            this.hasReturning = (returningAll || (returningColumns != null));

            if (parametersBound) {
                // bindparams were bound, so we might have to prepare
                if (isServerPrepareActive() && !batchExecuted) {
                    prepareIfThresholdReached();
                } else {
                    if (!namedStatement) {
                        sendQuery((ParamBinder) parameterLists.get(0));
                    }
                    // We've already prepared, so just execute
                    resultState = STATE_START;
                    sendExecute();
                }
            } else {
                sendQueryMessage();
            }
            rowsDescribed = false;

            // Read packets until a suspended state has been reached.
            stream.beginStream();

        }
    }

    private void sendQueryMessage() throws SQLException {
        // we have no parameters, so we're not using
        // prepared queries. We don't want to create a Parse/Bind/Execute
        // message if we don't have to. But, if we need a RowSet pass
        // the max rows along
        if (this.maxRows > 0 &&
            !query.hasSubqueries() && connection.isTransactionAware()) {
            // need to trick sendPrepareOrBind into ignoring we're prepared
            this.preparedNow = true;
            sendPrepareOrBind(false);
        } else {
            stream.newMessage('Q').writeCString(getSqlText());
        }
    }

    private void prepareIfThresholdReached() throws SQLException {
        int threshold = connection.getPrepareThreshold();
        this.lastParameterList = (ParamBinder) parameterLists.get(0);
        this.preparedNow = true;
        resultState = STATE_START;
        // A value of 1 means prepared "Now"... otherwise
        // give it X times
        if (threshold > 1) {
            executionCount++;
        }
        // A threshold of 0 always uses the unnamed statement
        if (threshold == 0 || executionCount < threshold) {
            sendPrepareOrBind(false);
        } else {
            if (executionCount == threshold) {
                serverPrepared = true;
                sendPrepareOrBind(true);
            } else {
                // past the threshold, the named statement already exists
                preparedNow = false;
                sendExecute();
            }
        }

    }

    private void sendPrepareOrBind(boolean prepare) throws SQLException {
        if (query.hasSubqueries()) {
             sendBatchPrepared(prepare);
        } else {
             sendSinglePrepared(prepare);
        }
    }

    private void sendBatchPrepared(boolean prepare) throws SQLException {
        List<String> tableStatements = query.getTableNames();
        List<ObjectVector> todo = query.bindParameters((ParamBinder) parameterLists.get(0));
        statementColumns.clear();

        // Parse, Bind, Describe and Execute for each statement
        List<byte[]> messagesList = new ArrayList<byte[]>();
        for (int i = 0; i < tableStatements.size(); i++) {
            statementName = nextStatementName(prepare);
            String singleStatement = appendReturning(tableStatements.get(i));

            ObjectVector param = null;
            if (!todo.isEmpty() && todo.get(i) != null) {
                param = todo.get(i);
            }

            MessageWriter parseWriter = buildParseBindMessage(
                statementName, singleStatement, param
            );
            parseWriter.endMessage();
            messagesList.add(parseWriter.toByteArray());
            if (prepare) {
                statementNames.add(statementName);
            }
        }

        MessageWriter sendBatch = stream.newMessage('\u0001');
        
        for (int i = 0; i < messagesList.size(); i++)
        {
            sendBatch.write(messagesList.get(i),0,messagesList.get(i).length);
        }
        sendBatch.finishWith('S');
    }

    private void sendSinglePrepared(boolean prepare) throws SQLException {
        statementName = nextStatementName(prepare);
        buildParseBindMessage(statementName, getSqlText(), parameterLists)
            .nextMessage('S');
    }

    private MessageWriter buildParseBindMessage(String statement, String sql,
                                                ObjectVector param) throws SQLException {
        MessageWriter writer;
        if (null != statement && !statement.startsWith("I")) {
            writer = stream.createMessage('P', false);
        } else {
            writer = stream.createMessage('P', true);
        }

        if (null == statement || statement.startsWith("I")) {
            writer.writeEmptyCString();
        } else {
            writer.writeCString(statement);
        }
        writer.writeCString(sql);

        writeParamTypesFor(writer,
            (null == param ? 0 : ((ParamBinder)param.get(0)).inputSlots.length),
            param);

        writer.nextMessage('B');
        writer.writeEmptyCString();

        if (null != statement && !statement.startsWith("I")) {
            writer.writeCString(statement);
        } else {
            writer.writeEmptyCString();
        }

        // Write param values.
        if (null == param) {
            writer.writeInt32(0);
        } else {
            writeBindParams(writer, (ParamBinder)param.get(0));
        }
        // Result column formats.
        writeResultFormats(writer);

        writer.nextMessage('D');
        writer.writeByte((byte)'P');
        writer.writeEmptyCString();

        writeExecuteFooter(writer);

        return writer;
    }

    private String nextStatementName(boolean prepare) {
        String statement = null;
        if (prepare) {
            statement = "PS" + connection.nextId();
        } else {
            statement = "I";
        }
        return statement;
    }


    private void sendExecute() throws SQLException {
        if (query.hasSubqueries()) {
             sendBatchExecute();
        } else {
            sendSingleExecute();
        }
    }

    private void sendBatchExecute() throws SQLException {
        ParamBinder param = null;

        int numberStatements = statementNames.size();
        List<ObjectVector> todo = query.bindParameters((ParamBinder) parameterLists.get(0));

        // Bind and Execute each named statement, with the result formats of its own columns
        boundStatements = 0;
        List<byte[]> messagesList = new ArrayList<byte[]>();
        for (int i = 0; i < numberStatements; i++) {
            columns = describedColumns(i);
            formatCodes = null;

            if (!todo.isEmpty() && todo.get(i) != null) {
                param = (ParamBinder) todo.get(i).elementAt(0);
            } else {
                param = null;
            }

            MessageWriter parseWriter = buildExecuteMessage(
                statementNames.get(i), param
            );
            parseWriter.endMessage();
            messagesList.add(parseWriter.toByteArray());
        }

        MessageWriter sendBatch = stream.newMessage('\u0001');

        for (int i = 0; i < messagesList.size(); i++)
        {
            sendBatch.write(messagesList.get(i),0,messagesList.get(i).length);
        }
        sendBatch.finishWith('S');
    }

    private void sendSingleExecute() throws SQLException {
        buildExecuteMessage(statementName, (ParamBinder) parameterLists.get(0)).nextMessage('S');
    }

    protected MessageWriter buildExecuteMessage(String statement,
                                        ParamBinder params) throws SQLException {
        return buildExecuteMessageInto(statement, params, stream.newMessage('B'));
    }

    protected MessageWriter buildExecuteMessageInto(String statement,
                                                    ParamBinder params,
                                                    MessageWriter mw)
        throws SQLException {

        mw.writeEmptyCString();
        mw.writeCString(statement);

        try {
            writeBindParams(mw, params);
        } catch(SQLException e) {

            // Abort the transaction if auto commit is off and the
            // transactionErrorBehavior is set to rollback.
            if (!connection.connection.getAutoCommit() &&
                (protocolConnection.transactionErrorBehavior == 1)) {

                connection.rollbackTransaction();
            }

            throw e;
        }

        writeResultFormats(mw);

        writeExecuteFooter(mw);

        return mw;
    }

    private void writeResultFormats(MessageWriter mw) throws SQLException {
        if (columns != null && !preparedNow) {
            int l = columns.length;
            if (formatCodes == null) {
                formatCodes = new byte[l * 2];
                for (int i = 0; i < l; i++) {
                    formatCodes[i * 2 + 1] = (byte)columns[i].fetchDirection;
                }
            }
            mw.writeInt16(l);
            mw.write(formatCodes, 0, formatCodes.length);
        } else {
            mw.writeEmptyList();
        }
    }

    private void writeExecuteFooter(MessageWriter mw) throws SQLException {
        mw.nextMessage('E');
        mw.writeEmptyCString();
        mw.writeInt32(maxRows);
    }

    @Override
    public int nextResult() throws SQLException
    {
        if (this.resultState == STATE_DONE) {
            return STATE_DONE;
        }
        if (this.copyMode) {
            resultState = STATE_DONE;
            return 3;
        }
        // Prepared statements count on the execute message
        // being sent to get updateCounts.
        if (updateCounts == null) {
            ParamBinder params = null;
            if (parameterLists != null) {
                params = (ParamBinder) parameterLists.get(0);
            }
            processResponses(params);

            if (resultState == STATE_DONE) {
                return STATE_DONE;
            }

            // If a portal was opened processResponses will return early
            // and leave us in STATE_MORE.
            while (this.hasReturning && resultState == STATE_MORE) {
                processResponses(params);
            }
        } else {
            return 3;
        }

        int state = resultState;
        if (this.stream.peekMessageType() == 'Z') {
            this.stream.readMessageHeader();
            this.stream.readReadyForQuery();
            this.resultState = STATE_DONE;
        }

        return state;
    }

    @Override
    public FieldDescriptor describeColumns(FieldDescriptor params)
            throws SQLException
    {
        if (this.isPrepareEnabled() && parametersBound && !prepareDone) {
            prepareDone = true;
            if (this.isServerPrepareActive()) {
                // Describe the statement. This is needed when
                // getMetadata is called before execute
                MessageWriter mw = this.stream.createMessage('P', true);
                mw.writeEmptyCString();
                mw.writeCString(getSqlText());
                mw.writeEmptyList();
                mw.nextMessage('D');
                mw.writeByte((byte)'S');
                mw.writeEmptyCString();
                mw.nextMessage('S');
                stream.beginStream();
                processResponses(this.lastParameterList);
            } else {
                sendQuery(this.lastParameterList);
            }
        }
        if (returnKeys != 0) {
            return params;
        } else if (columns != null) {
            // When extended column metadata is enabled, look up the
            // table information for the columns.
            if (connection.extendedColumnMetaData &&
                (columns.length > 0)) {
                loadColumnMetadata(query);
            }
            FieldDescriptor returnDesc = new FieldDescriptor();
            for (int i = 0; i < columns.length; i++) {
                returnDesc.addColumn(columns[i]);
            }
            return returnDesc;
        } else {
            // If no columns returned, no metadata was sent back by backend.
            return null;
        }
    }


    public void loadColumnMetadata(ParsedQuery query) throws SQLException {
        // First, save state variables in case we are getting columns as
        // a side-effect of executing a statement.
        ProtocolReader stream2 = new ProtocolReader(this.protocolConnection,
                                        this.warnings);
        int tableOid = 0;
        int tableCount = 0;
        int attribCount = 0;
        int realColsCount = 0;
        int i;
        StringBuilder queryBuf = new StringBuilder(4096);
        long toid = this.connection.majorVersion;

        boolean usePipeline = this.protocolConnection.usePipelining;
        // this is for the thing we're about to request.
        this.disablePipelining();
        try {

        queryBuf.append("select c.oid,a.attnum,n.nspname,c.relname,a.attname,t.typname,a.attnotnull," +
                    (connection.hasPgGetExpr() ? "pg_catalog.pg_get_expr(d.adbin, d.adrelid)" : "d.adsrc") +
                    ",r.contype from ((((pg_catalog.pg_class c inner join pg_catalog.pg_namespace n" +
                    " on n.oid=c.relnamespace and (");
        for (i = 0; i < columns.length; i++) {
            if (tableOid != columns[i].protocolVersion && columns[i].protocolVersion > 0) {
                tableOid = columns[i].protocolVersion;
                if (tableCount > 0)
                    queryBuf.append(" or ");
                tableCount++;
                queryBuf.append("c.oid=").append(columns[i].protocolVersion);
            }
        }
        if (tableCount > 0) {
            queryBuf.append(")) inner join pg_catalog.pg_attribute a on ")
                .append("(not a.attisdropped) and ");
            String parseQuery = query.getRawSql().toLowerCase();
            int idxfrom = parseQuery.indexOf("from");
            int idxStar = parseQuery.indexOf('*');
            boolean hasStar = idxStar > 0 && idxfrom > idxStar;

            if (hasStar) {
                queryBuf.append("a.attnum>0");
            } else {
                queryBuf.append('(');
                int orCount = 0;
                for (i = 0; i < columns.length; i++) {
                    if (columns[i].flags == 0) {
                        attribCount++;
                    }
                    if (orCount > 0) {
                        queryBuf.append(" or ");
                    }
                    orCount++;
                    queryBuf.append("a.attnum=").append(Short.toString(columns[i].flags));
                }
                queryBuf.append(')');
            }
            queryBuf.append(" and a.attrelid=c.oid)")
                .append(" inner join pg_catalog.pg_type t on t.oid=a.atttypid)")
                .append(" left outer join pg_attrdef d on a.atthasdef and ")
                .append("d.adrelid=a.attrelid and d.adnum=a.attnum)")
                .append(" left outer join pg_constraint r on r.conrelid=a.attrelid and r.conkey=array[a.attnum]");

            stream2.newMessage('Q').writeCString(queryBuf.toString());

            this.rowsDescribed = false;
            stream2.beginStream();

            if ('T' == stream2.readMessageType()) {
                this.columns = stream2.readColumnMetadata(this.connection.defaultMultiRowInsert,
                            this.columns, attribCount);
            } else {
                // No metadata, since no tables are associated with this query
                stream2.discardUntilReady();
            }

        }
        } finally {
            this.protocolConnection.usePipelining = usePipeline;
        }
    }


    @Override
    public int getUpdateCount() throws SQLException
    {
        return insertCount;
    }

    @Override
    public void close() throws SQLException
    {
        if (this.resultState != STATE_START &&
            this.resultState != STATE_DONE) {
            this.stream.discardUntilReady();
        }
        // Deallocate this prepared statement, if it was ever created.
        if (this.namedStatement &&
            (!isPrepareEnabled() || serverPrepared)) {
            if (query.hasSubqueries()) {
                for (String statementName : statementNames) {
                    connection.executeSimpleQuery(buildDeallocate(statementName));
                }
            } else {
                connection.executeSimpleQuery(buildDeallocate(statementName));
            }
        }

        releaseColumns();
    }

    protected String buildDeallocate(String statement)
    {
        return "DEALLOCATE "
            + "\""
            + statement
            + "\"";
    }

    public void releaseColumns() {
        if (columns == null) { return; }
        int size = this.columns.length;
        try {
            for (int i = 0; i < size; i++) {
                if (columns[i] != null) {
                    int type = columns[i].resultSet.getType();
                    if (type == 166 || type == 172) {
                        ((ResourceValue)columns[i].resultSet).release();
                    }
                }
            }
        } catch (SQLException e) {
            // If an error happened, returning null values won't matter anyway
        }
        columns = null;
    }

    @Override
    public void cancel() throws SQLException
    {
        ProtocolConnection pc = new ProtocolConnection(this.connection);
        ProtocolReader st = new ProtocolReader(pc, warnings);
        MessageWriter mw = st.newMessage('\0');
        mw.writeInt32(80877102);
        mw.writeInt32(this.connection.backendProcessId);
        mw.writeInt32(this.connection.backendSecretKey);
        st.beginStream();
        this.stream.cancelRequested = true;
        pc.close();
    }

    @Override
    public void discardResults() throws SQLException
    {
        this.stream.discardUntilReady();
    }

    @Override
    public FieldDescriptor getGeneratedKeysDescription() throws SQLException
    {
        return this.lastParameters;
    }

    @Override
    public ExecuteHandle getGeneratedKeys() throws SQLException
    {
        return new ArrayResultSet(lastValues);
    }

    @Override
    public boolean useNativeBatch()
    {
        return !useMultiRowInsert();
    }

    @Override
    public boolean useMultiRowInsert() {

        if (query.getType() != 4) {
            // not an insert.
            return false;
        }
        if (batchParameters.getBatchCount() <= 1) {
            return false;
        }

        String desiredMechanism = baseConnection.properties.getProperty("BatchMechanism");

        if (query.isRewriteBlocked()) {
            if (desiredMechanism != null
                && (desiredMechanism.equalsIgnoreCase("MultiRowInsert") ||
                    desiredMechanism.equalsIgnoreCase("Copy"))) {
                this.warnings.addWarning(7032);
            }
            return false;
        }

        if ((desiredMechanism != null) && (desiredMechanism.length() != 0)) {
            if (desiredMechanism.equalsIgnoreCase("MultiRowInsert")) {
                return true;
            } else {
                return false;
            }
        }

        return connection.defaultMultiRowInsert;
    }

    @Override
    public int getMaxBatchSize()
    {
        return Short.MAX_VALUE;
    }

    @Override
    public boolean supportsBatch()
    {
        return true;
    }

    @Override
    public void executeBatch() throws SQLException {

        if (query.hasSubqueries()) {
            // this would require multiple bind and execute messages as well as
            // different formatCodes for this one statement
            throw baseConnection.exceptions.create(7031, new String[] {
                "with executeBatch() operation"});
        }

        resultState = STATE_START;

        if (connection.extendedProtocol && query.hasSubqueries()) {
            sendQuery(this.lastParameterList);
        }

        if (this.parameterLists != null) {

            // server prepared?
            if (isPrepareEnabled()) {
                this.preparedNow = false;
                this.useSimpleTypes = false;
                this.lastParameterList = (ParamBinder) parameterLists.get(0);
                if (!serverPrepared) {
                    sendQuery(this.lastParameterList);
                    serverPrepared = true;
                    syncParamStates();
                    resultState = STATE_START;
                }
            } else if (!namedStatement) {
                sendQuery((ParamBinder) parameterLists.get(0));
            }

            String mechanism = connection.connectionProperties.getProperty("BatchMechanism");
            boolean Server82 = false;
            boolean Server91 = false;
            boolean yellowbrick = false;
            if (connection.extendedProtocol && (connection.majorVersion > 8 ||
                (connection.majorVersion == 8 && connection.minorVersion >= 2))) {
                Server82 = true;
                if (connection.majorVersion > 9 ||
                   (connection.majorVersion == 9 && connection.minorVersion > 0)) {
                    Server91 = true;
                } else {
                    Server91 = false;
                }
            }
            if (connection.isYellowbrick) {
                yellowbrick = true;
            }

            if (("Copy").equalsIgnoreCase(mechanism) &&
                (query.getType() == 4) &&
                parameterLists.size() > 1 &&
                query.getParameterCount() > 0 &&
                !hasOidParam((ParamBinder) parameterLists.get(0),
                    query.getParameterCount()) &&
                ((Server82||yellowbrick)) && !query.isRewriteBlocked()) {

                // Array of update counts from multiple COPY statements
                this.updateCounts = new BatchCopy(connection).executeCopyIn(
                    this.stream, query, parameterLists, (Server91||yellowbrick));
                return;
            } else {
                executeBatchStatements();

                if (isPrepareEnabled() && !batchExecuted) {
                    batchExecuted = true;
                }
            }
        } else {
            sendMultiQuery();
        }
    }

    protected boolean isRetryable() throws SQLException
    {
        return false;
    }

    private void syncParamStates() {
        batchParameters.currentParams.paramState = lastParameterList.paramState;
        for (int i = 0; i < parameterLists.size(); i++) {
                ((ParamBinder)parameterLists.elementAt(i)).paramState
                        = lastParameterList.paramState;
        }
    }

    boolean hasOidParam(ParamBinder param, int numParams) {
        ParamSlot[] paramSlots = param.inputSlots;
        for (int i = 0; i < numParams; i++) {
            ParamSlot info = paramSlots[i];
            if (!info.isNull()) {
                int type = info.getType();
                if ((type >= 14) && (type != 18)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void executeBatchStatements() throws SQLException {
        batchFailed = false;

        if (query.getType() == 1) {
            throw new BatchCountException(connection.exceptions
                        .getMessage(6053), new int[0]);
        }

        int operations = parameterLists.size();
        int currentOp = 0, sendCount = 0;
        SQLException receivedError = null;
        MessageWriter writer = stream.newMessage('B');
        BatchThread receiveThread = null;
        int[] currentCounts = null;
        int receiveOffset = 0;
        boolean autoBatch = protocolConnection.isAutoBatchSize();

        // If autoBatchSize is true use a threaded approach
        if (autoBatch) {
            receiveThread = new BatchThread(operations);
            receiveThread.start();
        } else {
            currentCounts = new int[operations];
        }

        boolean first = true;

        for (int i = 0; i < operations; i++) {

            writer.writeEmptyCString();
            writer.writeCString(statementName);

            // Here we try to encode the parameters, so we can
            // catch errors; we don't try to send anything yet
            try {
                writeBindParams(writer, (ParamBinder) parameterLists.get(i));
            } catch(SQLException sqle) {
                // stash the error, the query isn't valid
                batchFailed = true;
                receivedError = sqle;
                writer.discard();
                break;
            }

            // No result column formats are requested
            writer.writeEmptyList();

            writer.nextMessage('E');
            writer.writeEmptyCString();
            writer.writeInt32(0);
            currentOp++;

            // Are we auto batching? If so, check the receiving
            // thread for errors
            if (autoBatch) {
                checkBatchThread(receiveThread);
            }

            // Reached maxRowsPerBatch
            if (currentOp == protocolConnection.maxRowsPerBatch) {

                // if on the last parameter there is no reason to send
                if (i == operations - 1) {
                    break;
                }

                if (!autoBatch) {
                    // Not autoBatching, sync every time we flush
                    writer.nextMessage('S');
                }
                stream.flushBatch(first);
                sendCount = i + 1;

                if (!autoBatch) {
                    int[] updateCount = receiveBatchResults(currentOp,
                                        currentCounts,
                                        receiveOffset, true);
                    for (int element : updateCount) {
                        currentCounts[receiveOffset++] = element;
                    }
                }

                first = false;
                currentOp = 0;
                stream.resetBatch();

                // If we still have another param, restart the writer,
                // anticipating the next one
                if (i != operations - 1) {
                    writer.restart();
                }

            } else {
                // Haven't reached max count, add another message
                if (i != operations - 1) {
                    writer.nextMessage('B');
                }
            }
        }

        // If we're autobatching check errors again
        if (autoBatch) {
            checkBatchThread(receiveThread);
        }

        writer.nextMessage('S');
        stream.flushBatch(first);

        if (batchFailed && pipelineSync) {
            writer.nextMessage('S');
            stream.flushBatch(first);
        }

        // Check back in on what's going on
        if (autoBatch) {
            try {
                    receiveThread.join();
            } catch (InterruptedException interException) {
                    // Preserve the interrupted status
                    Thread.currentThread().interrupt();
                    throw new SQLException(
                                    "Threading was interrupted while waiting "
                                                    + "on a join",
                                    "HY000",
                                    6052);
            }
            checkBatchThread(receiveThread);
            updateCounts = receiveThread.getResults();
        } else {
            int[] updateCount = receiveBatchResults(currentOp, currentCounts,
                                                receiveOffset, true);
            for (int element : updateCount) {
                currentCounts[receiveOffset++] = element;
            }
            updateCounts = currentCounts;
        }

        pipelineSync = false;
        batchFailed = false;

        if (receivedError != null) {
            int updateCountLength = sendCount + currentOp;
            String sqlStateDescription = "";

            if (connection.connection.getAutoCommit() == false) {

                // If transactionErrorBehavior is set to savepoint, then the
                // intermediate savepoint needs to be rolled back. This way
                // the transaction can be continued. If we are in rollback
                // mode, then the transaction needs to be rolled back.
                switch (protocolConnection.transactionErrorBehavior) {
                    case 2:
                        connection.rollbackToSavepoint();

                        sqlStateDescription = " The transaction was rolled back "
                                            + "to the savepoint created before "
                                            + "the exception.";
                        break;

                    case 1:
                        connection.rollbackTransaction();
                        sendCount = 0;
                        sqlStateDescription = " The entire batch operation was "
                                            + "rolled back.";

                        break;

                    default: break;
                }
            }

            throwBatchException(receivedError, updateCounts, updateCountLength,
                                sendCount, sqlStateDescription);
        }
    }

    private void throwBatchException(
            SQLException receivedError, int[] updateCounts, int tempCounts, int sendCount, String sqlStateDescription)
            throws BatchUpdateException {

        int[] resultSet = new int[tempCounts];
        System.arraycopy(updateCounts, 0, resultSet, 0, sendCount);
        for (int i = sendCount; i < resultSet.length; i++) {
            resultSet[i] = -3;
        }

        throw new BatchUpdateException(
                receivedError.getMessage() + sqlStateDescription,
                receivedError.getSQLState(),
                receivedError.getErrorCode(),
                resultSet);
    }

    private void sendMultiQuery() throws SQLException {
        int count = query.getBatchSize();
        String sql;
        StringBuilder queryBuf = new StringBuilder();
        for(int i = 0; i < count; i++) {
            query.nextBatchEntry();
            sql = query.getRawSql();
            // Check for batches of selects or updates
            if (query.getType() == 1) {
                throw new BatchCountException(connection.exceptions
                                .getMessage(6053), new int[0]);
            }
            queryBuf.append(StringUtil.asCharSequence(sql),
                        StringUtil.findStatementStart(sql),
                        sql.length());
            if(i != count - 1) {
                queryBuf.append(';');
            }
        }
        stream.newMessage('Q').writeCString(queryBuf.toString());
        stream.beginStream();
        this.updateCounts = receiveBatchResults(count, null, 0, false);
    }

    public int[] receiveBatchResults(int batchSize,
                                     int[] currentCounts,
                                     int startOffset,
                                     boolean wantReturning) throws SQLException {

        int[] receiveUpdateCount = new int[batchSize];
        int receiveOffset = 0;
        boolean lastMessage = false;
        SQLException batchError = null;
        int currentMessage;

        awaitPipelineStart();

        while (!lastMessage) {
            currentMessage = stream.readMessageHeader();
            switch (currentMessage) {

                case 'C':   // "Command Status"
                    receiveOffset = receiveUpdateCount(batchSize,
                                                       receiveUpdateCount,
                                                       receiveOffset);
                    break;

                case 'E':
                    lastMessage = true;
                    batchError = stream.readError();
                    break;
                default:
                    lastMessage = handleCommonMessage(currentMessage);
            }

            // If there was an error, handle it accordingly.
            if (batchError != null) {
                String sqlStateDescription = "";
                int totalOffset;
                int[] resultSet = null;

                totalOffset = receiveOffset + startOffset;
                resultSet = new int[totalOffset];

                if ((currentCounts != null && connection.connection.getAutoCommit()) ||
                    (!protocolConnection.isAutoBatchSize() &&
                     protocolConnection.transactionErrorBehavior != 1)) {
                    // Preload the update count array since the intermediate
                    // savepoint or no transaction was used.
                    for (int i = 0; i < startOffset; i++) {
                        resultSet[i] = currentCounts[i];
                    }

                    for(int i = startOffset; i < resultSet.length; i++) {
                        resultSet[i] = -3;
                    }

                    if (protocolConnection.transactionErrorBehavior == 2) {
                        sqlStateDescription = " The transaction was rolled back " +
                                              "to the savepoint created before " +
                                              "the exception.";
                    }
                } else {
                    Arrays.fill(resultSet, -3);
                    sqlStateDescription = " The entire batch operation " +
                                          "was rolled back.";
                }

                throw new BatchUpdateException(
                            batchError.getMessage() + sqlStateDescription,
                            batchError.getSQLState(),
                            batchError.getErrorCode(),
                            resultSet);
            }
        }

        return receiveUpdateCount;
    }

    protected boolean handleCommonMessage(int currentMessage)
                throws SQLException {
        boolean lastMessage = false;
        switch(currentMessage) {

            case 'N':
                stream.readNotice();
                break;
            case 'S':
                stream.skipMessageBody();
                break;
            case 'Z':
                lastMessage = true;
                stream.readReadyForQuery();
                break;
            default:
                // ParseComplete, BindComplete and the rows a RETURNING clause sends back are
                // skipped whole, or the next header would be read from inside a row.
                stream.skipMessageBody();
        }

        return lastMessage;
    }

    protected int receiveUpdateCount(int batchSize,
                                     int[] currentCounts,
                                     int startOffset) throws SQLException {

        if (startOffset < batchSize) {
            currentCounts[startOffset++] = stream.readUpdateCount();
        } else {
            stream.skipMessageBody();
        }

        return startOffset;
    }


    protected void awaitPipelineStart() throws SQLException {
        if (protocolConnection.usePipelining) {
            this.pipelineSync = true;
            boolean pipelineStarted = false;
            int pipelineMessage;

            while (!pipelineStarted && !batchFailed) {
                pipelineMessage = stream.readMessageType();
                if (pipelineMessage == 'C') {
                    // It was completed, so read the update count
                    stream.readUpdateCount();
                    pipelineStarted = true;
                } else {
                    stream.skipMessageBody();
                }
            }
        }
    }

    public void checkBatchThread(BatchThread receiveThread)
                throws SQLException {
        SQLException batchError = null;

        batchError = receiveThread.getError();
        if (batchError != null) {
            throw batchError;
        }
    }

    @Override
    public int[] getUpdateCounts() throws SQLException
    {
        return updateCounts;
    }

    @Override
    public ExecuteHandle createResultSet(int returnFlag) throws SQLException
    {
        ResultCursor rs;
        if (returnFlag == 1) {
            rs = new DatabaseMetaDataCursor();

        } else {
            rs = new ResultCursor();
        }
        rs.attach(this);
        return rs;
    }

    @Override
    public ExecuteHandle createDefaultResultSet() throws SQLException
    {
        ResultCursor rs = new ResultCursor();
        rs.attach(this);
        return rs;
    }

    @Override
    public int getReturnKeysMode()
    {
        if (this.returnKeys == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /** The query's text as it is sent, with ? for the parameters: {? = call} without its return marker. */
    @Override
    public String getNativeSql()
    {
        if (hasReturnValue) {
            query.setParameter(0, "");
        }
        return query.getRawSql();
    }

    int findMatchingRow(ResultSet rs, int totalColumns)
    throws SQLException {
        int count = 0;
        int currentRow = 1;
        int curRow = 0;
        int prevTableOid = -1;
        int tableOid = 0;
        int precolNum = 0;
        int colRefsFound = 0;
        int foundIndex = -1;

        while (rs.next()) {
            count ++;
        }
        if (count == 0) {
            return -1;
        } else {
            rs.beforeFirst();
        }

        boolean hasResults = true;
        while (hasResults) {

            hasResults = rs.next();
            if (hasResults) {
                curRow++;
                precolNum = rs.getInt(7);
                tableOid = rs.getInt(6);
            }
            if (precolNum > prevTableOid && hasResults) {
                if (tableOid == 1790) {
                    // a refcursor entry only counts as the first column
                    if (precolNum == 0) {
                        colRefsFound++;
                    }
                } else {
                    colRefsFound++;
                }
            } else {
                // The column numbering restarted (or we're at the end),
                // so the previous group is complete.
                if (colRefsFound >= totalColumns) {
                    if (foundIndex != -1) {
                        String[] args = new String[] {cursorName};
                        throw this.connection.exceptions.create(7002, args);
                    }
                    foundIndex = currentRow;
                }

                colRefsFound = 1;
                currentRow = curRow;
            }
            prevTableOid = precolNum;
        }
        return foundIndex;
    }

    @Override
    public void describeParameters(ParamBinder params)
                throws SQLException {

        // Check for prepare
        if (isPrepareEnabled() && !namedStatement &&
            cursorName == null) {

            if (isServerPrepareActive()) {
                // Describe the statement. This is needed when
                // getMetadata is called before execute
                MessageWriter mw = this.stream.createMessage('P', true);
                mw.writeEmptyCString();
                mw.writeCString(getSqlText());
                writeParamTypes(mw);
                mw.nextMessage('D');
                mw.writeByte((byte)'S');
                mw.writeEmptyCString();
                mw.nextMessage('S');
                stream.beginStream();
                processResponses(params);
            } else {
                sendQuery(params);
            }
        }
        if (namedStatement) {
            return;
        } else if (cursorName == null) {
            return;
        }

        ResultSet result = null;
        try {
            String sql = SqlBuilder.buildCursorLookup(this.connection, null,
                                                cursorName,
                                                null,
                                                true);
            java.sql.PreparedStatement lookup = connection.connection.prepareStatement(sql,
                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                        ResultSet.CONCUR_READ_ONLY);
            lookup.setString(1, cursorName);
            lookup.closeOnCompletion();
            result = lookup.executeQuery();
            int totalColumns = columnNeeded.length;
            int found = findMatchingRow(result, totalColumns);
            if (found < 0) {
                // Couldn't find a match, we are going to rely on the server
                // to throw an error
                return;
            }
            // position cursor on row
            boolean hasRows = result.absolute(found);
            int current = 0;

            // Right now current is the pos in the params, but
            // columnNeeded is the actual column, skipping refcursor entries.
            for(int i = 0; i < columnNeeded.length; i++) {
                int oid = result.getInt(6);

                if (i != 0) {
                    while (hasRows && oid == 1790) {
                        hasRows = result.next();
                        if (!hasRows) {
                            break;
                        }
                        oid = result.getInt(6);
                    }
                }
                if (!columnNeeded[i]) {
                    if (!hasRows) {
                        return;
                    }
                    // Create the field information
                    ColumnInfo info = connection.buildTypeInfo( oid,
                            -1, -1, 2, -1);
                    FieldDescriptor2 field = new FieldDescriptor2();
                    field.typeOid = oid;
                    field.sqlType = info.sqlType;
                    field.precision = info.precision;
                    field.scale = info.scale;
                    field.typeName = info.typeName;
                    field.autoIncrement = false;
                    field.typeInfo = info.typeInfo;
                    field.nullability = 1;
                    field.mode = mapTypeKind(result.getInt(5));
                    field.valueType = ColumnValue.forSqlType(field.sqlType);

                    // Set it in the params
                    params.setDescriptor(current, field);
                    current++;
                }
                hasRows = result.next();
            }
        } finally {

            if (result != null) {
                result.close();
            }
        }
    }

    private int mapTypeKind(int kind) {
        switch (kind) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            default:
                return 0;
        }
    }


    @Override
    public void setQuery(ParsedQuery query) throws SQLException
    {
        this.typesPending = false;
        super.setQuery(query);
        releaseColumns();
    }

    @Override
    public void onConnectionChanged(AbstractPgConnection connection)
    {
    }

    @Override
    public void reattachResultSet(ExecuteHandle rs) throws SQLException
    {
        ((ResultCursor)rs).attach(this);
    }


    /**
     * Reads backend messages until the statement is complete, a row
     * description or bind completion suspends reading, or an update
     * count is available.
     *
     * @throws SQLException when the backend reports an error
     */
    public void processResponses(ParamBinder params)
        throws SQLException
    {
        boolean frontEndSuspended = false;
        // Only the first time (not when reading on after a row description) have no columns
        if (isPrepareEnabled() && parametersBound && preparedNow && resultState == STATE_START) {
            columns = null;
        }

        ProtocolReader st = stream;
        int describedParams = 0;
        int currentmessage  = stream.readMessageHeader();


        while (true) {
            switch (currentmessage) {

            case 'T': // Row Descriptions

                if (canReusePrepared(frontEndSuspended)) {
                    columns = st.readRowDescription(this.connection,
                        (query.getType() != 3));
                    keepColumns(columns);
                    onPrepareFinished();
                } else if (st.cancelRequested) {
                    columns = st.readRowDescription(this.connection,
                        (query.getType() != 3));
                    stream.discardUntilReady();
                    throw this.connection.exceptions.createWithState(6078, "HY008");
                } else {
                    columns = st.readRowDescription(this.connection, false);
                    keepColumns(columns);
                    // Suspend after a row description
                    this.resultState = STATE_MORE;
                    return;
                }
                break;

            case 'D': // DataRow
                if (this.hasReturning ||
                    (this.typesPending &&
                    this.parameterLists != null &&
                    !this.rowsDescribed)) {
                    st.readDataRow(this.columns);
                    if (parameterLists != null) {
                        // Copy output values of procedure calls into
                        // their parameters
                        ParamBinder paramInfo = (ParamBinder) this.parameterLists.get(0);
                        int paramCount = paramInfo.count();
                        int returnValueOffset = 0;
                        ParamSlot inFo;
                        for (int i = 0; i < paramCount; i++) {
                            inFo = paramInfo.outputSlots[i];
                            if (inFo != null) {
                                inFo.setValue(columns[returnValueOffset++].resultSet);
                            }
                        }
                    }
                    if (hasReturning) {
                        this.lastParameters = new FieldDescriptor();
                        this.lastValues = new ColumnValue[1][this.columns.length];

                        for(int i = 0; i < this.columns.length; i++) {
                            this.lastParameters.addColumn(columns[i]);
                            this.lastValues[0][i] = columns[i].resultSet;
                        }
                    }
                    this.rowsDescribed = true;
                } else {
                    st.skipMessageBody();
                }
                break;

            case 'C': // Command Status
                this.insertCount = st.readUpdateCount();
                int peek = st.peekMessageType();
                if (this.insertCount != -1 && peek != 'N' &&
                    (!query.hasSubqueries() || peek != 'E')) {
                    resultState = 3;
                    return;
                }
                break;

            case 'S': // Parameter status
                if (2 == st.matchParameterName(PostgresConnectionImpl.PARAMETER_NAME_BYTES)) {
                    String value = st.readParameterValue();
                    if (value.equals("on")) {
                        this.connection.standardConformingStrings = true;
                    } else if (value.equals("off")) {
                        this.connection.standardConformingStrings = false;
                    }
                    break;
                }
                st.skipParameterStatus();
                break;

            case 'E': // ERROR
                disablePipelining();
                this.resultState = STATE_DONE;
                throw this.stream.readError();

            case 'N': // Notices
                st.readNotice();
                break;

            case '1': // Parse complete
                if (parametersBound) {
                    frontEndSuspended = true;
                    namedStatement = true;
                }
                break;

            case '2': // Bind complete
                if (query.hasSubqueries()) {
                    // Rows follow if this statement was described with columns; after a Parse
                    // the Describe that follows the Bind tells.
                    columns = preparedNow ? null : describedColumns(boundStatements++);
                }
                if (!(protocolConnection.usePipelining) &&
                    (columns != null) &&
                    !typesPending) {

                    if (this.stream.peekMessageType() == 'E') {
                        this.stream.skipMessage();
                        break;
                    }
                    this.resultState = STATE_MORE;
                    return;
                }
                break;

            case 't': // INOUT and OUT parameter values for procedures
                if (query.hasSubqueries() && params != null) {
                    // One description per statement: its parameters follow the earlier ones'.
                    ParamBinder one = new ParamBinder(params.count(), null, null);
                    st.readParameterValues(this.connection, one, false);
                    for (int i = 0; i < one.count() && one.descriptors[i] != null; i++) {
                        params.setDescriptor(describedParams++, one.descriptors[i]);
                    }
                    break;
                }
                st.readParameterValues(this.connection, params, this.hasReturnValue);
                break;

            case 'n': // No data: the statement described returns no rows
                keepColumns(null);
                break;

            case 'Z': // Ready for query

                st.readReadyForQuery();
                resultState = STATE_DONE;
                return;

            default:
                break;
            }
            currentmessage  = st.readMessageHeader();
        }
    }

    protected void onPrepareFinished() {}

    private void keepColumns(StatementState[] described) {
        if (query.hasSubqueries()) {
            statementColumns.add(described);
        }
    }

    private StatementState[] describedColumns(int statement) {
        return statement < statementColumns.size() ? statementColumns.get(statement) : null;
    }

    private boolean canReusePrepared(boolean frontEndSuspended) {
        boolean canReuse;
        if (!isPrepareEnabled()) {
            canReuse = frontEndSuspended;
        } else {
            canReuse = (frontEndSuspended &&
                       (typesPending || !preparedNow));
        }
        return canReuse;
    }

    private void disablePipelining() {
        if (this.isServerPrepareActive() && protocolConnection.usePipelining &&
            this.parametersBound) {
            this.protocolConnection.usePipelining = false;
        }
    }

    /**
      * Encode parameters in binary format.
      */
    private void writeBindParams(MessageWriter mw,
                                 ParamBinder params)
        throws SQLException
    {
        int paramCount = params == null ? 0 : params.count();
        // Since we added out/return params, we shift around where
        // we find our actual IN holder type.
        int paramOffset = this.hasReturnValue ? 1 : 0;

        if (query.hasSubqueries() ||
            this.encodedParamCount != paramCount - paramOffset) {
            this.encodedParamCount = paramCount - paramOffset;
            this.paramTypes = new byte[this.encodedParamCount * 2];
            int paramIndex = 0;

            for(int i = paramOffset; i < paramCount; i++) {

                FieldDescriptor2 field = params.getFieldDescriptor(i);

                 // Check for pre-existing type
                int type;
                if (field != null) {
                    type = field.typeOid;
                } else if (params.inputSlots[i] == null) {
                    type = 2278;
                } else {
                        type = connection.toOid(
                            params.inputSlots[i].sqlType,
                            this.useSimpleTypes);
                }
                this.paramTypes[(paramIndex * 2 + 1)] =
                        connection.getNumericTypeFlag(type);
                paramIndex++;
            }
        }

        // write formatCodes for params
        mw.writeInt16(this.encodedParamCount);

        if (this.encodedParamCount > 0) {
            mw.write(this.paramTypes, 0, paramTypes.length);
        }

        mw.writeInt16(this.encodedParamCount);

        for(int i = paramOffset; i < paramCount; i++) {
            ParamSlot paramInfo = params.inputSlots[i];
            ColumnValue data = null;

            if (paramInfo != null) {
                data = paramInfo.getValue();
            }
             if (data == null || data.isNull()) {
                mw.writeNull();
            } else {
                int sqlType = data.getType();
                int pgType;
                FieldDescriptor2 field = params.getFieldDescriptor(i);
                if (field != null) {
                    pgType = field.typeOid;
                } else {
                        pgType = connection.toOid(
                            params.inputSlots[i].sqlType,
                            this.useSimpleTypes);
                }
                switch (mapParamOid( pgType, params.inputSlots[i].sqlType )) {

                case 16: // bool
                    if (sqlType == 9 || sqlType == 1 ||
                        sqlType == 3 || sqlType == 4 ||
                        sqlType == 5 || sqlType == 6 ||
                        sqlType == 7 || sqlType == 8) {

                        mw.writeBoolean(data.getBoolean(this.connection.exceptions));
                    } else {
                        mw.writeText(data.getString(-1, this.connection.exceptions));
                    }
                    break;

                case 17: // bytea
                    if (sqlType == 14) {
                        InputStream stream = data.getBinaryStream(-1, connection.connection, this.connection.exceptions, false);
                        long l = -1;
                        if (stream instanceof LengthAwareStream) {
                            l = ((LengthAwareStream) stream).length();
                        }
                        if (l == -1) {
                            mw.writeBytes(data.getBytes(
                                -1, null, this.connection.exceptions));
                        } else {
                            mw.writeStream(stream, l);
                        }
                    } else {
                        mw.writeBytes(data.getBytes(
                            -1, null, this.connection.exceptions));
                    }
                    break;

                case 20: // int8
                    mw.writeInt8(data.getLong(this.connection.exceptions));
                    break;

                case 21: // int2
                    mw.writeInt2(data.getShort(this.connection.exceptions));
                    break;

                case 23: // int4
                    mw.writeInt4(data.getInt(this.connection.exceptions));
                    break;

                case 700: // float4
                    mw.writeFloat4(data.getFloat(this.connection.exceptions));
                    break;

                case 701: // float8
                    mw.writeFloat8(data.getDouble(this.connection.exceptions));
                    break;

                case 1082: // date
                    if (sqlType == 11) {
                        mw.writeDate(data.getDate(
                            -9999, this.connection.exceptions));
                    } else if (sqlType == 13) {
                        mw.writeDateFromTimestamp(data.getObjectValue(
                            -9999, this.connection.exceptions));
                    } else {
                        mw.writeText(data.getString(
                            -1, this.connection.exceptions));
                    }
                    break;

                case 1083: // time
                case 1266: // timetz
                    if (sqlType == 12) {
                        mw.writeTime(data.getTime(
                            -9999, this.connection.exceptions));
                    } else if (sqlType == 13) {
                        mw.writeTimeFromTimestamp(data.getObjectValue(
                            -9999, this.connection.exceptions));
                    } else {
                        mw.writeText(data.getString(
                            -1, this.connection.exceptions));
                    }
                    break;

                case 1114: // timestamp
                case 1184: // timestamptz
                    if (sqlType == 12) {
                        mw.writeTimestampFromTime(data.getTime(
                            -9999, this.connection.exceptions));
                    } else if (sqlType == 11) {
                        mw.writeTimestampFromDate(data.getDate(
                            -9999, this.connection.exceptions));
                    } else if (sqlType == 13) {
                        mw.writeTimestamp(data.getObjectValue(
                            -9999, this.connection.exceptions));
                    } else {
                        mw.writeText(data.getString(
                            -1, this.connection.exceptions));
                    }
                    break;

                case 1560: // bit
                case 1562: // varbit
                    if ((sqlType == 2) || (sqlType == 14) || (sqlType == 19)) {
                        mw.writeBits(data.getBytes(
                                -1, null, this.connection.exceptions));
                    } else if (sqlType == 9) {
                        mw.writeBitFromBoolean(data.getBoolean(this.connection.exceptions));
                    } else {
                        mw.writeText(data.getString(-1, this.connection.exceptions));
                    }
                    break;

                case 1700: // numeric
                    writeLegacyParam(mw, data, sqlType);
                    break;

                default:
                    mw.writeText(
                        data.getString(-1, this.connection.exceptions));
                }
            }
        }
    }

    protected void writeLegacyParam(MessageWriter mw,
                                ColumnValue data, int sqlType)
        throws SQLException {
        if ((sqlType == 9) ||
            (sqlType == 1) ||
            (sqlType == 3) ||
            (sqlType == 4) ||
            (sqlType == 5)) {

            mw.writeNumeric(data.getLong(this.connection.exceptions));
        } else {
            mw.writeText(data.getString(-1, this.connection.exceptions));
        }
    }

    protected int mapParamOid(int oid, int jdbcType) {
        return oid;
    }

    // Returns the statement name that will close
    // the server side prepared statement.
    @Override
    public String getStatementName() {
        return statementName;
    }

    @Override
    public void setStatementName(String name) {
        statementName = name;
    }

    public String getSqlText() {
        return appendReturning(query.getRawSql());
    }

    public String appendReturning(String sqlText) {
        StringBuilder returnSql = new StringBuilder(sqlText);

        if (hasReturning) {
            returnSql.append(" returning ");
            if (returningColumns != null) {
                for (int i = 0; i < returningColumns.length; i++) {
                    if (i > 0) {
                        returnSql.append(", ");
                    }
                    returnSql.append(returningColumns[i]);
                }
            } else {
                returnSql.append("*");
            }
        }

        return returnSql.toString();
    }

    @Override
    public BatchUpdateException createBatchException(SQLException exceptions,
                               int[] updateCounts,
                               int start)
        throws SQLException {
        Arrays.fill(updateCounts, start, updateCounts.length, -3);
        BatchUpdateException bEx = super.buildBatchException(exceptions, updateCounts);
        String sqlStateDescription = "";

        if (connection.connection.getAutoCommit() == false) {
            switch (protocolConnection.transactionErrorBehavior) {
                case 2:
                    sqlStateDescription = " The transaction was rolled back to the savepoint created before the exception.";
                    break;

                case 1:
                    sqlStateDescription = " The entire batch operation was rolled back.";
                    Arrays.fill(updateCounts, -3);
                    break;

                default: break;
            }
        }

        return new BatchUpdateException(bEx.getMessage() + sqlStateDescription,
                                        bEx.getSQLState(),
                                        bEx.getErrorCode(),
                                        updateCounts);
    }


    class BatchThread extends Thread {

        private int[] results;
        private int batchSize;
        private volatile SQLException error;

        public BatchThread(int batchSize) {
            this.batchSize = batchSize;
            this.results = new int[this.batchSize];
        }

        @Override
        public void run() {
            try {
                this.results = receiveBatchResults(this.batchSize, null, 0, true);
            } catch (SQLException se) {
                this.error = se;
            }
        }

        public SQLException getError() {
            return this.error;
        }

        public int[] getResults() {
            return results;
        }
    }
}
