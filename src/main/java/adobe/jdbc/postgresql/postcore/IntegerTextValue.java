/*
 * Holds an integer received as decimal text in the data array and serves each numeric and boolean
 * getter by parsing it with getLong. The narrower getters range-check the parsed long, while
 * getString returns the raw characters, optionally cut to a length limit. The copy constructor
 * backs copy.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;

import java.math.BigDecimal;
import java.sql.SQLException;

public class IntegerTextValue extends AbstractServerMessage
{
    private static String footprint = "$Revision$";

    public IntegerTextValue(PostgresConnectionImpl bc, int size)
    {
        super(bc.connection, 155, size);
    }

    public IntegerTextValue(IntegerTextValue m)
    {
        super(m.connection, 155, m.data.length);
        dataLength = m.dataLength;
        if (dataLength > 0)
            System.arraycopy(m.data, 0, data, 0, m.dataLength);
        isNull = m.isNull;
    }

    @Override
    public ColumnValue copy()
        throws SQLException
    {
        return new IntegerTextValue(this);
    }

    @Override
    public String getString(int maxlength, BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return null;
        char cbuf[] = new char[dataLength];
        for (int i = 0; i < cbuf.length; i++)
            cbuf[i] = (char)data[i];

        String s = new String(cbuf);
        // A limit of -1 or Integer.MAX_VALUE becomes 0x7fffffff after masking and leaves the
        // string whole; a limit of 2 turns "1234" into "12".
        int maxlen = maxlength & 0x7fffffff;
        if (maxlen != 0x7fffffff && maxlen < s.length())
            s = s.substring(0, maxlen);
        return s;
    }

    @Override
    public long getLong(BaseExceptions e)
        throws SQLException
    {
        long result = 0L;
        boolean isNegative = false;
        int start = 0;
        if (isNull)
            return 0L;
        // A leading '-' sets the sign and skips that character. "-42" accumulates as -4, then -42,
        // and is returned as is, while "42" ends at -42 and is negated to 42.
        if (45 == data[0])
        {
            isNegative = true;
            start++;
        }
        // digits are accumulated as a negative number so that Long.MIN_VALUE fits
        for (int i = start; i < dataLength; i++)
            result = result * 10L - (data[i] - 48);

        return isNegative ? result : -result;
    }

    @Override
    public final short getShort(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
        {
            return 0;
        } else
        {
            long val = getLong(e);
            // Values outside the short range raise error 6104 with SQLSTATE 22007 rather than
            // being narrowed; the int and byte getters do the same for their ranges.
            if (val < -32768L || val > 32767L)
                throw e.buildSimpleException(6104, "22007");
            return (short)(int)val;
        }
    }

    @Override
    public final int getInt(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
        {
            return 0;
        } else
        {
            long val = getLong(e);
            if (val < 0xffffffff80000000L || val > 0x7fffffffL)
                throw e.buildSimpleException(6104, "22007");
            return (int)val;
        }
    }

    @Override
    public final BigDecimal getBigDecimal(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return null;
        else
            return new BigDecimal(getLong(e));
    }

    @Override
    public final boolean getBoolean(BaseExceptions e)
        throws SQLException
    {
        // Any nonzero integer reads as true and zero as false; NULL also reads as false.
        if (isNull)
            return false;
        else
            return 0L != getLong(e);
    }

    @Override
    public final byte getByte(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
        {
            return 0;
        } else
        {
            long val = getLong(e);
            if (val < -128L || val > 127L)
                throw e.buildSimpleException(6104, "22007");
            return (byte)(int)val;
        }
    }

    @Override
    public double getDouble(BaseExceptions e)
        throws SQLException
    {
        if (isNull)
            return 0.0D;
        else
            return getLong(e);
    }

    @Override
    public float getFloat(BaseExceptions e)
        throws SQLException
    {
        // The long is widened to float, so values beyond 2^24 in magnitude may be rounded.
        if (isNull)
            return 0.0F;
        else
            return getLong(e);
    }
}
