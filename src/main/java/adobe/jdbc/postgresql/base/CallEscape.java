package adobe.jdbc.postgresql.base;

//
// class CallEscape
//
// Payload of a NATIVE_ESCAPE node (0x2015), handed to EscapeProcessor.formatCallEscape.
//
public class CallEscape extends EscapeNode
	{
	public CallEscape(
		SqlNode			node,
		BaseExceptions	gen)
		{
		super(node, gen);
		}
	}
