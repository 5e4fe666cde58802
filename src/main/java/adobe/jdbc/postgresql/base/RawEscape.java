package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

//
// class RawEscape
//
// The {call name(args)} and {? = call name(args)} escapes. The children of the node are the
// opening brace, for {? = call} the return marker and the equals sign, the call keyword, a node
// holding the routine name, a node holding the argument list and the closing brace.
//
public class RawEscape extends EscapeParameterList
	{
	SqlNode	nameNode;

	public RawEscape(
		SqlNode			node,
		BaseExceptions	gen)
		{
		super(node, gen);
		}

	//
	// initParameterNode()
	//
	// Runs inside the super constructor, so it sets nameNode, which has no initialiser.
	//
	@Override
	void initParameterNode()
		{
		SqlNode	child = this.node.getFirstChild();

		while (child != null && !(child.text != null && child.text.trim().equalsIgnoreCase("call")))
			child = child.getNextSibling();

		if (child != null)
			{
			this.nameNode = child.getNextSibling();
			if (this.nameNode != null && this.nameNode.getNextSibling() != null)
				this.paramNode = this.nameNode.getNextSibling().getFirstChild();
			}
		}

	//
	// getProcedureName()
	//
	// The routine name as written, for example s.f or "MyProc".
	//
	public final StringBuilder getProcedureName()
		{
		StringBuilder	ret = new StringBuilder();

		try
			{
			if (this.nameNode != null)
				ret.append(this.formatter.toSql(this.nameNode, false, this.exceptions).trim());
			}
		catch (SQLException e)
			{
			// An unreadable name is returned empty.
			}

		return ret;
		}
	}
