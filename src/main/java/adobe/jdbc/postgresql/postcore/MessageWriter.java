/*
 * Declares a sink for outgoing protocol message content: raw bytes, a message type byte, text in
 * plain or C-string form, and character streams, where every write may fail with SQLException.
 */
package adobe.jdbc.postgresql.postcore;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

public interface MessageWriter {
  public void writeByte(byte c) throws SQLException;

  public void writeBytes(byte b[], int off, int len) throws SQLException;

  public void writeType(byte c) throws SQLException;

  public void writeArray(byte b[]) throws SQLException;

  public void writeString(String str) throws SQLException;

  public void writeCString(String str) throws SQLException;

  public void writeReader(Reader r) throws SQLException, IOException;
}
