package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

//
// class EscapeParameterList
//
class EscapeParameterList extends EscapeNode
	{
	private static String footprint =
		"$Revision$";

	SqlNode	paramNode;

	//
	// EscapeParameterList(node, gen)
	//
	public EscapeParameterList(
		SqlNode			node,
		BaseExceptions	gen)
		{
		super(node, gen);
		// This runs inside the base constructor chain, before any subclass constructor body. An
		// override may rely only on node, not on its own fields.
		initParameterNode();
		}

	//
	// getParameterCount()
	//
	public final int getParameterCount()
		{
		int		count = 0;
		SqlNode	node = this.paramNode;

		// Iterate through all of the children and grab the text.
		while (node != null)
			{
			// Increment the counter if this is a parameter (node type ESCAPE_PARAMETER).
			if (node.type == SqlNode.ESCAPE_PARAMETER)
				count++;

			// Move to the next node.
			node = node.getNextSibling();
			}

		return count;
		}

	//
	// getParameterText(idx)
	//
	public final StringBuilder getParameterText(int idx)
		{
		// idx counts parameters from 1 and skips separators. Null comes back when there are fewer
		// than idx parameters, or when idx is 0 or negative.
		StringBuilder	ret = null;
		int			paramcount = 0;
		SqlNode		node = this.paramNode;

		// Iterate through all of the children and grab the text.
		while (node != null)
			{
			// Append the text to the buffer.
			if (node.type == SqlNode.ESCAPE_PARAMETER)
				{
				paramcount++;
				if (paramcount == idx)
					{
					ret = new StringBuilder();
					ret.append(this.formatNode(node));
					break;
					}
				}

			// Move to the next node.
			node = node.getNextSibling();
			}

		return ret;
		}

	//
	// getParameterList()
	//
	public final String getParameterList()
		{
		StringBuilder	strbuf = new StringBuilder();
		// Parameters keep their tree order. Node types other than parameters and separators add
		// nothing to the list.
		SqlNode		node = this.paramNode;

		// Iterate through all of the children and grab the text.
		while (node != null)
			{
			// Append the text to the buffer.
			if (node.type == SqlNode.ESCAPE_PARAMETER)
				strbuf.append(this.formatNode(node));

			// Separator nodes (type COMMA) become commas.
			else if (node.type == SqlNode.COMMA)
				strbuf.append(", ");

			// Move to the next node.
			node = node.getNextSibling();
			}

		return strbuf.toString();
		}

	//
	// initParameterNode()
	//
	// Locates the first parameter node; subclasses override this.
	//
	void initParameterNode()
		{
		}

	//
	// formatNode(node)
	//
	private String formatNode(SqlNode node)
		{
		String		ret;

		// Format the argument.
		try
			{
			ret = formatter.toSql(node, false, exceptions);
			}
		catch (SQLException e)
			{
			// A formatting failure is passed on as an unchecked exception, since the callers do not
			// declare SQLException.
			throw new IllegalStateException(e.getMessage(), e);
			}

		return ret;
		}
	}
