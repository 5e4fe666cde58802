/*
 * Interprets a function escape node. The third child holds the function name, and the children of
 * the fourth child are the parameters. The superclass constructor stores the node and then calls
 * the initParameterNode override here, so paramNode is set before any parameter method runs.
 * getFunctionCall joins the name with EscapeParameterList.getParameterList. getFunctionIndex maps
 * a name to its position in FUNCTION_NAMES without regard to case.
 */
package adobe.jdbc.postgresql.base;

//
// class FunctionEscape
//
public class FunctionEscape extends EscapeParameterList
	{
	private static String footprint =
		"$Revision$";

	//
	// Escape function names and types.
	//
	public static final String [] FUNCTION_NAMES =
		{
		"ABS",				"ACOS",				"ASCII",			"ASIN",
		"ATAN",				"ATAN2",			"BIT_LENGTH",		"CEILING",
		"CHAR",				"CHAR_LENGTH",		"CHARACTER_LENGTH",	"CONCAT",
		"CONVERT",			"COS",				"COT",				"CURDATE",
		"CURRENT_DATE",		"CURRENT_TIME", 	"CURRENT_TIMESTAMP","CURTIME",
		"DATABASE",			"DAYNAME",			"DAYOFMONTH",		"DAYOFWEEK",
		"DAYOFYEAR",		"DEGREES",			"DIFFERENCE",		"EXP",
		"EXTRACT",			"FLOOR",			"HOUR",				"IFNULL",
		"INSERT",			"LCASE",			"LEFT",				"LENGTH",
		"LOCATE",			"LOG",				"LOG10",			"LTRIM",
		"MINUTE",			"MOD",				"MONTH",			"MONTHNAME",
		"NOW",				"OCTET_LENGTH",		"PI",				"POSITION",
		"POWER",			"QUARTER",			"RADIANS",			"RAND",
		"REPEAT",			"REPLACE",			"RIGHT",			"ROUND",
		"RTRIM",			"SECOND",			"SIGN",				"SIN",
		"SOUNDEX",			"SPACE",			"SQRT",				"SUBSTRING",
		"TAN",				"TIMESTAMPADD",		"TIMESTAMPDIFF",	"TRUNCATE",
		"UCASE",			"USER",				"WEEK",				"YEAR",
		"ATANH",			"COSH",				"SINH",				"TANH"
		};

	/**
	 * FUNC_UNKNOWN is what getFunctionIndex returns when nothing matches. Every other constant
	 * equals the array position of the same name; for example, FUNC_CONCAT is 11 and
	 * FUNCTION_NAMES[11] is "CONCAT". A new name must be added to both lists at the same position.
	 */
	public static final int		FUNC_UNKNOWN			= -1;
	public static final int		FUNC_ABS				= 0;
	public static final int		FUNC_ACOS				= 1;
	public static final int		FUNC_ASCII				= 2;
	public static final int		FUNC_ASIN				= 3;
	public static final int		FUNC_ATAN				= 4;
	public static final int		FUNC_ATAN2				= 5;
	public static final int		FUNC_BIT_LENGTH			= 6;
	public static final int		FUNC_CEILING			= 7;
	public static final int		FUNC_CHAR				= 8;
	public static final int		FUNC_CHAR_LENGTH		= 9;
	public static final int		FUNC_CHARACTER_LENGTH	= 10;
	public static final int		FUNC_CONCAT				= 11;
	public static final int		FUNC_CONVERT			= 12;
	public static final int		FUNC_COS				= 13;
	public static final int		FUNC_COT				= 14;
	public static final int		FUNC_CURDATE			= 15;
	public static final int		FUNC_CURRENT_DATE		= 16;
	public static final int		FUNC_CURRENT_TIME		= 17;
	public static final int		FUNC_CURRENT_TIMESTAMP	= 18;
	public static final int		FUNC_CURTIME			= 19;
	public static final int		FUNC_DATABASE			= 20;
	public static final int		FUNC_DAYNAME			= 21;
	public static final int		FUNC_DAYOFMONTH			= 22;
	public static final int		FUNC_DAYOFWEEK			= 23;
	public static final int		FUNC_DAYOFYEAR			= 24;
	public static final int		FUNC_DEGREES			= 25;
	public static final int		FUNC_DIFFERENCE			= 26;
	public static final int		FUNC_EXP				= 27;
	public static final int		FUNC_EXTRACT			= 28;
	public static final int		FUNC_FLOOR				= 29;
	public static final int		FUNC_HOUR				= 30;
	public static final int		FUNC_IFNULL				= 31;
	public static final int		FUNC_INSERT				= 32;
	public static final int		FUNC_LCASE				= 33;
	public static final int		FUNC_LEFT				= 34;
	public static final int		FUNC_LENGTH				= 35;
	public static final int		FUNC_LOCATE				= 36;
	public static final int		FUNC_LOG				= 37;
	public static final int		FUNC_LOG10				= 38;
	public static final int		FUNC_LTRIM				= 39;
	public static final int		FUNC_MINUTE				= 40;
	public static final int		FUNC_MOD				= 41;
	public static final int		FUNC_MONTH				= 42;
	public static final int		FUNC_MONTHNAME			= 43;
	public static final int		FUNC_NOW				= 44;
	public static final int		FUNC_OCTET_LENGTH		= 45;
	public static final int		FUNC_PI					= 46;
	public static final int		FUNC_POSITION			= 47;
	public static final int		FUNC_POWER				= 48;
	public static final int		FUNC_QUARTER			= 49;
	public static final int		FUNC_RADIANS			= 50;
	public static final int		FUNC_RAND				= 51;
	public static final int		FUNC_REPEAT				= 52;
	public static final int		FUNC_REPLACE			= 53;
	public static final int		FUNC_RIGHT				= 54;
	public static final int		FUNC_ROUND				= 55;
	public static final int		FUNC_RTRIM				= 56;
	public static final int		FUNC_SECOND				= 57;
	public static final int		FUNC_SIGN				= 58;
	public static final int		FUNC_SIN				= 59;
	public static final int		FUNC_SOUNDEX			= 60;
	public static final int		FUNC_SPACE				= 61;
	public static final int		FUNC_SQRT				= 62;
	public static final int		FUNC_SUBSTRING			= 63;
	public static final int		FUNC_TAN				= 64;
	public static final int		FUNC_TIMESTAMPADD		= 65;
	public static final int		FUNC_TIMESTAMPDIFF		= 66;
	public static final int		FUNC_TRUNCATE			= 67;
	public static final int		FUNC_UCASE				= 68;
	public static final int		FUNC_USER				= 69;
	public static final int		FUNC_WEEK				= 70;
	public static final int		FUNC_YEAR				= 71;
	/**
	 * These four break the alphabetical order because they sit after YEAR at the end of the array,
	 * so their indices run from 72 to 75.
	 */
	public static final int		FUNC_ATANH				= 72;
	public static final int		FUNC_COSH				= 73;
	public static final int		FUNC_SINH				= 74;
	public static final int		FUNC_TANH				= 75;

	//
	// FunctionEscape(node, gen)
	//
	public FunctionEscape(
		SqlNode			node,
		BaseExceptions	gen)
		{
		// EscapeNode's constructor runs first and sets this.node, which initParameterNode below
		// depends on.
		super(node, gen);
		}

	//
	// getFunctionIndex(funcstr)
	//
	protected static int getFunctionIndex(
		String			funcstr)
		{
		int				i;
		// The search is linear and keeps the first match. "concat" gives 11, while "foo" leaves
		// ret at -1. A null funcstr throws NullPointerException on the first comparison.
		int				ret = FUNC_UNKNOWN;

		// Make a search for the strings specified.
		for (i = 0; i < FUNCTION_NAMES.length; i++)
			{
			if (funcstr.equalsIgnoreCase(FUNCTION_NAMES[i]) == true)
				{
				ret = i;
				break;
				}
			}

		return ret;
		}

	//
	// getFunctionType()
	//
	public final int getFunctionType()
		{
		SqlNode 			name = this.node;

		// The function name is the third child of this node.
		name = this.node.getFirstChild().getNextSibling().getNextSibling();

		// This is the parser's type code for the name child, not a FUNC_* index; to get the index,
		// pass getFunctionName to getFunctionIndex.
		return name.type;
		}

	//
	// getFunctionName()
	//
	public final String getFunctionName()
		{
		SqlNode 			name = this.node;

		// The function name is the third child of this node.
		name = this.node.getFirstChild().getNextSibling().getNextSibling();

		// The name is returned exactly as written in the escape, with its original case.
		return name.text;
		}

	//
	// getFunctionCall()
	//
	public final String getFunctionCall()
		{
		// A name CONCAT with parameters a and b, separated by a COMMA node, gives "CONCAT(a, b)".
		// With no parameters the result is "CONCAT()".
		return (this.getFunctionName() + "(" + this.getParameterList() + ")");
		}

	//
	// initParameterNode()
	//
	@Override
	void initParameterNode()
		{
		// The parameters are the children of the fourth child of this node.
		this.paramNode = this.node.getFirstChild();
		// This step and the next two advance from the first child to the fourth child of the node.
		this.paramNode = this.paramNode.getNextSibling();
		this.paramNode = this.paramNode.getNextSibling();
		this.paramNode = this.paramNode.getNextSibling();
		// The parameter walk starts at the fourth child's first child. If that child has no
		// children and getFirstChild yields null, the loops in EscapeParameterList stop at once
		// and report zero parameters.
		this.paramNode = this.paramNode.getFirstChild();
		}
	}
