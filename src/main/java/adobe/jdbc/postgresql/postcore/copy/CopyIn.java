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

        // The first processResponses returns on the CopyInResponse, and only then is the file
        // streamed.
        protocolReader.sendChar('Q').writeString(command.getSql());
        protocolReader.beginStream();
        processResponses(protocolReader);
        protocolReader.endStream();

        InputStream localFile = null;

        try {
            localFile = new FileInputStream(new File(command.getLocalFile()));
            int bytesRead = 0;
            byte[] byteBuffer = new byte[CopyParser.BUFFER_SIZE];

            // Each chunk of up to BUFFER_SIZE bytes goes out as its own CopyData message. read
            // returns -1 at end of file.
            while ((bytesRead = localFile.read(byteBuffer)) > 0) {
                protocolReader.sendChar('d').writeBytes(byteBuffer, 0, bytesRead);
                protocolReader.beginStream();
                protocolReader.endStream();
            }

        } catch (IOException e) {
            throw connection.exceptions.createException(7021, new String[]{command.getLocalFile(), e.getMessage()});
        } finally {
            // CopyDone is sent even after a read failure, so the server finishes the copy. The
            // responses that follow give the update count or the server error. A failure while
            // closing is ignored.
            try {
                protocolReader.sendChar('c');
                protocolReader.beginStream();
                processResponses(protocolReader);
                
                if (localFile != null) {
                	localFile.close();
                }
            } catch (IOException e) {
            }
        }
    }

	@Override
	public void onData(byte[] data) throws SQLException {
	}
}
