package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/*
 *
 * A generic Reader which puts a limit on how much data is returned.
 *
 */
public class LengthLimitedReader
  extends Reader
{
  private static String footprint =
    "$Revision$";

  BaseConnection     connection;
  /**
   * Reads and close synchronize on the connection when there is one, so they serialize with other
   * users of it. Without a connection, this reader is its own lock.
   */
  Object                      lock;
  Reader               source;
  boolean                     closed;
  /**
   * length is the expected char count, with -1 meaning unknown and unchecked. count is the chars
   * delivered since creation, restored to its value at the mark on reset. limit caps what reads
   * return and defaults to no cap.
   */
  long                        length;
  long                        count;
  private long                markCount;
  public long                        limit = Long.MAX_VALUE;
  BaseExceptions            exceptions;
  /**
   * While true, every read, reset and skip first verifies that the reader and its connection are
   * still open. disableChecks turns this off for good.
   */
  boolean                     checkPending = true;
  adobe.jdbc.postgresql.util.ChunkedByteBuffer buffer;

  public LengthLimitedReader (Reader source,
                              long length, BaseConnection connection,
                              BaseExceptions exceptions)
  {
    this.source     = source;
    this.exceptions = exceptions;
    this.length     = length;
    this.count      = 0;
    this.closed     = false;
    this.connection = connection;
    if (connection != null)
      this.lock = connection;
    else
      this.lock = this;
  }


  void disableChecks ()
  {
    checkPending = false;
  }


  void checkOpen () throws IOException
  {
    // Error 6009 is raised when this reader is closed, when the connection has no impl connection,
    // or when the impl connection's state is 1.
    if (closed || (connection != null &&
                   (connection.implConnection == null ||
                   (connection.implConnection != null &&
                   connection.implConnection.state == 1))))
    {
      throw new IOException
	(exceptions.getException (6009).getMessage ());
    }
  }


  void setConnection (BaseConnection connection)
  {
    this.connection = connection;
    // The lock always follows the new connection, so the argument must not be null or every
    // synchronized block would throw NullPointerException.
    this.lock = connection;
  }


  @Override
public void close () throws IOException
  {
    synchronized (lock)
    {
      if (!closed)
      {
        // If source.close throws, closed stays false and the buffer is kept. Failures freeing the
        // buffer are swallowed because the reader already counts as closed.
        source.close ();
        closed = true;

        // close our buffer if we are using one.
        if (null != buffer)
        {
          try
          {
            buffer.free (true);
            buffer = null;
          }
          catch (adobe.jdbc.postgresql.util.PgDriverException pe)
          {
            // do nothing
          }
        }
      }
    }
  }
  
  @Override
public synchronized void mark (int readAheadLimit) throws IOException
  {
    synchronized (lock)
    {
      if (!closed)
      {
        source.mark (readAheadLimit);
        markCount = count;
      }
    }
  }
  
  @Override
public boolean markSupported ()
  {
    synchronized (lock)
    {
      if (!closed)
      {
        return source.markSupported ();
      }
      else
      {
        return false;
      }
    }
  }
  
  @Override
public int read () throws IOException
  {
    synchronized (lock)
    {
      if (checkPending)
      {
        checkOpen ();
      }

      // If we have hit our limit, do not
      // read even a single char.
      //
      if (count == limit)
      {
        return -1;
      }
      else
      {
        // Read a Char
        //
        int c = source.read ();
        if (c != -1)
        {
          count++;
        }
        // When length is known, delivering more than length chars, or hitting end of stream early,
        // raises 6031. For example, with length 10, end of stream after 8 chars fails.
        if (length != -1)
        {
          boolean fail = false;
          if (c != -1)
          {
            if (count > length)
            {
              fail = true;
            }
          }
          else
          {
            if (count != length)
            {
              fail = true;
            }
          }
          if (fail)
          {
            throw new IOException
              (exceptions.messages.getInstance ().
                 getMessage (6031, null));
          }
        }

        return c;
      }
    }
  }
  
  @Override
public int read (char[] cbuf, int off, int len) throws IOException
  {
    synchronized (lock)
    {
      if (checkPending)
      {
        checkOpen ();
      }

      // If we have hit our limit, do not
      // read even a single char.
      //
      if (count == limit)
      {
        return -1;
      }
      else
      {
        // Here we check the buffer array being
        // written to starting at the offset
        // provided, not a special check for sub strings
        //
        if (cbuf.length - off < len)
        {
          throw new IOException
            (exceptions.getException (6065).getMessage ());
        }

        // Verify that we do not exceed our limit
        //
        if (count + len > limit)
        {
          // Shrinks the request so count never passes limit. For example, limit 100, count 90 and
          // len 50 read at most 10.
          len = (int) (limit - count);
        }

        int n = source.read (cbuf, off, len);
        if (n != -1)
        {
          count += n;
        }
        // The same length check as the single-char read, applied to the n chars just returned.
        if (length != -1)
        {
          boolean fail = false;
          if (n != -1)
          {
            if (count > length)
            {
              fail = true;
            }
          }
          else
          {
            if (count != length)
            {
              fail = true;
            }
          }
          if (fail)
          {
            throw new IOException
              (exceptions.messages.getInstance ().
                 getMessage (6031, null));
          }
        }

        return n;
      }
    }
  }


  @Override
  public int read (char[] cbuf) throws IOException
  {
    synchronized (lock)
    {
      return read (cbuf, 0, cbuf.length);
    }
  }


  @Override
public synchronized void reset () throws IOException
  {
    synchronized (lock)
    {
      if (checkPending)
      {
        checkOpen ();
      }

      source.reset ();
      // count returns to the position the source's mark held.
      count = markCount;
    }
  }


  @Override
public long skip (long n) throws IOException
  {
    synchronized (lock)
    {
      if (checkPending)
      {
        checkOpen ();
      }

      // Skipped chars are not added to count, so they do not count toward limit or length.
      return source.skip (n);
    }
  }


  /**
   * Returns -1 while the length is unknown; getLength computes it instead.
   */
  public long length ()
  {
    return length;
  }


  public long getLength () throws SQLException
  {
    // If the length has never been calculated,
    // then do that now.
    if (length == -1)
    {
      loadLength ();
    }
    return length;
  }


  /**
   * Drains the whole source into a chunked buffer and replaces source with a reader over that
   * buffer. Later reads therefore come from memory, and close frees the buffer.
   */
  public long loadLength () throws SQLException
  {
    // If we do not have the length yet, counts the bytes
    // in this stream and keep them around for later use.
    try
    {
      // Wrap "source" in a ReaderInputStream so we can count
      // how many bytes are read when we consume
      // the input stream
      InputStream stream =
        new adobe.jdbc.postgresql.util.ReaderInputStream (source);

      // Instantiate the buffer
      buffer =
        new adobe.jdbc.postgresql.util.ChunkedByteBuffer (2048);

      // Consume all bytes from this stream; calculate
      // how many bytes there are.
      long   pos    = 0;
      // This local array hides the field; this.buffer is the chunked store.
      byte[] buffer = new byte[1024];
      int    read   = 0;
      while (read != -1)
      {
        read = stream.read (buffer);
        if (read != -1)
        {
          this.buffer.write (pos, buffer, 0, read);
          pos += read;
        }
      }
      stream.close ();
      // The original source is closed here, so only the buffered copy remains readable.
      source.close ();

      // Recycle the source; should cause re-reads
      // as pulled from the buffer instead of the original input.
      source = new adobe.jdbc.postgresql.util.ByteStreamReader
        (this.buffer.getInputStream ());

      // set the length to be half the result of the count
      // to involve the round-trip between byte and character,
      // plus the chars already delivered through this reader.
      length = count + pos / 2;
    }
    catch (IOException e)
    {
      // IO and buffer failures both surface to the caller as SQLException.
      throw exceptions.wrapException (e);
    }
    catch (adobe.jdbc.postgresql.util.PgDriverException pe)
    {
      throw exceptions.wrapException (pe);
    }

    return length;
  }


}
