/*
 * Reads a double column value sent as an int length followed by the number, where a negative
 * length means SQL NULL.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.DoubleValue;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public class LengthPrefixedValue extends DoubleValue
		implements ServerMessage
{
	private static String footprint = "$Revision$";

	public LengthPrefixedValue(PostgresConnectionImpl connection)
	{
		super(connection.connection, 174);
	}

	@Override
	public void read(InputBuffer inputBuffer)
			throws SQLException
	{
		int i = inputBuffer.readInt();
		// A zero length reads nothing and leaves the previous value in place, flagged as not null.
		if (i > 0) {
			this.value = inputBuffer.readDouble();
		}
		this.isNull = (i < 0);
	}
}
