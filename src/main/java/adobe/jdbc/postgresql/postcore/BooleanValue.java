/*
 * Decodes a boolean column value: a four-byte length, then, for a positive length, one byte that
 * is true only when it is the character 't'. A negative length marks NULL.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BooleanColumnValue;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class BooleanValue extends BooleanColumnValue
    implements ServerMessage
{
    private static String footprint = "$Revision$";

    public BooleanValue(PostgresConnectionImpl bc)
    {
        super(bc.connection, 152);
    }

    @Override
    public void read(InputBuffer in)
        throws SQLException
    {
        int sz = in.readInt();
        if (sz > 0)
        {
            booleanValue = in.readByte() == 116;
        }
        isNull = sz < 0;
    }
}
