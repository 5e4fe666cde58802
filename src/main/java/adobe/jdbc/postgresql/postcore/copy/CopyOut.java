/*
 * Runs a client-side COPY ... TO that writes to a local file: it sends the rewritten COPY as a
 * simple query, waits for copy-out mode, then repeatedly lets processResponses read one message
 * step. Each CopyData record arrives through onData and is appended to the file until CopyDone is
 * seen, and the file is closed in every case.
 */
package adobe.jdbc.postgresql.postcore.copy;

import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class CopyOut extends CopyOperation {

	/**
	 * Holds the last record passed to onData; it becomes null once CopyDone arrives.
	 */
	private byte[] pendingData; //set by onData()

    public CopyOut(PostgresConnectionImpl connection, CopyParser.CopyCommand command) {
        super(connection, command);
    }

    @Override
    public void transfer(ProtocolReader protocolReader) throws SQLException {
    	protocolReader.sendChar('Q').writeString(command.getSql());
    	protocolReader.beginStream();
        // This call returns on the CopyOutResponse, or throws if the server refused the command.
        processResponses(protocolReader);

        OutputStream localFile = null;

        try {
            localFile = new FileOutputStream(new File(command.getLocalFile()));
            // Each processResponses call stops after at most one CopyData record, so each pass
            // writes one record; the pass that sees CopyDone leaves pendingData null and reads on
            // to ReadyForQuery.
            while (!copyDone) {
                processResponses(protocolReader);
                if (pendingData != null) {
                    localFile.write(pendingData);
                }
            }
        } catch (IOException e) {
            // A local write failure is reported as error 7021, which carries the file path and the
            // I/O message.
            throw connection.exceptions.createException(7021, new String[]{command.getLocalFile(), e.getMessage()});
        } finally {
            try {
                if (localFile != null) {
                	localFile.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
	@Override
	public void onData(byte[] data) throws SQLException {
		this.pendingData = data;
	}
}
