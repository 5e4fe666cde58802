/*
 * Runs a client-side COPY ... FROM that reads a local file: it sends the rewritten COPY as a
 * simple query and waits through processResponses for the server to accept copy-in. It then
 * streams the file in BUFFER_SIZE chunks, each as one CopyData message. The finally block always
 * ends the copy with CopyDone or CopyFail and reads the server's closing replies, so the update
 * count and any server error come back through processResponses, and it closes the file.
 */
package adobe.jdbc.postgresql.postcore.copy;

import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class CopyIn extends CopyOperation {

    public CopyIn(PostgresConnectionImpl connection, CopyParser.CopyCommand command) {
    	super(connection, command);
    }

    @Override
    public void transfer(ProtocolReader protocolReader) throws SQLException {

        protocolReader.sendChar('Q').writeString(command.getSql());
        protocolReader.beginStream();
        // This call returns on the CopyInResponse, or throws if the server rejected the command.
        processResponses(protocolReader);
        protocolReader.endStream();

        InputStream localFile = null;
        String failure = null;

        try {
            localFile = new FileInputStream(new File(command.getLocalFile()));
            int bytesRead = 0;
            byte[] byteBuffer = new byte[CopyParser.BUFFER_SIZE];

            // read returns -1 at end of file, so the loop ends after the last chunk; every chunk
            // travels as its own CopyData ('d') message.
            while ((bytesRead = localFile.read(byteBuffer)) > 0) {
                protocolReader.sendChar('d').writeBytes(byteBuffer, 0, bytesRead);
                protocolReader.beginStream();
                protocolReader.endStream();
            }

        } catch (IOException e) {
            // failure is set only when the file was already open; if opening failed, no data was
            // sent and the finally block sends CopyDone, ending the copy with zero rows.
            failure = localFile == null ? null : String.valueOf(e.getMessage());
            throw connection.exceptions.createException(7021, new String[]{command.getLocalFile(), e.getMessage()});
        } finally {
            // CopyDone is sent when the whole file was read, so the server finishes the copy; after
            // a failure reading an opened file CopyFail is sent instead, so the server abandons it.
            // The responses that follow give the update count or the server error. A failure while
            // closing is ignored.
            try {
                try {
                    if (failure == null) {
                        protocolReader.sendChar('c');
                    } else {
                        protocolReader.sendChar('f').writeString(failure);
                    }
                    protocolReader.beginStream();
                    try {
                        processResponses(protocolReader);
                    } catch (SQLException e) {
                        // While a file error is already being thrown, the server's resulting error
                        // is swallowed, so the caller sees error 7021 naming the local file.
                        if (failure == null) {
                            throw e;
                        }
                    }
                } finally {
                    if (localFile != null) {
                    	localFile.close();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

	/**
	 * A copy-in receives no CopyData from the server, so there is nothing to handle.
	 */
	@Override
	public void onData(byte[] data) throws SQLException {
	}
}
