/*
 * Holds a column's text as raw bytes, in a buffer sized two bytes past the requested length, and
 * converts it on demand. The integer getters parse the whole string with Double.parseDouble, check
 * the target type's range on the double, then cast. getBigDecimal and getFloat parse the text
 * directly. A NULL value yields null for objects and zero or false for primitives.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;

import java.math.BigDecimal;
import java.sql.SQLException;

public class TextValue2 extends AbstractServerMessage 
{
    private static String footprint = "$Revision$";

    public TextValue2 (PostgresConnectionImpl connection, int length)
    {
	super(connection.connection, 156,length + 2);
    }

    public TextValue2(TextValue2 orig)
    {
	super(orig.connection,156,orig.data.length);

	dataLength = orig.dataLength;
	if (dataLength > 0)
	    System.arraycopy(orig.data,0,data,0,orig.dataLength);
	isNull = orig.isNull;
    }

    @Override
    public ColumnValue copy() throws SQLException
    {
        return new TextValue2 (this);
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

	// The numeric getters pass -1, which masks to Integer.MAX_VALUE and so returns the whole text
	// untrimmed.
	length = length & 0x7fffffff;
 	if (length != Integer.MAX_VALUE && length < ret.length())
 	    ret = ret.substring(0,length);

	return ret;
    }

    @Override
    public int getInt (BaseExceptions bx) throws SQLException
    {
        if (isNull)
            return 0;
        double retLong = getDouble(bx);
        // The range is checked on the double, so "3000000000" throws, while a fraction such as
        // "2.9" passes and is truncated toward zero to 2 by the cast.
        if (retLong > Integer.MAX_VALUE || retLong < Integer.MIN_VALUE)
            throw bx.createException(6104);
        return (int) retLong;
    }

   @Override
   public final long getLong (BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return 0;
	// A double is cast directly only below 9e15 in magnitude; larger text is reparsed as a
	// BigDecimal. For example, "9007199254740993" stays exact instead of becoming ...992, and any
	// fraction is dropped by longValue.
	double retLong = getDouble(bx);
	if (retLong > Long.MAX_VALUE || retLong < Long.MIN_VALUE)
	    throw bx.createException(6104);
	// The digits themselves give the value, so NUMERIC values past 2^53 are not rounded.
	return !(Math.abs(retLong) >= 9e15) ? (long) retLong : getBigDecimal(bx).longValue();
    }

   @Override
   public final short getShort (BaseExceptions bx) throws SQLException
   {
       if (isNull)
           return 0;
       double retShort = getDouble(bx);
       if (retShort > Short.MAX_VALUE || retShort < Short.MIN_VALUE)
           throw bx.createException(6104);
       return (short) retShort;
   }

    @Override
    public final BigDecimal getBigDecimal (BaseExceptions bx)
	throws SQLException
    {
	if (isNull)
	    return null;
	else
	    return new BigDecimal(getString(-1,bx));
    }

    /**
     * Goes through getInt, so "0.5" truncates to 0 and yields false, and text past int range
     * throws instead of returning true.
     */
    @Override
    public final boolean getBoolean (BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return false;
	else
	    return (0 != getInt(bx));
    }

    @Override
    public final byte getByte (BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return 0;

	double retByte = getDouble(bx);
	if (retByte > Byte.MAX_VALUE || retByte < Byte.MIN_VALUE)
	    throw bx.createException(6104);
	return (byte) retByte;
    }

    @Override
    public double getDouble (BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return 0.0;
	else
	    return Double.parseDouble(getString(-1,bx));
    }

    @Override
    public float getFloat( BaseExceptions bx ) throws SQLException
    {
	if (isNull)
	    return (float) 0.0;
	else
	    return Float.parseFloat(getString(-1,bx));
    }
}
