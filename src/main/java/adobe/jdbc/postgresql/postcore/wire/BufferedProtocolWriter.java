package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.base.AbstractPgConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.postcore.DataWriter;
import adobe.jdbc.postgresql.postcore.copy.BatchCopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

/**
 * Buffers protocol messages and writes them to the output stream.
 */
public class BufferedProtocolWriter implements DataWriter {

    // Use an OutputStream that lets me access the raw byte array.
    private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    /**
     * Either byteBuffer itself or a GZIP stream wrapping it. finish relies on this identity check.
     */
    private OutputStream out;
    private final BaseExceptions exceptions;

    // scratch byte array
    private byte[] scratch;

    public BufferedProtocolWriter(final AbstractPgConnection connection, final boolean compressionEnabled) throws SQLException {
        if (compressionEnabled) {
            try {
                out = new GZIPOutputStream(byteBuffer);
            } catch (IOException e) {
                throw toSQLException(e);
            }
        } else {
            out = byteBuffer;
        }
        scratch = null;
        exceptions = connection.exceptions;
    }

    /**
     * The writer can be used only once. After finish, out is null and every write method fails.
     */
    public byte[] finish() throws SQLException {
        // The GZIP stream must be closed so its trailer reaches byteBuffer before the bytes are
        // copied out. The plain buffer needs no closing.
        if (out != byteBuffer) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                throw toSQLException(e);
            }
        }
        byte[] bytes = byteBuffer.toByteArray();
        byteBuffer = null;
        out = null;
        return bytes;
    }

    @Override
    public void writeByte(final byte value) throws SQLException {
        try {
            out.write(value);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void writeBytes(final byte[] buf, final int offset, final int len)
            throws SQLException {
        // A zero or negative length writes nothing.
        if (len <= 0)
            return;
        try {
            out.write(buf, offset, len);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void writeType(final byte val) throws SQLException {
        ensureCapacity(1);
        scratch[0] = val;
        try {
            out.write(scratch, 0, 1);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Writes a byte array as a backslash-x prefix followed by two hex digits per byte. For
     * example, 3 bytes give 2 + 6 = 8 output bytes. An empty array writes nothing, not even the
     * prefix.
     */
    @Override
    public void writeArray(byte[] value) throws SQLException {
        if (value.length == 0) {
            return;
        }
        ensureCapacity(2 + 2 * value.length);
        int position = 0;
        scratch[position++] = '\\';
        scratch[position++] = 'x';

        for (int ii=0; ii < value.length; ii++) {
            // The mask is needed because a byte sign-extends on shift. Without it, (byte) 0xA0 >>
            // 4 would be negative.
            scratch[position++] = BatchCopy.HEX_DIGITS_BYTES[(value[ii] >> 4) & 0x0f];
            scratch[position++] = BatchCopy.HEX_DIGITS_BYTES[value[ii] & 0x0f];
        }
        try {
            out.write(scratch, 0, position);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void writeString(final String str) throws SQLException {
        int strLen = str.length();
        if (strLen == 0) {
            return;
        }
        ensureCapacity(strLen);
        for (int ii=0; ii < strLen; ii++) {
            // Each char is cast to a single byte, so chars above 0xFF lose their high bits. Unlike
            // writeCString, no UTF-8 encoding or quoting is applied.
            this.scratch[ii] = (byte) str.charAt(ii);
        }
        try {
            out.write(scratch, 0, strLen);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Writes the string as UTF-8, optionally wrapped in 0x7F delimiters. An empty string without
     * quoting writes zero bytes.
     */
    @Override
    public void writeCString(String str) throws SQLException {
        // Check whether or not a quoting char is necessary. It should be
        // quoted if the string is over 100 characters or has any instance
        // of the following characters:
        //  0x7F, 0x1F, 0x01, \n, \r
        boolean needsQuotes = str.length() > 100;
        for (int i = 0; i < str.length() && !needsQuotes; i++) {
            char ch = str.charAt(i);
            needsQuotes = (
                ch == 0x7F ||
                ch == 0x1F ||
                ch == 0x01 ||
                ch == '\n' ||
                ch == '\r');
        }

        // 2 quoting delimiters and up to 4 bytes per character
        ensureCapacity(str.length() * 4 + (needsQuotes ? 2 : 0));
        // Four bytes per char is enough: a doubled 0x7F takes 2, other BMP chars at most 3, and a
        // surrogate pair takes 4 bytes for 2 chars.
        int actualLen = 0;

        // Write quoting delimeter
        if (needsQuotes) {
            scratch[actualLen++] = 0x7F;
        }

        // Convert the string contents to bytes
        for (int i = 0; i < str.length(); i++) {
            int code = str.charAt(i);
            // Combines a high and a low surrogate into one code point. For example, D83D DE00
            // gives (0x3D << 10 | 0x200) + 0x10000 = 0x1F600. An unpaired surrogate is encoded on
            // its own as three bytes.
            if (code >= 0xD800 &&
                code <= 0xDBFF &&
                i + 1 < str.length()) {

                int nextCode = str.charAt(i+1);
                if (nextCode >= 0xDC00 &&
                    nextCode <= 0xDFFF) {
                    code = (code - 0xD800) << 10;
                    code |= nextCode - 0xDC00;
                    code += 0x10000;
                    i++;
                }
            }

            actualLen = this.encodeUtf8Char(code, actualLen);
        }

        // Write quoting delimiter
        if (needsQuotes) {
            scratch[actualLen++] = 0x7F;
        }

        try {
            this.out.write(scratch, 0, actualLen);
        } catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Reads in runs of up to 8000 chars and always wraps the output in 0x7F delimiters. A reader
     * that is empty from the start writes nothing.
     */
    @Override
    public void writeReader(Reader in) throws SQLException, IOException {
        char[] tmp = new char[8000];
        int charsRead = in.read(tmp);
        if (charsRead < 1) {
            return;
        }
        writeByte((byte)0x7F); //Write quoting delimiter
        int actualLen = 0;
        int carry = 0;
        while (charsRead > 0) {
            // At most 8000 * 4 = 32000 bytes are needed per run.
            ensureCapacity(charsRead * 4);
            carry = 0;
            for (int i = 0; i < charsRead; i++) {
                int code = tmp[i];
                if (code >= 0xD800 &&
                    code <= 0xDBFF &&
                    i + 1 < charsRead) {

                    int nextCode = tmp[i+1];
                    if (nextCode >= 0xDC00 &&
                        nextCode <= 0xDFFF) {
                        code = (code - 0xD800) << 10;
                        code |= nextCode - 0xDC00;
                        code += 0x10000;
                        i++;
                    }
                } else if (code >= 0xD800 && code <= 0xDBFF) {
                    // A high surrogate ending the run is paired with the first char of the next read.
                    carry = 1;
                    break;
                }
                actualLen = this.encodeUtf8Char(code, actualLen);
            }
            try {
                this.out.write(scratch, 0, actualLen);
            } catch (IOException e) {
                throw toSQLException(e);
            }
            // Each run is written before the next read, so scratch is reused from position 0.
            actualLen = 0;
            if (carry > 0) {
                tmp[0] = tmp[charsRead - 1];
            }
            charsRead = in.read(tmp, carry, tmp.length - carry);
            if (charsRead > 0) {
                charsRead += carry;
            }
        } // while still data from the stream

        if (carry > 0) {
            // An unpaired high surrogate at the end of the stream is encoded on its own.
            ensureCapacity(3);
            actualLen = this.encodeUtf8Char(tmp[0], 0);
            try {
                this.out.write(scratch, 0, actualLen);
            } catch (IOException e) {
                throw toSQLException(e);
            }
        }

        writeByte((byte)0x7F); //Write quoting delimiter
    }

    /**
     * Ensure that {@link #scratch} is not null and it is greater than or equal to
     * the given size. If it is not, then reallocate it.
     * @param size the required capacity. Will not resize if the current capacity is at least
     * this value.
     */
    private void ensureCapacity(int size) {
        // The scratch array only grows and is never shrunk.
        if ((null == this.scratch)
                || (this.scratch.length < size)) {
            this.scratch = new byte[size];
        }
    }

    /**
     * Encode a unicode character as a byte array
     * @param c the character to be encoded
     * @param pos The position in {@link #scratch} to write to
     * @return The position after the encoded character in {@link #scratch}
     */
    private int encodeUtf8Char(int c, int pos) {
        if (c < 0x7F) {
            this.scratch[pos++] = (byte) c;
        }
        else if (c == 0x7F) {
            // 0x7F is doubled so that it cannot be read as a closing delimiter.
            this.scratch[pos++] = (byte) c;
            this.scratch[pos++] = (byte) c;
        }
        else if (c <= 0x7FF) {
            // Two-byte form for 0x80..0x7FF: 110xxxxx 10xxxxxx.
            this.scratch[pos++] = (byte) (0xC0 | ((c >> 6) & 0x3F));
            this.scratch[pos++] = (byte) (0x80 | (c & 0x3F));
        }
        else if (c <= 0xFFFF) {
            this.scratch[pos++] = (byte) (0xE0 | ((c >> 12) & 0x1F));
            this.scratch[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
            this.scratch[pos++] = (byte) (0x80 | (c & 0x3F));
        }
        else {
            // Four-byte form, reached only by combined surrogate pairs (0x10000 and above).
            this.scratch[pos++] = (byte) (0xF0 | ((c >> 18) & 0x07));
            this.scratch[pos++] = (byte) (0x80 | ((c >> 12) & 0x3F));
            this.scratch[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
            this.scratch[pos++] = (byte) (0x80 | (c & 0x3F));
        }

        return pos;
    }

    /**
     * Wrap an IOException to the correct SQLException
     * @param ex The exception to wrap
     * @return A new {@link SQLException} containing the given exception
     */
    private SQLException toSQLException(final IOException ex) {
        // Reported with the general SQLSTATE HY000, keeping the IOException as the cause.
        return this.exceptions.createExceptionWithState(
                7016,
                new String[]{ex.getMessage()},
                "HY000",
                0,
                ex);
    }
}
