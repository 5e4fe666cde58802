package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.postcore.DataWriter;
import adobe.jdbc.postgresql.postcore.copy.BatchCopy;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

// Formats protocol values directly into the buffer of the wrapped MessageWriter

public class ProtocolWriter implements DataWriter {
  private final MessageWriter target;

  public ProtocolWriter(DataWriter target) {
    // Only a FragmentWriter may be passed in; any other DataWriter throws ClassCastException here.
    this.target = ((FragmentWriter)target).message;
  }

  @Override
  public void writeByte(byte value) throws SQLException {
    target.writeByte(value);
  }

  @Override
  public void writeBytes(byte[] buf, int offset, int size) throws SQLException {
    target.writeBytes(buf, offset, size);
  }

  // used to write tag/type bytes
  @Override
  public void writeType(byte type) throws SQLException {
    // A tag needs one byte, so only one free slot is checked for.
    if (target.position+1 > target.limit) target.ensureCapacity();
    target.buffer[target.position++] = type;
  }

  // encodes a cstring; long strings or strings holding control characters are
  // wrapped in 127 delimiters, with any 127 inside doubled
  @Override
  public void writeCString(String s) throws SQLException {
    int nchars = s.length();
    boolean slowPath = nchars > 100;
    char c;
    for (int i = 0; i < nchars && !slowPath; i++) {
      c = s.charAt(i);
      slowPath = c == 127 || c == 31 || c == 1 || c == '\n' || c == '\r';
    }
    // Room is reserved once, before writing, for up to 4 bytes per char plus the two 127
    // delimiters.
    if (target.position+nchars*4+(slowPath ? 2 : 0) > target.limit) target.ensureCapacity();
    if (slowPath) {
      // Sized for the opening delimiter, the chars, one doubled 127 and the closing delimiter.
      // Flushing after each doubled 127 (cp = 0) keeps it from overflowing. For example, "a", 127,
      // "b" is written as 127 'a' 127 127, then 'b' 127.
      char[] chars = new char[nchars + 3];
      int cp = 0;
      chars[cp++] = 127;
      for (int i = 0; i < nchars; i++) {
        c = s.charAt(i);
        chars[cp++] = c;
        if (c == 127) { chars[cp++] = c; target.writeRaw(chars, 0, cp); cp = 0; }
      }
      chars[cp++] = 127;
      target.writeRaw(chars, 0, cp);
    } else {
      target.writeRawString(s);
    }
  }

  // writes each char of the string as a single byte
  @Override
  public void writeString(String s) throws SQLException{
    int nchars = s.length();

    if (target.position+nchars > target.limit) target.ensureCapacity();
    for (int i = 0; i < nchars; i++)
      target.buffer[target.position+i] = (byte)s.charAt(i);
    target.position += nchars;
  }

  // write a byte array as a hex-array
  @Override
  public void writeArray(byte[] value) throws SQLException {
    // An empty array writes nothing, not even the \x prefix.
    if(value.length == 0) return;
    int asize = value.length;
    if(target.position+asize*2+2 > target.limit) target.ensureCapacity();
    target.buffer[target.position++] = 92; // '\'
    target.buffer[target.position++] = 120; // 'x'

    // Compute the chunk size
    int[] sizes = chunkSizes(asize, target.limit-10, 2);
    int firstByte = 0;
    int lastByte;
    int v;
    for (int chunk : sizes) {
      lastByte = firstByte+chunk;
      if(target.position+chunk*2 > target.limit) target.ensureCapacity();
      for(int i_=firstByte; i_<lastByte; i_++) {
        v=BatchCopy.HEX_DIGITS_BYTES[(value[i_] >> 4)&0xF];
        target.buffer[target.position++] = (byte)v;
        v=BatchCopy.HEX_DIGITS_BYTES[value[i_]&0xF];
        target.buffer[target.position++] = (byte)v;
      }
      firstByte += chunk;
    }
  }

  @Override
  public void writeReader(Reader r) throws SQLException, IOException {
    target.writeReader(r);
  }

  // splits numItems into chunks that fit bufSz when each item takes roundTo bytes
  public static int[] chunkSizes(int numItems, int bufSz, int roundTo) {
    // For example, 300 items, bufSz 500 and roundTo 2 give numChunks 1 and sizes [250, 50]. With
    // 1000 items the result is [250, 250, 250, 250, 0], so the last chunk may be empty.
    int numChunks = numItems*roundTo / bufSz;
    int[] sizes = new int[numChunks+1];
    int rem = bufSz / roundTo;
    for (int i = 0; i < sizes.length; i++) sizes[i] = rem;
    sizes[numChunks] = numItems - rem*numChunks;
    return sizes;
  }  
}
