/*
 * Holds a column's text as raw bytes and converts it on demand. getString widens each byte to a
 * char, and every numeric and boolean getter parses the digits through getShort, so each of them
 * works within short range. A NULL value gives null for object results and zero or false for
 * primitives. copy duplicates the bytes, used length and null flag into a fresh buffer of the same
 * capacity.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;

import java.math.BigDecimal;
import java.sql.SQLException;

// The bytes of digits represent values directly as characters,
// and thus can be transformed to short and int values directly.
public class ShortTextValue extends AbstractServerMessage 
{
    private static String footprint = "$Revision$";

    public ShortTextValue (PostgresConnectionImpl connection, int length)
    {
        super(connection.connection, 153,length);
    }

    /**
     * Sizes the new buffer to the original's capacity rather than its used length, then copies
     * only the used bytes.
     */
    public ShortTextValue(ShortTextValue orig)
    {
	super(orig.connection,153,orig.data.length);

	dataLength = orig.dataLength;
	if (dataLength > 0)
	    System.arraycopy(orig.data,0,data,0,orig.dataLength);
	isNull = orig.isNull;
    }

    @Override
    public ColumnValue copy() throws SQLException
    {
        return new ShortTextValue (this);
    }

    @Override
    public String getString( int length, BaseExceptions bx )
	throws SQLException
    {
	if (isNull)
	    return null;

 	char [] chars = new char[dataLength];
 	for ( int i = 0 ; i < dataLength ; i++ )
 	    chars[i] = (char) data[i];
 	String ret = new String(chars);

	// Masking clears the sign bit, so -1 becomes Integer.MAX_VALUE, which means no truncation; any
	// smaller length cuts the string to that many characters.
	length = length & 0x7fffffff;
 	if (length != Integer.MAX_VALUE && length < ret.length())
 	    ret = ret.substring(0,length);

	return ret;
    }

    @Override
    public short getShort (BaseExceptions bx) throws SQLException
    {
	int i = 0;
	short scalar = 0;
	boolean neg = false;

        if (isNull)
            return 0;

	// An optional leading minus is noted and skipped before the digit loop starts.
	if (data[0]=='-')
	{
	    neg = true;
	    i++;
	}
	// Digits are accumulated as a negative number: "123" goes -1, -12, -123 and is then negated.
	// This lets "-32768" parse without passing through +32768, which does not fit a short.
	for (;i < dataLength; i++)
	    scalar = (short) (scalar * 10 - (data[i] -'0'));
	if (neg)
	    return scalar;
	else
	    return (short) -(scalar);
    }

    @Override
    public final int getInt(BaseExceptions bx) throws SQLException
    {
	if (isNull)
	     return 0;

	short s = getShort(bx);
	if (s < Integer.MIN_VALUE || s > Integer.MAX_VALUE)
	    throw bx.createExceptionWithState(6104,"22007");
	return s;
    }

    @Override
    public final BigDecimal getBigDecimal (BaseExceptions bx)
	throws SQLException
    {
	if (isNull)
	    return null;
	else
	    return new BigDecimal(getShort(bx));
    }

    /**
     * Any nonzero parsed value is true, for example "-1" or "7".
     */
    @Override
    public final boolean getBoolean (BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return false;
	else
	    return (0 != getShort(bx));
    }

    @Override
    public long getLong(BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return (long)0;
	return getShort(bx);
    }

    @Override
    public final byte getByte(BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return 0;

	// The value is widened to long before the byte range check, so "200" throws instead of being
	// cast to a byte.
	long s = getShort(bx);
	if (s < Byte.MIN_VALUE || s > Byte.MAX_VALUE)
	    throw bx.createExceptionWithState(6104,"22007");
	return (byte) s;
    }

    @Override
    public double getDouble (BaseExceptions bx)
	throws SQLException
    {
	if (isNull)
	    return 0.0;
	else
	    return (double)getShort(bx);
    }

    @Override
    public float getFloat( BaseExceptions bx )
	throws SQLException
    {
	if (isNull)
	    return 0.0f;
	else
	    return (float) getShort(bx);
    }

}
