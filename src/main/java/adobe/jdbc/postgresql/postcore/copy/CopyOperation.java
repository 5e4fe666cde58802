/*
 * Holds the connection, parsed command and reply state shared by the copy-in and copy-out
 * operations. Subclasses implement transfer, which drives the message exchange, and call
 * processResponses to read server messages until one that ends the current step. Along the way it
 * records the update count, the copy formats and the CopyDone state, and passes each CopyData
 * payload to the subclass's onData. Any server error is collected during the loop and raised
 * afterwards as error 7023, naming the local file.
 */
package adobe.jdbc.postgresql.postcore.copy;

import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;

import java.sql.SQLException;

public abstract class CopyOperation {

    protected final PostgresConnectionImpl connection;
    /**
     * Filled from a CopyInResponse or CopyOutResponse by readCopyFormats.
     */
    private int format; //CopyIn, CopyOut
    private int[] columnFormats; //CopyIn, CopyOut
    protected int updateCount;
    /**
     * Set once CopyDone arrives; CopyOut loops on it to know when the server has sent every
     * record.
     */
    protected boolean copyDone;

    protected CopyParser.CopyCommand command;

    public CopyOperation(PostgresConnectionImpl connection, CopyParser.CopyCommand command) {
        this.connection = connection;
        this.command = command;
    }

    /**
     * Sends CopyFail with no message body so the server abandons an active copy-in.
     */
    public void cancelCopy(ProtocolReader protocolReader) throws SQLException {
    	protocolReader.sendChar('f');
    	protocolReader.beginStream();
    	protocolReader.endStream();
    }

    public abstract void transfer(ProtocolReader protocolReader) throws SQLException;

    public abstract void onData(byte[] data) throws SQLException;

    protected void processResponses(ProtocolReader protocolReader) throws SQLException {

        SQLException exception = null;
        boolean complete = false;

        final InputBuffer inBuff = protocolReader.getInput();

        // The loop stops after one CopyData record, an error, ReadyForQuery, RowDescription,
        // DataRow or a copy response. CopyDone, BindComplete and CommandComplete let it continue,
        // so "c", "C", "Z" in turn marks the copy done, stores the count and then returns.
        while (!complete) {

            final byte msg_type = protocolReader.receiveMessage();
            final int msg_len = protocolReader.getMessageLength();

            switch (msg_type) {

                case 'E': // error reply
                    exception = protocolReader.readError();
                    complete = true;
                    break;
                case 'd': //CopyData
                    // The payload of msg_len bytes is copied into a fresh array, so the subclass
                    // may keep the reference.
                    final byte[] record = new byte[msg_len];
                    inBuff.readBytes(record, 0, msg_len);
                    onData(record);
                    complete = true;
                    break;
                case 'Z': // Ready for query
                     protocolReader.readReadyIdle();
                     complete = true;
                     break;
                case 'c': // CopyDone
                    protocolReader.skipMessage();
                    copyDone = true;
                    // A null payload tells the subclass the data has ended; CopyOut then holds no
                    // record, so nothing is written again.
                    onData(null);
                    break;
                case '2':
                	protocolReader.skipMessage();
                    break;
                case 'T': // Row Description
                case 'D': // Data Received
                	protocolReader.skipMessage();
                    complete = true;
                    break;
                case 'C': // Command completed
                   updateCount = protocolReader.readCommandStatus();
                    break;
                case 'H': // Copy Out Response
                case 'G': // Copy In Response
                    readCopyFormats(inBuff);
                    complete = true;
                    break;
                default:
                	// Any message type not listed here aborts with error 7022, which names the
                	// type.
                	throw connection.exceptions.createException(7022, new String[]{String.valueOf(msg_type)});
            }
        }

        // The error is raised only after the loop has consumed the replies up to its stop,
        // wrapping the server's message with the local file name.
        if (exception != null)
            throw connection.exceptions.createException(7023, new String[]{command.getLocalFile(), exception.getMessage()});
    }

    /**
     * A copy response carries an overall format byte, a 16-bit column count and one 16-bit format
     * code per column, read here in that order.
     */
    private void readCopyFormats(InputBuffer inBuff) throws SQLException {
        format = inBuff.readByte();

        final short nCols = inBuff.readShort();
        columnFormats = new int[nCols];
        for (int iCol = 0; iCol < nCols; iCol++) {
            columnFormats[iCol] = inBuff.readShort();
        }
    }
    
    public int getUpdateCount() {
    	return updateCount;
    }
}
