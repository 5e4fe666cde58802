/*
 * Reads one column value from the input buffer as a signed length followed by a float. A negative
 * length marks SQL NULL, and a zero length leaves the previous float unchanged.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.FloatColumnValue;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class BinaryValue extends FloatColumnValue implements ServerMessage 
{
    private static String footprint = "$Revision$";
    public BinaryValue( PostgresConnectionImpl postCon )
    {
	super(postCon.connection, 173);
    }
    @Override
    public void read( InputBuffer is ) throws SQLException
    {
	int length = is.readInt();
	if(length>0)
	    {
		floatValue = is.readFloat();
	    }
	isNull = length < 0;
    }
}
