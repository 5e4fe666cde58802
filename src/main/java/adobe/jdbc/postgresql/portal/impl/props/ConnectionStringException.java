package adobe.jdbc.postgresql.portal.impl.props;

/**
 * A connection string that cannot be parsed, with the offset where parsing stopped.
 */
public class ConnectionStringException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int offset;

	public ConnectionStringException(String message, int offset)
	{
		super(message + " at offset " + offset);
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}
}
