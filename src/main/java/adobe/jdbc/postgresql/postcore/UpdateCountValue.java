/*
 * Reads an update count from the wire after a four-byte length. A positive length means one int
 * count follows, and a negative length marks the value as NULL.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.CountValue;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class UpdateCountValue extends CountValue implements ServerMessage
{
    private static String footprint = "$Revision$";
    
    public UpdateCountValue(PostgresConnectionImpl connectionImpl) {
        super(connectionImpl.connection,170);
    }
    
    @Override
    public void read(final InputBuffer input) throws SQLException {
        final int length = input.readInt();
        // A zero length reads no count, leaves updateCount unchanged and marks the value as not
        // NULL.
        if (length > 0) {
            this.updateCount = input.readInt();
        }
        this.isNull = (length < 0);
    }
}
