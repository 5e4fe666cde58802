package adobe.jdbc.postgresql.base;

//
// class DateTimeText
//
// The {d '...'}, {t '...'} and {ts '...'} escapes. The literal is the third child of the node.
//
public class DateTimeText extends EscapeNode
	{
	public DateTimeText(
		SqlNode			node,
		BaseExceptions	gen)
		{
		super(node, gen);
		}

	//
	// getText()
	//
	// Returns the literal without its enclosing quotes.
	//
	public final String getText()
		{
		String	text = this.node.getFirstChild().getNextSibling().getNextSibling().text;

		if (text.length() >= 2 && text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'')
			text = text.substring(1, text.length() - 1);

		return text;
		}
	}
