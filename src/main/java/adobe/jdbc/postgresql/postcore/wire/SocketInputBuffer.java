package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public class SocketInputBuffer extends InputBuffer {
  InputStream socketStream;

  public SocketInputBuffer(ProtocolConnection connection) {
    super(connection);
    try { socketStream = pgStream.socket.getInputStream(); } catch (Exception e) {}
  }

  @Override
  int readSource(byte[] buf, int offset, int size) throws SQLException {
    int ret = -1;
    try {
      ret = socketStream.read(buf, offset, size);
    } catch (InterruptedIOException ioe) {
      // Caught before IOException because InterruptedIOException is its subclass. A read that
      // timed out (the network timeout, or the login timeout while logging in) ends the
      // connection: the socket is closed and the error is that of a lost connection.
      pgStream.session.state = 1;
      try { pgStream.socket.close(); } catch (IOException e) {}
      throw pgStream.exceptions.createException(1001, null, null, 0, ioe);
    } catch (IOException ioe) {
      throw pgStream.exceptions.wrap(new PgDriverException(1001));
    } catch (Exception e) {
      String[] args = {e.getMessage()};
      throw pgStream.exceptions.create(6001, args);
    }

    // End of stream is raised as error 1001, so callers such as ensureBytes never get -1 from this
    // source.
    if(ret == -1) throw pgStream.exceptions.wrap(new PgDriverException(1001));
    return ret;
  }

  @Override
  void skipSource(int distance) throws SQLException {
    try {
      socketStream.skip(distance);
    } catch (Exception e) {
      String[] args = {e.getMessage()};
      // Any failure while skipping is reported as error 6001 with the exception message.
      throw pgStream.exceptions.create(6001, args);
    }
  }
}
