/*
 * Streams the rows of one server-side statement execution by reading backend protocol messages and
 * decoding each data row into the statement's column states. attach must run first: it takes the
 * statement's column array and stream and clears the done flag. next reads messages until a data
 * row arrives or the result ends, and getValue then reads a 1-based column from that row. close
 * drains any unread messages so the shared stream sits at a message boundary, and each end path
 * releases large-object streams held by columns.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BlobBase;
import adobe.jdbc.postgresql.base.ClobBase;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.ExecuteHandle;
import adobe.jdbc.postgresql.base.LargeObjectStream;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class ResultCursor extends ExecuteHandle {

  private static String footprint =
      "$Revision$";

  /**
   * The statement's own column array; readFieldValues overwrites these entries for every row read.
   */
  protected StatementState[] rows;
  ServerPreparedStatement spp = null;
  ProtocolReader stream = null;
  /**
   * Set once the result has ended; after that next returns false without touching the stream and
   * close skips draining.
   */
  private boolean isDone;

  protected ResultCursor() {
    cursorType = 0;
  }

  public void attach(ServerPreparedStatement p) {
    rows = p.columns;
    spp = p;
    isDone = false;
    stream = spp.stream;
  }

  @Override
  public ColumnValue getValue(int i, int x) throws SQLException {
    return rows[i - 1].resultSet;
  }

  @Override
  public boolean next(int size) throws SQLException {
    if(isDone == true) {
      return false;
    }
    while(true) {
      int c = stream.readMessageHeader();
      if(c == 'D') {
        stream.readFieldValues(rows);
        return true;
      } else if(c == 'C') {
        isDone = true;
        stream.readCommandStatus();
        // In batch mode a '2' after the command status means more rows follow, so its type byte is
        // consumed and reading continues.
        if(spp.getOptions().isBatchMode() && stream.peekByte() == '2') {
          c = stream.readMessageType();
          isDone = false; // we have more data
          continue; // read in another message
        }
        // A ready-for-query 'Z' right after the status is consumed here, and the statement is
        // marked done with data available.
        if(stream.peekByte() == 'Z') {
          stream.receiveMessage();
          stream.finishReadyWithError();
          spp.dataAvailable = 1;
          spp.resultState = ServerPreparedStatement.STATE_DONE;
        }
        releaseLobs();
        return false;
      } else if(c == 'E') {
        isDone = true;
        spp.dataAvailable = 1;
        spp.resultState = ServerPreparedStatement.STATE_DONE;
        releaseLobs();
        SQLException e = stream.readError();
        // Errors reach the caller only for ordinary queries; a nonzero metadataFunction ends the
        // result quietly with no more rows.
        if(spp.metadataFunction == 0) {
          throw e;
        }
        return false;
      } else if(c == 'N') {
        stream.readNotice();
        continue;
      } else if(c == 's') {
        // An 's' message also ends the result, but leaves the statement's state fields unchanged.
        isDone = true;
        releaseLobs();
        return false;
      } else {
        throw new SQLException("Unexpected message type:" + c);
      }
    }
  }

  @Override
  public int getHandleType() {
    return 2;
  }

  @Override
  public void reset() {
    super.reset();
  }

  @Override
  public void close() throws SQLException {
    // Skips each remaining data row and the one ending message; any other message type throws
    // before the large objects are released.
    if(isDone == false) {
      int c = stream.readMessageType();
      boolean running = true;
      while(running) {
        if(c == 'D') {
          stream.skipMessage();
          c = stream.readMessageType();
          continue;
        } else if(c == 'C' || c == 's' || c == 'E') {
          stream.skipMessage();
          running = false;
        } else {
          throw new SQLException("Unexpected message type:" + c);
        }
      }
      releaseLobs();      
    }
    isDone = true;
    super.close();
  }
  
  private void releaseLobs() throws SQLException {
    
    int colNum = 0;
    if (null != rows && (colNum = rows.length) > 0)
    {
      StatementState stateArray = null;
      for (int index = 0; index < colNum; index++)
      {
        stateArray = rows[index];
        // Only columns whose current value is a LargeObjectStream are released; the column states
        // stay in place.
        if (stateArray.resultSet instanceof LargeObjectStream)
          ((LargeObjectStream)stateArray.resultSet).release();
      }
    }
  }
  
  @Override
  public void fetchRemaining() throws SQLException {
  }

  @Override
  public BlobBase readBlob(RandomAccessFile s) throws SQLException, IOException {
    return null;
  }

  @Override
  public ClobBase readClob(RandomAccessFile s) throws SQLException, IOException {
    return null;
  }

  @Override
  public void writeBlob(RandomAccessFile s, BlobBase l) throws SQLException, IOException {
  }

  @Override
  public void writeClob(RandomAccessFile s, ClobBase l) throws SQLException, IOException {
  }

  @Override
  public void setFetchSize(int size) {
  }

  @Override
  protected boolean canFetch(int c) throws SQLException {
    return true;
  }
}
