package adobe.jdbc.postgresql.base;

//
// class FlagEscape
//
// Payload of a REFRESH_ESCAPE node (0x2016), handed to EscapeProcessor.formatFlagEscape.
//
public class FlagEscape extends EscapeNode
	{
	public FlagEscape(
		SqlNode			node,
		BaseExceptions	gen)
		{
		super(node, gen);
		}
	}
