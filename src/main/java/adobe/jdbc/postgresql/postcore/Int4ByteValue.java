/*
 * Stores an integer as its ASCII digits in data and parses them on every getter call, with no
 * caching. getInt does the parsing, and the long, short, byte, BigDecimal, boolean, double and
 * float getters all convert its result. The short and byte getters reject values outside their
 * range with error 6104 and SQLState 22007. getString returns the digits as text, optionally cut
 * to a given length.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * An integer value kept as its ASCII text in data, with the first dataLength bytes valid. The
 * number is parsed on every getter call.
 */
public class Int4ByteValue extends AbstractServerMessage
{

    private static String footprint = "$Revision$";
    
    public Int4ByteValue(PostgresConnectionImpl connectionImpl, int size) {
        super(connectionImpl.connection,154,size);
    }
    
    /**
     * The new buffer has the same capacity as the source's, but only the first dataLength bytes are
     * copied.
     */
    public Int4ByteValue(Int4ByteValue value) {
        super(value.connection,154,value.data.length);
        this.dataLength = value.dataLength;
        if (dataLength > 0) {
            System.arraycopy(value.data, 0, this.data, 0, value.dataLength);
        }
        this.isNull = value.isNull;
    }    
    
    @Override
    public ColumnValue copy() throws SQLException {
        return new Int4ByteValue(this);
    }
    
    public String getString(int n, BaseExceptions exceptions) throws SQLException {
        if (this.isNull)
            return null;
        
        // Each byte is widened to one char, so only single-byte digit text comes out unchanged.
        char [] chars = new char[this.dataLength];
        int i;
        for (i = 0; i < this.dataLength; i++) {
            chars[i] = (char) this.data[i];
        }
        
        String str = new String(chars);
        
        // Clearing the sign bit turns -1 into Integer.MAX_VALUE, meaning no cut; with n = 2 and
        // "12345" the result is "12".
        int length = (n & 0x7fffffff);
        if (length != Integer.MAX_VALUE && length < str.length()) {
            str = str.substring(0, length);
        }
        
        return str;
    }
    
    public int getInt(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        
        // The number is accumulated as a negative value so that "-2147483648" fits an int. For
        // "-42": after the sign, val is -4, then -42, and the sign flag returns -42. For "42" the
        // same steps give -42, and the final negation returns 42.
        int i = 0, val = 0;
        boolean sign = false;
        
        if ('-' == this.data[i]) {
            sign = true;
            ++i;
        }
        
        while (i < this.dataLength) {
            // assumes ASCII
            val *= 10;
            val -= (this.data[i] - (byte) '0');
            ++i;
        }
        
        return (sign ? val : -val);
    }
    
    public final long getLong(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return 0L;
        }
        return getInt(exceptions);
    }
    
    public final short getShort(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        
        // Values such as 40000 fall outside the short range and raise 6104 instead of being cast.
        int v = getInt(exceptions);
        if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE)
            return (short) v;
        throw exceptions.createException(6104, "22007");
    }

    public final BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }

        return new BigDecimal(getInt(exceptions));
    }
    
    public final boolean getBoolean(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return false;
        }

        // Any nonzero value, including a negative one, reads as true.
        return (0 != getInt(exceptions));
    }
    
    @Override
    public final byte getByte(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        int v = getInt(exceptions);
        if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE)
            return (byte) v;
        throw exceptions.createException(6104, "22007");
    }
    
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        
        return getInt(exceptions);
    }
    
    public float getFloat(BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        
        return getInt(exceptions);
    }
}
