/*
 * Reads chars from a fixed byte window of a random-access file, starting at offset and running
 * length bytes, and decodes each char from two bytes with readChar. Marking, resetting, closing
 * and releasing do nothing, so the file stays open.
 */
package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

// Internal (package private) helper class for large object streaming
//
class FileSegmentReader
  extends Reader
  implements LargeObjectStream
{
  private static String footprint =
    "$Revision$";

  RandomAccessFile file;
  /**
   * length and position count bytes, not chars; position advances by 2 for each char read.
   */
  long             length;
  long             position;
  long             offset;

  protected FileSegmentReader (RandomAccessFile file,
                               long             offset,
                               long             length)
  {
    this.file     = file;
    this.offset   = offset;
    this.length   = length;
    this.position = 0;
  }

public int available () throws IOException
  {
    // Returns the bytes left in the window, not chars.
    return (int) (length - position);
  }
  
  @Override
public void close () throws IOException
  {
  }

  @Override
  public void release() throws SQLException {
  }
  
  @Override
public synchronized void mark (int readAheadLimit)
  {
  }
  
  @Override
public boolean markSupported ()
  {
    return false;
  }
  
  @Override
public int read () throws IOException
  {
    int c;

    // The file is shared with other segments and with the writer, so every char is read from its
    // own place.
    file.seek (offset + position);

    if (position == length)
      c = -1;
    else
    {
      c = file.readChar ();
      position += 2;
    }

    return c;
  }
  
  @Override
public int read (char[] cbuf, int off, int len) throws IOException
  {
    int count = 0;
    int c     = 0;
    for (int k = 0; k < len && c > -1; k++)
    {
      c = read ();
      if (c != -1)
      {
        cbuf[off + k] = (char) c;
        count++;
      }
    }

    // A call with len 0 also returns -1, since no char was stored.
    return (count == 0 ? -1 : count);
  }

  
  @Override
public synchronized void reset () throws IOException
  {
  }
}
