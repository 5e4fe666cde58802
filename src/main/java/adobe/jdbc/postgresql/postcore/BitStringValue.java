/*
 * Holds a bit string as received in text form, one character '0' or '1' per bit, in the inherited
 * data array. getBytes packs the characters into bytes with any partial byte first, and getString
 * returns them as characters. getBoolean and getInt accept only a single bit. copy builds a new
 * value from this one's length, bytes and null flag.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.util.CharsetConverter;

import java.sql.SQLException;

public class BitStringValue extends AbstractServerMessage
{
    private static String footprint = "$Revision$";

    public BitStringValue(PostgresConnectionImpl bc, int size)
    {
        super(bc.connection, 151, size);
    }

    public BitStringValue(BitStringValue m)
    {
        // The new buffer is sized from the source's array length, and only the first dataLength
        // bytes are copied; a NULL or empty source copies nothing.
        super(m.connection, 151, m.data.length);
        dataLength = m.dataLength;
        if (dataLength > 0)
            System.arraycopy(m.data, 0, data, 0, m.dataLength);
        isNull = m.isNull;
    }

    @Override
    public ColumnValue copy()
        throws SQLException
    {
        return new BitStringValue(this);
    }

    @Override
    public byte[] getBytes(int maxlength, CharsetConverter converter, BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return null;
        // dataLength is the bit count here: 13 bits give offset 5 and len 2, with the first byte
        // holding 5 bits.
        int offset = dataLength & 7;
        int len = dataLength >> 3;
        if (offset > 0)
            len++;
        byte data[] = new byte[len];
        int first = 0;
        // leading bits that do not fill a whole byte go into the first byte
        if (offset > 0)
        {
            int val = 0;
            for (int i = 0; i < offset; i++)
                val = (val << 1) + (this.data[i] - 48);

            data[first++] = (byte)val;
        }
        for (int orgpos = offset; first < data.length; orgpos += 8)
        {
            int val = 0;
            for (int i = 0; i < 8; i++)
                val = (val << 1) + (this.data[orgpos + i] - 48);

            data[first++] = (byte)val;
        }

        return data;
    }

    @Override
    public String getString(int maxlength, BaseExceptions e)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        } else
        {
            // Clearing the sign bit makes a negative limit such as -1 mean the whole string.
            int maxlen = maxlength & 0x7fffffff;
            int trunclen = maxlen >= dataLength ? dataLength : maxlen;
            char cbuf[] = new char[trunclen];
            for (int i = 0; i < cbuf.length; i++)
                cbuf[i] = (char)data[i];

            return new String(cbuf, 0, trunclen);
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return false;
        // NULL converts to false, and any length other than one bit is rejected; '0' gives false
        // and any other character gives true.
        if (dataLength != 1)
            throw invalidConversion(e);
        else
            return data[0] != 48;
    }

    @Override
    public int getInt(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return 0;
        if (dataLength != 1)
            throw invalidConversion(e);
        else
            return data[0] != 48 ? 1 : 0;
    }
}
