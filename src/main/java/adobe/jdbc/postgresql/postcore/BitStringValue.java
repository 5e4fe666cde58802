package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.util.CharsetConverter;

import java.sql.SQLException;

/**
 * Holds a bit string as ASCII '0'/'1' characters, one byte per bit.
 */
public class BitStringValue extends AbstractServerMessage
{
    private static String footprint = "$Revision$";

    public BitStringValue(PostgresConnectionImpl bc, int size)
    {
        super(bc.baseConnection, 151, size);
    }

    public BitStringValue(BitStringValue m)
    {
        super(m.connection, 151, m.valueBytes.length);
        valueLength = m.valueLength;
        if (valueLength > 0)
            System.arraycopy(m.valueBytes, 0, valueBytes, 0, m.valueLength);
        nullValue = m.nullValue;
    }

    @Override
    public ColumnValue copyValue()
        throws SQLException
    {
        return new BitStringValue(this);
    }

    @Override
    public byte[] getBytes(int maxlength, CharsetConverter converter, BaseExceptions e)
        throws SQLException
    {
        if (nullValue)
            return null;
        // Example: 11 bits give offset 3 and len 2, so "10110011101" becomes 0x05 from "101", then
        // 0x9D from "10011101".
        int offset = valueLength & 7;
        int len = valueLength >> 3;
        if (offset > 0)
            len++;
        byte data[] = new byte[len];
        int first = 0;
        // leading bits that do not fill a whole byte go into the first byte
        if (offset > 0)
        {
            int val = 0;
            for (int i = 0; i < offset; i++)
                val = (val << 1) + (valueBytes[i] - 48);

            data[first++] = (byte)val;
        }
        // The remaining bits are packed eight at a time, most significant first. maxlength and
        // converter are not used.
        for (int orgpos = offset; first < data.length; orgpos += 8)
        {
            int val = 0;
            for (int i = 0; i < 8; i++)
                val = (val << 1) + (valueBytes[orgpos + i] - 48);

            data[first++] = (byte)val;
        }

        return data;
    }

    @Override
    public String getString(int maxlength, BaseExceptions e)
        throws SQLException
    {
        if (nullValue)
        {
            return null;
        } else
        {
            int maxlen = maxlength & 0x7fffffff;
            // Truncates to maxlength characters. -1 masks to Integer.MAX_VALUE, which returns the
            // whole string.
            int trunclen = maxlen >= valueLength ? valueLength : maxlen;
            char cbuf[] = new char[trunclen];
            for (int i = 0; i < cbuf.length; i++)
                cbuf[i] = (char)valueBytes[i];

            return new String(cbuf, 0, trunclen);
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions e)
        throws SQLException
    {
        if (nullValue)
            return false;
        // Only a one-bit string converts to boolean or int. Any other length throws.
        if (valueLength != 1)
            throw invalidConversion(e);
        else
            return valueBytes[0] != 48;
    }

    @Override
    public int getInt(BaseExceptions e)
        throws SQLException
    {
        if (nullValue)
            return 0;
        if (valueLength != 1)
            throw invalidConversion(e);
        else
            return valueBytes[0] != 48 ? 1 : 0;
    }
}
