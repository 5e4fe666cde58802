/*
 * Wraps one parsed escape node together with the exception generator and a fresh SqlTextBuilder,
 * so subclasses can read the node's children and render them as SQL text; getNodeType exposes the
 * wrapped node's type code.
 */
package adobe.jdbc.postgresql.base;

//
// class EscapeNode
//
public class EscapeNode
	{
	private static String footprint =
		"$Revision$";

	/**
	 * EscapeProcessor.parseEscape compares a node's type with each of these codes by equality to
	 * choose the wrapper class it builds.
	 */
	public static final int ESCAPE_STRING_BASIC		= 0x2001;
	public static final int ESCAPE_STRING_ALT		= 0x2002;
	public static final int ESCAPE_QUOTED			= 0x2004;
	public static final int ESCAPE_FUNCTION			= 0x2008;
	public static final int ESCAPE_CONDITION		= 0x2010;
	public static final int ESCAPE_LIMIT			= 0x2011;
	public static final int ESCAPE_OFFSET			= 0x2012;
	public static final int ESCAPE_OUTER_JOIN		= 0x2014;
	public static final int ESCAPE_CALL				= 0x2015;
	public static final int ESCAPE_FLAG				= 0x2016;

	BaseExceptions		exceptions;
	SqlTextBuilder		formatter;
	SqlNode				node;

	//
	// EscapeNode(node, gen)
	//
	public EscapeNode(
		SqlNode			node,
		BaseExceptions	gen)
		{
		this.node = node;
		this.exceptions = gen;
		// Each wrapper gets its own builder, which EscapeParameterList.formatNode uses to render
		// parameter nodes.
		this.formatter = new SqlTextBuilder();
		}

	//
	// getNodeType()
	//
	public final int getNodeType()
		{
		return this.node.type;
		}
	}
