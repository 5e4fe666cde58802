package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

//
// class EscapeProcessor
//
public class EscapeProcessor
	{
	private static String footprint =
		"$Revision$";

	protected BaseStatement	expression;
	private String			primaryText;
	private String			secondaryText;

	/**
	 * These are the values getFlagCount may return. The base class always answers KIND_PAIR.
	 */
	protected static final int	KIND_NONE	= 0;
	protected static final int	KIND_SINGLE	= 1;
	protected static final int	KIND_PAIR	= 2;

	protected WarningChain		hostConnection;
	protected BaseExceptions	exceptions;

	//
	// EscapeProcessor()
	//
	public EscapeProcessor()
		{
		}

	//
	// reset()
	//
	public void reset()
		{
		}

	//
	// setConnection(connToUse)
	//
	public void setConnection(
		WarningChain		connToUse)
		{
		this.hostConnection = connToUse;
		}

	//
	// setExceptions(exceptions)
	//
	public void setExceptions(
		BaseExceptions	exceptions)
		{
		this.exceptions = exceptions;
		}

	//
	// setExpression(expression)
	//
	protected void setExpression(
		BaseStatement		expression)
		{
		this.expression = expression;
		}

	//
	// formatRawEscape(rawText)
	//
	public String formatRawEscape(
		RawEscape		rawText)
		throws SQLException
		{
		// Every format method in this class returns null. parseEscape stores whatever an override
		// returns as the primary text, null included.
		return null;
		}

	//
	// formatFunctionEscape(func)
	//
	public String formatFunctionEscape(
		FunctionEscape	func)
		throws SQLException
		{
		return null;
		}

	//
	// formatStringEscape(func)
	//
	public String formatStringEscape(
		DateTimeText	func)
		throws SQLException
		{
		return null;
		}

	//
	// formatOuterJoinEscape(outerExpr)
	//
	public String formatOuterJoinEscape(
		OuterJoinEscape	outerExpr)
		throws SQLException
		{
		return null;
		}

	//
	// formatCallEscape(callExpr)
	//
	public String formatCallEscape(
		CallEscape		callExpr)
		throws SQLException
		{
		return null;
		}

	//
	// formatFlagEscape(flagExpr)
	//
	public String formatFlagEscape(
		FlagEscape		flagExpr)
		throws SQLException
		{
		return null;
		}

	//
	// getFlagCount(kind)
	//
	public int getFlagCount(
		int					kind)
		{
		return KIND_PAIR;
		}

	//
	// formatArgumentList(list)
	//
	public String formatArgumentList(
		ArgumentList	list)
		throws SQLException
		{
		// Entries are joined with ", ", and each is "name value", or just the name when the value
		// is null. For example, (a, "ASC") then (b, null) gives "a ASC, b".
		StringBuilder	ret = new StringBuilder("");
		String			tmpstr1, tmpstr2;
		boolean			first = true;

		// Go through the list and append the values.
		while (list.nextArgument() == true)
			{
			// Get the field and value strings.
			tmpstr1 = list.getArgumentName();
			tmpstr2 = list.getArgumentValue();

			// Add the comma.
			if (first == true)
				first = false;
			else
				ret.append(", ");

			// If there is a value, append it after the field.
			if (tmpstr2 != null)
				{
				ret.append(tmpstr1);
				ret.append(" ");
				ret.append(tmpstr2);
				}

			// else just use the field.
			else
				{
				ret.append(tmpstr1);
				}
			}

		return ret.toString();
		}

	// *** CONDITION ESCAPE PROCESSING STUFF ***

	//
	// appendIndent(buf, indent)
	//
	public void appendIndent(StringBuilder buf, int indent)
		{
		}

	//
	// buildWhereClause(list, whereFilter)
	//
	private final String buildWhereClause(
		ArgumentList	list,
		String			whereFilter)
		{
		// Each condition after the first is joined with " ) AND ", and each join later inserts one
		// " (" at index 6. Index 6 is just after "WHERE ", so a supplied whereFilter must start
		// with a six-character prefix as well. For example, a, b, c with no filter gives "WHERE a
		// ) AND b ) AND c", which becomes "WHERE  ( (a ) AND b ) AND c".
		StringBuilder	whclause;
		StringBuilder	item;
		boolean				first;
		int					parens = 0;

		// If there is no where filter, then start with "WHERE ".
		if (whereFilter == null)
			{
			// Create the buffer and add the initial where clause.
			whclause = new StringBuilder("WHERE ");
			// With no filter, the first condition follows "WHERE " directly. With a filter, every
			// condition gets a join.
			first = true;
			}

		// Else create the new buffer.
		else
			{
			first = false;
			whclause = new StringBuilder(whereFilter);
			}

		// Now write out all of the conditions.
		while (list.nextCondition() == true)
			{
			item = new StringBuilder(list.getConditionText());
			// The base appendIndent does nothing. An override can extend each item before it is
			// joined.
			appendIndent(item, list.getConditionIndent());
			if (first)
				first = false;
			else
				{
				whclause.append(" ) AND ");
				parens++;
				}
			whclause.append(item.toString());
			}

		// Now put in all of the opening parens after the first six
		// characters.
		while (parens != 0)
			{
			// All inserts use the same fixed offset, so every opening paren lands ahead of the
			// first condition and matches one " ) AND ".
			whclause.insert(6, " (");
			parens--;
			}

		return whclause.toString();
		}

	//
	// parseEscape(node, whereFilter)
	//
	// Parses an escaped expression (any one -- string, function, etc).
	//
	public final void parseEscape(
		SqlNode			node,
		String			whereFilter)
		throws SQLException
		{
		// Figure out what state we're in.
		int state = node.type;
		// Every known type replaces primaryText. secondaryText is non-null only for a condition
		// escape, where it holds the where clause.
		switch (state)
			{
			// *** ESCAPED STRING PROCESSING ***

			case EscapeNode.ESCAPE_STRING_BASIC:
			case EscapeNode.ESCAPE_STRING_ALT:
			case EscapeNode.ESCAPE_QUOTED:
				primaryText = formatStringEscape(new DateTimeText(node,exceptions));
				secondaryText = null;
				break;

			// *** FUNCTION PROCESSING ***

			case EscapeNode.ESCAPE_FUNCTION:
				primaryText = formatFunctionEscape(new FunctionEscape(node,exceptions));
				secondaryText = null;
				break;

			case EscapeNode.ESCAPE_CONDITION:
				{
				// Pull out the condition and build the conditions and where
				// clause.
				ArgumentList	list = new ArgumentList(node,exceptions);
				primaryText = formatArgumentList(list);
				// The argument text is formatted first, then the where clause is built from the
				// same list object.
				secondaryText = buildWhereClause(list, whereFilter);
				break;
				}
			case EscapeNode.ESCAPE_LIMIT:
			case EscapeNode.ESCAPE_OFFSET:
				primaryText = formatRawEscape(new RawEscape(node,exceptions));
				secondaryText = null;
				break;

			// *** OUTER JOIN PROCESSING ***

			case EscapeNode.ESCAPE_OUTER_JOIN:
				primaryText = formatOuterJoinEscape(new OuterJoinEscape(node,exceptions));
				secondaryText = null;
				break;

			// *** STORED PROCEDURE CALL PROCESSING ***

			case EscapeNode.ESCAPE_CALL:
				primaryText = formatCallEscape(new CallEscape(node,exceptions));
				secondaryText = null;
				break;

			// *** FLAG PROCESSING ***

			case EscapeNode.ESCAPE_FLAG:
				primaryText = formatFlagEscape(new FlagEscape(node,exceptions));
				secondaryText = null;
				break;
			default:
				// No text field is assigned for an unknown type, so the results of the previous
				// call remain readable.
				UtilDebug.assertTrue("Unknown escape type.", false);
			}
		}

	//
	// getPrimaryText()
	//
	public final String getPrimaryText()
		{
		return primaryText;
		}

	//
	// getSecondaryText()
	//
	public final String getSecondaryText()
		{
		return secondaryText;
		}

	//
	// isDistinct()
	//
	public boolean isDistinct()
		{
		return false;
		}
	}
