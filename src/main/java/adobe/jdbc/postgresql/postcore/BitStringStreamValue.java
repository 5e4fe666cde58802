/*
 * Turns a bit string held in chunkBuffer, one character per bit, into packed bytes, a byte stream
 * or a string. getBytes reads each character by position and packs it, getBinaryStream wraps the
 * array returned by getByteArray, and getString copies the characters up to a length limit. NULL
 * and the case with no chunkBuffer are checked before chunkBuffer is read.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.LargeObjectStream;
import adobe.jdbc.postgresql.util.CharsetConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Bit string variant whose characters come from stream chunkBuffer. Bits are packed the same way as in
 * BitStringValue, with each character read by position.
 */
public class BitStringStreamValue extends ByteaStreamValue
    implements LargeObjectStream
{
    static final String EMPTY_STRING = "";
    static final byte EMPTY_BYTES[] = new byte[0];

    public BitStringStreamValue(PostgresConnectionImpl bc, int size)
    {
        super(bc, size);
    }

    @Override
    public byte[] getBytes(int maxlength, CharsetConverter converter, BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return null;
        // A non-null value without chunkBuffer is an empty bit string.
        if (chunkBuffer == null)
            return EMPTY_BYTES;
        // Each bit is one character, so the character count is the bit count: for 11 bits, offset
        // is 3 and len becomes 2 bytes.
        int bitCount = (int)chunkBuffer.getLength();
        int offset = bitCount & 7;
        int len = bitCount >> 3;
        if (offset > 0)
            len++;
        byte data[] = new byte[len];
        int first = 0;
        try
        {
            // leading bits that do not fill a whole byte go into the first byte
            if (offset > 0)
            {
                int val = 0;
                for (int i = 0; i < offset; i++)
                    val = (val << 1) + (chunkBuffer.readByteAt(i) - 48);

                data[first++] = (byte)val;
            }
            // For "10110011011" the first byte is "101", which is 5, and this loop packs
            // characters 3 to 10, "10011011", into 0x9B.
            for (int orgpos = offset; first < data.length; orgpos += 8)
            {
                int val = 0;
                for (int i = 0; i < 8; i++)
                    val = (val << 1) + (chunkBuffer.readByteAt(orgpos + i) - 48);

                data[first++] = (byte)val;
            }

            return data;
        }
        catch (Exception ioe)
        {
            // A read failure from chunkBuffer is passed to the caller's exception helper and the
            // wrapped result is thrown.
            throw e.wrapException(ioe);
        }
    }

    @Override
    public InputStream getBinaryStream(int maxlength, BaseConnection bc, BaseExceptions e, boolean closestream)
        throws SQLException
    {
        // A NULL value yields a null stream rather than an empty one.
        byte buf[] = getByteArray(-1, e);
        if (buf == null)
            return null;
        else
            return new ByteArrayInputStream(buf, 0, buf.length);
    }

    @Override
    public String getString(int maxlength, BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return null;
        if (chunkBuffer == null)
        {
            // Matches the empty-bytes result above for a non-null value without chunkBuffer.
            return "";
        } else
        {
            // Clearing the sign bit turns -1 into Integer.MAX_VALUE, so a negative limit means no
            // truncation; a limit of 4 on 11 bits keeps the first 4 characters.
            int maxlen = maxlength & 0x7fffffff;
            int total = (int)chunkBuffer.getLength();
            int trunclen = maxlen >= total ? total : maxlen;
            char val[] = new char[trunclen];
            try
            {
                for (int i = 0; i < trunclen; i++)
                    val[i] = (char)chunkBuffer.readByteAt(i);

            }
            catch (Exception ioe)
            {
                throw e.wrapException(ioe);
            }
            return new String(val, 0, trunclen);
        }
    }
}
