/*
 * Reads one column value from the input buffer as a signed length followed by a short. A negative
 * length marks SQL NULL, and a zero length leaves the previous short unchanged.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ShortColumnValue;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class ArrayValue extends ShortColumnValue implements ServerMessage 
{
    private static String footprint = "$Revision$";
    public ArrayValue( PostgresConnectionImpl postCon )
    {
	super(postCon.connection,169);
    }
    @Override
    public void read( InputBuffer is ) throws SQLException
    {
	int length = is.readInt();
	if(length>0)
	    {
		shortValue = is.readShort();
	    }
	isNull = length < 0;
    }
}
