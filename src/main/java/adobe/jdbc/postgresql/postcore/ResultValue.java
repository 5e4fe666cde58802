/*
 * Decodes an eight-byte long column value after its four-byte length prefix; a negative length
 * marks NULL, and a zero length leaves longValue as it was.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.LongColumnValue;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class ResultValue extends LongColumnValue
    implements ServerMessage
{
    private static String footprint = "$Revision$";

    public ResultValue(PostgresConnectionImpl bc)
    {
        super(bc.connection, 171);
    }

    @Override
    public void read(InputBuffer in)
        throws SQLException
    {
        int sz = in.readInt();
        if (sz > 0)
        {
            longValue = in.readLong();
        }
        isNull = sz < 0;
    }
}
