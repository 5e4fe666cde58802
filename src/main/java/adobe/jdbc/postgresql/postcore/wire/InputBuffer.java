package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

// Buffered reader for protocol input; subclasses supply the bytes from their source.
// Also provides streams that read raw, escaped or hex encoded values.

public abstract class InputBuffer {
  ProtocolConnection pgStream;

  byte[] buffer;
  int position, limit;

  RawStream rawStream;
  EscapedStream escapedStream;
  HexStream hexStream;

  public InputBuffer(ProtocolConnection connection) {
    this.pgStream = connection;
    // The buffer holds bufferSizeKb*1024 bytes, and every ensureBytes request must fit in it.
    buffer = new byte[pgStream.bufferSizeKb*1024];
  }

  // child implements!
  // read up to size bytes from the source into buf, returning how many were read
  abstract int readSource(byte[] buf, int offset, int size) throws SQLException;
  abstract void skipSource(int distance) throws SQLException;

  // moves the unread data to the front of the buffer, then reads
  // from the source until at least 'wantBytes' more have been added
  protected void ensureBytes(int wantBytes) throws SQLException {
    int remainder;
    if (position < limit) {
      remainder = limit - position;
      System.arraycopy(buffer, position, buffer, 0, remainder);
      limit = remainder;
    } else limit = 0;
    int bytesRead = 0;
    // Reads repeat until at least wantBytes new bytes arrived. A single read may bring more, up to
    // the free space after the kept bytes.
    for (int bytesReadTotal = 0; bytesReadTotal < wantBytes; limit += bytesRead, bytesReadTotal += bytesRead)
      bytesRead = readSource(buffer, limit, buffer.length - limit);
    position = 0;
  }

  // clear the buffered data
  protected void resetBuffer() {
    position = 0;
    limit = 0;
  }

  // discard certain number of bytes from input
  public void skipBytes(int distance) throws SQLException {
    // A skip within the buffered bytes only moves position. Otherwise the buffered rest is dropped
    // and the remainder is skipped at the source.
    if (distance <= limit - position) position += distance;
    else {
      distance -= (limit - position);
      limit = 0;
      position = 0;
      skipSource(distance);
    }
  }

  // read raw values from the input stream
  public final byte readByte() throws SQLException {
    if (position >= limit) ensureBytes(1);
    return buffer[position++];
  }

  public final void readBytes(byte[] bytes, int pos, int len) throws SQLException {
    if (len <= limit - position) {
      System.arraycopy(buffer, position, bytes, pos, len);
      position += len;
    } else {
      // need to do multiple arraycopy calls
      int i;
      while (len > 0) {
        i = limit - position;
        if (len <= i) {
          // we have 'final' amount of bytes, copy to output and finish
          System.arraycopy(buffer, position, bytes, pos, len);
          position += len;
          len = 0;
        } else {
          // we consume rest of buffer for now
          System.arraycopy(buffer, position, bytes, pos, i);
          len -= i;
          pos += i;
          limit = 0;
          position = 0;
          // The buffer is empty here, so the request is capped at its full length and the loop
          // copies the rest next time round.
          ensureBytes((len <= buffer.length) ? len : buffer.length);
        }
      }
    }
  }

  public final short readShort() throws SQLException {
    int pos = position;
    // Strict < sends an exact fit to ensureBytes(0), which only moves the bytes to the front.
    if (pos+2 < limit) position += 2;
    else {
      // Asks only for the missing bytes; with one byte left it asks for 1.
      ensureBytes(2-(limit-pos));
      pos = position;
      position += 2;
    }
    return (short)(((0xFF&buffer[pos])<<8)|(0xFF&buffer[pos+1]));
  }

  public final int readInt() throws SQLException {
    int pos = position;
    if (pos+4 < limit) position += 4;
    else {
      ensureBytes(4-(limit-pos));
      pos = position;
      position += 4;
    }
    return ((0xFF&buffer[pos])<<24)|
        ((0xFF&buffer[pos+1])<<16)|
        ((0xFF&buffer[pos+2])<<8)|
        (0xFF&buffer[pos+3]);
  }

  public final long readLong() throws SQLException {
    int pos = position;
    if (pos+8 < limit) position += 8;
    else {
      ensureBytes(8-(limit-pos));
      pos = position;
      position += 8;
    }
    // The high word needs no mask because it is shifted into the top 32 bits. The low word is
    // masked with 0xFFFFFFFFL so a negative int does not sign-extend into the high word.
    return (((long)(buffer[pos]<<24|((0xFF&buffer[pos+1])<<16)|((0xFF&buffer[pos+2])<<8)|(0xFF&buffer[pos+3])))<<32)+
        ((0xFFFFFFFFL&(buffer[pos+4]<<24|((0xFF&buffer[pos+5])<<16)|((0xFF&buffer[pos+6])<<8)|(0xFF&buffer[pos+7]))));
  }

  public final float readFloat() throws SQLException {
    return Float.intBitsToFloat(readInt());
  }

  public final double readDouble() throws SQLException {
    return Double.longBitsToDouble(readLong());
  }

  public String readString(int size) throws SQLException {
    // A size of zero or less returns null, not an empty string.
    if (size > 0) {
      byte[] bytes = new byte[size];
      readBytes(bytes, 0, size);

      // decode the bytes with the server's encoding
      try {
        return pgStream.getServerInfo().decode(bytes, 0, size);
      } catch (PgDriverException ex) {
        // report decoding failures as error 6001
        String msg = ex.getMessage();
        String[] args = {msg};
        throw pgStream.exceptions.create(6001, args);
      }
    } else return null;
  }

  // return read stream of required size
  public InputStream getRawStream(int size) {
    // Each stream kind is one reused object, and getting it again resets it. Only one stream of
    // each kind can be read at a time.
    if (rawStream == null) rawStream = new RawStream();
    rawStream.init(size);
    return rawStream;
  }

  private class RawStream extends InputStream {
    int length;
    int consumed;

    void init(int size) {
      length = size;
      consumed = 0;
    }

    /**
     * available() is 0 and single-byte read() returns -1; data comes only through read(byte[],
     * int, int).
     */
    public int available() { return 0; }
    public void close() {}
    public synchronized void mark (int readlimit) {}
    public boolean markSupported() { return false; }
    public int read() { return -1; }
    public int read(byte[] b) throws IOException { return read(b, 0, b.length); }
    public synchronized void reset() {}
    public long skip(long n) { return 0; }

    public int read(byte[] b, int off, int len) throws IOException {
      // prevent reading past end of specified length
      if (consumed == length) return -1;
      int numToRead = len;
      // Clamps the read so it never passes the declared length.
      if (consumed+len > length) numToRead = length-consumed;

      // read through the buffer
      try {
        readBytes(b, off, numToRead);
      } catch (Exception e) {
        // A failed read is thrown, so a partial value is not taken as complete.
        throw new IOException(e);
      }

      consumed += numToRead;
      return numToRead;
    }
  }

  // return read stream of required size that needs unescaping
  public InputStream getEscapedStream(int size) {
    if (escapedStream == null) escapedStream = new EscapedStream();
    escapedStream.init(size);
    return escapedStream;
  }

  private class EscapedStream extends InputStream {
    final static byte ASCII_ZERO = '0';
    int length;
    int consumed;

    void init(int size) {
      length = size;
      consumed = 0;
    }

    public int available() { return 0; }
    public void close() {}
    public synchronized void mark (int readlimit) {}
    public boolean markSupported() { return false; }
    public int read() { return -1; }
    public int read(byte[] b) throws IOException { return read(b, 0, b.length); }
    public synchronized void reset() {}
    public long skip(long n) { return 0; }

    /**
     * Input "\\\\" gives one backslash (2 bytes consumed). "\\" plus three octal digits gives one
     * byte (4 consumed). Any other byte passes through (1 consumed). consumed counts input bytes;
     * the return value counts output bytes.
     */
    public int read(byte[] b, int off, int len) throws IOException {
      // prevent reading past end of specified length
      if (consumed == length) return -1;

      int pos = position;

      // make sure we have one byte
      if (position >= limit) {
        try { ensureBytes(1); } catch (Exception e) { throw new IOException(e); }
        pos = position;
      }

      char first, second;
      // loop until len bytes are written or the specified length is consumed
      int numRead = 0;
      while (numRead < len && consumed < length) {
        if (pos >= limit) {
          // position must be synced first because ensureBytes compacts from position and resets it
          // to 0.
          position = pos;
          try { ensureBytes(1); } catch (Exception e) { throw new IOException(e); }
          pos = position;
        }
        first = (char)buffer[pos++];
        if (first == '\\') {
          if (pos >= limit) {
            position = pos;
            try { ensureBytes(1); } catch (Exception e) { throw new IOException(e); }
            pos = position;
          }
          second = (char)buffer[pos++];
          if (second == '\\') {
            b[off++] = '\\';
            consumed += 2;
          } else {
            // Makes sure the two remaining octal digits are buffered.
            if (pos+2 >= limit) {
              position = pos;
              try { ensureBytes(2-(limit-pos)); } catch (Exception e) { throw new IOException(e); }
              pos = position;
            }
            // Computes (d1*8+d2)*8+d3 in byte arithmetic. For example, "377" gives 255, stored as
            // byte -1.
            b[off++] = (byte)((byte)((byte)((byte)((byte)(second-ASCII_ZERO) << 3)+(byte)(buffer[pos++]-ASCII_ZERO)) << 3)+(byte)(buffer[pos++]-ASCII_ZERO));
            consumed += 4;
          }
        } else {
          b[off++] = (byte)first;
          consumed++;
        }
        numRead++;
      }

      // return how many bytes were read
      position = pos;
      return numRead;
    }
  }

  // return read stream of required size that needs hex decoding
  public InputStream getHexStream(int size) {
    if (hexStream == null) hexStream = new HexStream();
    hexStream.init(size);
    return hexStream;
  }

  private class HexStream extends InputStream {
    int length;
    int consumed;

    void init(int size) {
      length = size;
      consumed = 0;
    }

    public int available() { return 0; }
    public void close() {}
    public synchronized void mark (int readlimit) {}
    public boolean markSupported() { return false; }
    public int read() { return -1; }
    public int read(byte[] b) throws IOException { return read(b, 0, b.length); }
    public synchronized void reset() {}
    public long skip(long n) { return 0; }

    public int read(byte[] b, int off, int len) throws IOException {
      // prevent reading past end of specified length
      if (consumed == length) return -1;

      int pos = position;

      // make sure we have a hex pair
      if (pos+2 >= limit) {
        try { ensureBytes(2-(limit-pos)); } catch (Exception e) { throw new IOException(e); }
        pos = position;
      }

      // modify len based on how many bytes are available
      int numBytes = len;
      // Two input chars make one output byte. Output is limited by the remaining length and by the
      // pairs already buffered, so a call may return fewer than len. For example, length 10,
      // consumed 4 and len 8 gives at most 3.
      int maxBytes = (length-consumed) / 2;
      if (numBytes > maxBytes) numBytes = maxBytes;
      if (numBytes > (limit-pos) / 2) numBytes = (limit-pos) / 2;

      // decode each hex pair into one byte
      char first, second;
      int numWritten = numBytes;
      while (numBytes > 0) {
        first = (char)buffer[pos++];
        second = (char)buffer[pos++];
        // get the byte (convert from hex pairs to byte)
        byte the_byte;

        // Both 'a'-'f' and 'A'-'F' are accepted; for example, "4F" and "4f" both give 0x4F.
        if (first <= '9') the_byte = (byte)(first-'0');
        else if (first >= 'a') the_byte = (byte)(first-'a'+10);
        else the_byte = (byte)(first-'A'+10);

        the_byte <<= 4;

        if (second <= '9') the_byte += (byte)(second-'0');
        else if (second >= 'a') the_byte += (byte)(second-'a'+10);
        else the_byte += (byte)(second-'A'+10);

        // write the byte and decrease counter
        b[off++] = the_byte;
        numBytes--;
      }

      // return how many bytes were read
      consumed += (numWritten * 2);
      position = pos;
      return numWritten;
    }
  }
}
