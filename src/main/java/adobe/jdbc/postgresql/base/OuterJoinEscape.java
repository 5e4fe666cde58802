/*
 * Reads the outer-join operator from the third child of an outer-join escape node.
 */
package adobe.jdbc.postgresql.base;

//
// class OuterJoinEscape
//
public class OuterJoinEscape extends EscapeNode
	{
	private static String footprint =
		"$Revision$";

	//
	// OuterJoinEscape(node, gen)
	//
	public OuterJoinEscape(
		SqlNode			node,
		BaseExceptions	gen)
		{
		super(node, gen);
		}

	//
	// getOperatorChar()
	//
	public final char getOperatorChar()
		{
		char			ret = 0;
		SqlNode		node = this.node;

		// Now pull out the operator.
		node = node.getFirstChild();
		node = node.getNextSibling();
		node = node.getNextSibling();
		// Only a three-character text counts, and its middle character is returned; for example,
		// "(+)" gives '+'. Text of any other length returns char 0.
		if (node.text.length() == 3)
			ret = node.text.charAt(1);

		return ret;
		}
	}
