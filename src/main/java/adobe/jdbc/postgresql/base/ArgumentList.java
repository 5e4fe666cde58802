package adobe.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

//
// class ArgumentList
//
// The body of an {oj ...} escape split into its table references (name and optional alias) and
// its ON conditions, for processors that turn an outer join into a table list and a where clause.
// The two lists have separate cursors, each starting before its first entry.
//
public class ArgumentList extends EscapeNode
	{
	private static final String[] JOIN_WORDS = {"LEFT", "RIGHT", "FULL", "INNER", "OUTER", "JOIN", "CROSS"};

	private final List<String[]>	arguments = new ArrayList<String[]>();
	private final List<String>		conditions = new ArrayList<String>();
	private final List<Integer>		indents = new ArrayList<Integer>();
	private int						argumentIndex = -1;
	private int						conditionIndex = -1;

	public ArgumentList(
		SqlNode			node,
		BaseExceptions	gen)
		throws SQLException
		{
		super(node, gen);

		// The body lies between the keyword (second child) and the closing brace (last child).
		List<SqlNode>	items = new ArrayList<SqlNode>();
		SqlNode			child = node.getFirstChild().getNextSibling().getNextSibling();

		for (; child != null && child.getNextSibling() != null; child = child.getNextSibling())
			items.add(child);

		int		i = 0;
		while (i < items.size())
			{
			SqlNode	item = items.get(i);
			String	word = text(item);

			if (item.type == SqlNode.WHITESPACE || isJoinWord(word))
				i++;
			else if (word.equalsIgnoreCase("ON"))
				{
				// The condition runs up to the next join keyword.
				StringBuilder	cond = new StringBuilder();
				for (i++; i < items.size() && !isJoinWord(text(items.get(i))); i++)
					cond.append(text(items.get(i)));
				conditions.add(cond.toString().trim());
				indents.add(Integer.valueOf(arguments.size() - 2));
				}
			else
				{
				// A table reference: a dotted name, then an optional alias.
				StringBuilder	name = new StringBuilder(word);
				for (i++; i + 1 < items.size() && text(items.get(i)).equals("."); i += 2)
					name.append('.').append(text(items.get(i + 1)));
				String	alias = null;
				int		j = skipSpace(items, i);
				if (j < items.size() && text(items.get(j)).equalsIgnoreCase("AS"))
					j = skipSpace(items, j + 1);
				if (j < items.size() && isAlias(text(items.get(j))))
					{
					alias = text(items.get(j));
					i = j + 1;
					}
				arguments.add(new String[] {name.toString(), alias});
				}
			}
		}

	private String text(SqlNode item)
		throws SQLException
		{
		return item.text != null ? item.text : this.formatter.toSql(item, false, this.exceptions);
		}

	private static int skipSpace(List<SqlNode> items, int i)
		{
		while (i < items.size() && items.get(i).type == SqlNode.WHITESPACE)
			i++;
		return i;
		}

	private static boolean isJoinWord(String word)
		{
		for (String w : JOIN_WORDS)
			if (w.equalsIgnoreCase(word))
				return true;
		return false;
		}

	private static boolean isAlias(String word)
		{
		return word.length() > 0 && !isJoinWord(word) && !word.equalsIgnoreCase("ON")
			&& (CharClassifier.isIdentifierStart(word.charAt(0)) || word.charAt(0) == '"');
		}

	public boolean nextArgument()
		{
		return ++argumentIndex < arguments.size();
		}

	public String getArgumentName()
		{
		return arguments.get(argumentIndex)[0];
		}

	// Null when the table reference has no alias.
	public String getArgumentValue()
		{
		return arguments.get(argumentIndex)[1];
		}

	public boolean nextCondition()
		{
		return ++conditionIndex < conditions.size();
		}

	public String getConditionText()
		{
		return conditions.get(conditionIndex);
		}

	// The 0-based position of the join the condition belongs to.
	public int getConditionIndent()
		{
		return indents.get(conditionIndex).intValue();
		}
	}
