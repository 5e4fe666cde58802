/*
 * Replays bytes held in memory through the InputBuffer read methods: writeFromStream appends a
 * stream to a chunked store, and readSource returns it in order from an offset that skipSource
 * advances without reading; reset rewinds everything.
 */
package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.ChunkedByteBuffer;

import java.io.InputStream;
import java.sql.SQLException;

public class LargeObjectBuffer extends InputBuffer {
  private ChunkedByteBuffer largeObjects;
  /**
   * Read position in the chunked store, distinct from readSource's parameter of the same name.
   */
  private long offset;

  public LargeObjectBuffer(ProtocolConnection connection) {
    super(connection);
    this.largeObjects = new ChunkedByteBuffer(64, pgStream.bufferSizeKb);
  }

  public void reset() throws SQLException {
    try { largeObjects.clear(true); offset = 0; }
    catch (Exception e) { throw pgStream.exceptions.wrap(e); }
    // Also discards bytes already copied into the inherited buffer, so reads restart at the
    // store's beginning.
    position = limit = 0;
  }

  public void writeFromStream(InputStream stream) throws SQLException {
    try { long oldSize = largeObjects.size(); largeObjects.append(oldSize, stream); }
    catch (Exception e) { throw pgStream.exceptions.wrap(e); }
  }

  @Override
  int readSource(byte[] buf, int offset, int size) throws SQLException {
    int ret = -1;
    try {
      ret = largeObjects.readAt(this.offset, buf, offset, size);
      this.offset += ret;
      return ret;
    } catch (PgDriverException ex) {
      throw pgStream.exceptions.wrap(ex);
    }
  }

  @Override
  void skipSource(int distance) throws SQLException {
    this.offset += distance;
  }
}
