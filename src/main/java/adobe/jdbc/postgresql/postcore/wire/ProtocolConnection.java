package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.base.BaseConnectionProperties;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.SocketFactory2;
import adobe.jdbc.postgresql.util.CharsetConverter;

import java.net.Socket;
import java.sql.SQLException;

/**
 * ProtocolConnection class. Holds the socket to the server together
 * with the buffered input and the message writer used on it.
 */
public class ProtocolConnection
{

    /**
     * The underlying socket.
     */
    public Socket socket;

    /**
     * Exception factory of the owning connection.
     */
    BaseExceptions exceptions;

    /**
     * The protocol stream reader.
     */
    ProtocolReader activeReader;

    /**
     * Size of the buffer used for the protocol, in kilobytes.
     */
    protected int bufferSizeKb = 16;

    /**
     * Divisor used for computing the maximum rows per batch.
     */
    private static final int RECEIVE_BUFFER_DIVISOR = 21;

 	/**
 	 * Default number of rows to process in a single execute during updates, if
 	 * receive buffer size is not available.
 	 */
     public static final int DEFAULT_ROWS_PER_BATCH = 250;

    /**
	 * Interface for writing to the server.
     */
    MessageWriter writer;

    /**
     * Our custom stream I/O input buffer.
     */
    SocketInputBuffer input;

    /**
     * The connection object that owns this connection.
     */
    PostgresConnectionImpl session;

    /**
     * Server information; supplies the server version number.
     */
    CharsetConverter serverInfo;

    /**
     * Is pipelining enabled on this connection.
     */
    public boolean usePipelining;
    
    /**
     * Server Version number in integer format.
     */
    public int serverVersionNumber;
    
    /* Constants to be used for TransactionErrorBehaviour. */
    public static final int TXN_ERROR_NONE = 0;
    /**
     * The values of transactionErrorBehavior set by setTransactionErrorBehavior.
     */
    public static final int TXN_ERROR_ROLLBACK = 1;
    public static final int TXN_ERROR_ROLLBACK_SAVEPOINT = 2;

    /**
     * The same connection property. This property determines what happens
     * to a transaction if any SQL errors occur.
     * 0      : No rollback.
     * 1      : Rollback.
     * 2      : Rollback to savepoint
     */
    public int transactionErrorBehavior;

    /**
     * the maximum number of rows to send in a single batch
     */
    public int maxRowsPerBatch;

    /* if max rows per batch is auto computed */
    private boolean autoBatchSize = true;

     /**
     * Constructor for Connection object.
     */
    public ProtocolConnection(PostgresConnectionImpl connectionObject)
        throws SQLException
    {
        // exceptions is taken from the owning connection, so errors from this class use that
        // connection's exception factory.
        this.session = connectionObject;
        this.exceptions = session.exceptions;

        // Connect to the server.
        BaseConnectionProperties localConnectionProperties = session.connectionProperties;

        String serverName = localConnectionProperties.getPropertyValue("serverName");
        String portName   = localConnectionProperties.getPropertyValue("portNumber");

        // A missing or unparsable port leaves 0, which is passed on to the socket factory
        // unchanged.
        int portNumber = 0;
        try {
            portNumber = Integer.parseInt(portName);
        }
        catch (Exception e) {
            // Do nothing
        }

        // Both socket buffer properties are forced to 0 before the socket is created, replacing
        // any value set earlier.
        try {
            // Initialize the socket.
            localConnectionProperties.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
            localConnectionProperties.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(0));

            this.socket = SocketFactory2.createSocket(
                serverName,
                portNumber,
                localConnectionProperties);
            try {               
                // The automatic batch size is the receive buffer size divided by 21. For example,
                // 65536 / 21 = 3120 rows.
                int receiveBufferSize = socket.getReceiveBufferSize();
                this.maxRowsPerBatch = receiveBufferSize / RECEIVE_BUFFER_DIVISOR;
                String maxRowsParam = localConnectionProperties
                        .getPropertyValue("maxRowsInSingleExecuteBatch");
                // Only a positive integer overrides the computed value and clears autoBatchSize.
                // Zero, a negative number or non-numeric text keeps the computed size.
                if (null != maxRowsParam) {
                    try {
                        int maxRowsParamValue = Integer.parseInt(maxRowsParam);
                        if (maxRowsParamValue > 0) {
                            this.maxRowsPerBatch = maxRowsParamValue;
                            autoBatchSize = false;
                        }
                    } catch (Exception e) {
                        autoBatchSize = true;
                    }
                }
            } catch (Exception e) {
                // If the buffer size cannot be read, 250 rows is used and autoBatchSize stays
                // true.
                this.maxRowsPerBatch = DEFAULT_ROWS_PER_BATCH;
            }
        }
        catch (PgDriverException exception) {
            // Only PgDriverException from socket creation is mapped to SQLSTATE 08001. Other
            // exceptions propagate as thrown.
            throw exceptions.fromDriverExceptionWithState(
                exception,
                "08001");
        }

        // Buffered stream wrappers for use during statement processing.
        this.input = new SocketInputBuffer(this);

        // Buffered message writing interface.
        this.writer = new MessageWriter(this);
    }

    /**
     * Reconnects the socket connection, and the associated streams
     * used during statement processing.
     */
    public void reconnect()
        throws SQLException
    {
        // Connect to the server.

        BaseConnectionProperties localConnectionProperties;

        // maxRowsPerBatch and autoBatchSize keep the values from construction; they are not
        // recomputed here.
        localConnectionProperties = session.connectionProperties;

        String serverName = localConnectionProperties.getPropertyValue("serverName");
        String portName   = localConnectionProperties.getPropertyValue("portNumber");

        int portNumber = 0;
        try {
            portNumber = Integer.parseInt(portName);
        }
        catch (Exception e) {
            // Do nothing
        }

        // Initialize the socket.
        localConnectionProperties.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
        localConnectionProperties.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(0));

        try {
            // The old socket is passed to the factory. The input buffer and message writer below
            // are rebuilt so they use the new socket.
            this.socket = SocketFactory2.reconnectSocket(
                serverName,
                portNumber,
                this.socket,
                false,
                null,
                localConnectionProperties);
        }
        catch (PgDriverException exception) {
            throw exceptions.fromDriverExceptionWithState(
                exception,
                "08001");
        }

        // Buffered stream wrappers for use during statement processing.
        this.input = new SocketInputBuffer(this);

        // Buffered message writing interface.
        this.writer = new MessageWriter(this);
    }

    /**
     * Initializes the flag which sets what happens to a transaction on SQL errors.
     *
     * @param transactionErrorBehaviour The string to be interpreted.
     */
    public void setTransactionErrorBehavior(String transactionErrorBehaviour) {
        // Matching ignores case. Any value other than "none" or "RollbackSavePoint", including an
        // unknown one, selects rollback. The argument must not be null.
        if (transactionErrorBehaviour.equalsIgnoreCase("none")) {
            this.transactionErrorBehavior = TXN_ERROR_NONE;
        } else if (transactionErrorBehaviour.equalsIgnoreCase("RollbackSavePoint")) {
            this.transactionErrorBehavior = TXN_ERROR_ROLLBACK_SAVEPOINT;
        } else {
            // By default transactionErrorBehaviour would be rollback.
            this.transactionErrorBehavior = TXN_ERROR_ROLLBACK;
        }
    }

    /**
     * Retrieves the server info.
     *
     * @return The ServerInfo value
     */
    public CharsetConverter getServerInfo()
    {
        return this.serverInfo;
    }

    /**
     * Sets the serverInfo and takes the server version number from it.
     *
     * @param serverInfo The server information.
     */
    public void setServerInfo(CharsetConverter serverInfo)
    {
        // serverInfo must not be null, because the version number is read from it immediately.
        this.serverInfo = serverInfo;
        this.serverVersionNumber = this.serverInfo.getServerVersionNumber();
    }

    /**
     * A new converter for the connection's charset, for a value that decodes on its own.
     */
    public CharsetConverter createConverter()
    {
        return this.serverInfo.copy();
    }

    /**
     * The Java name of the connection's charset.
     */
    public String getEncoding()
    {
        return this.serverInfo.getEncoding();
    }

    /**
     * Gets the messageBuffer
     *
     * @return The MessageWriter
     */
    protected MessageWriter getMessageBuffer()
    {
        return this.writer;
    }

    /**
     * Closes socket connection.
     */
    public void close()
    {
        try {
            // Failures on close are ignored, including a socket that was never assigned.
            this.socket.close();
        } catch (Exception ignored) {}
    }

    /**
     * return if max rows per batch is auto computed
     * @return true if max rows per batch is auto computed
     */
    public boolean isAutoBatchSize() {
        // True unless a positive maxRowsInSingleExecuteBatch was parsed in the constructor.
        return autoBatchSize;
    }
    
}
