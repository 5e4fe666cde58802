package adobe.jdbc.postgresql.portal.impl.show;

import java.io.PrintStream;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Column type names for the UI, and the console's grid printer: the rows are read first so each
 * column is as wide as its widest value, then printed between +---+ rules.
 */
public final class ColumnTypeNames
{
	private ColumnTypeNames()
	{
	}

	/** The database's name of the column's type, else the JDBC type's name. */
	public static String describe(ResultSetMetaData md, int col) throws SQLException
	{
		String name = md.getColumnTypeName(col);
		if (name != null && !name.isEmpty()) {
			return name;
		}
		try {
			return JDBCType.valueOf(md.getColumnType(col)).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	/**
	 * Prints the rest of the result set as a grid.
	 *
	 * @param suppressHeader true to print no row of column labels
	 * @return the number of rows printed
	 */
	public static int showGrid(PrintStream out, ResultSet rs, boolean suppressHeader) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		int[] width = new int[cols];
		String[] labels = new String[cols];
		for (int i = 0; i < cols; i++) {
			labels[i] = md.getColumnLabel(i + 1);
			width[i] = suppressHeader ? 1 : Math.max(1, labels[i].length());
		}
		List<String[]> rows = new ArrayList<>();
		while (rs.next()) {
			String[] row = new String[cols];
			for (int i = 0; i < cols; i++) {
				row[i] = printable(rs.getString(i + 1));
				width[i] = Math.max(width[i], row[i].length());
			}
			rows.add(row);
		}
		StringBuilder rule = new StringBuilder("+");
		for (int w : width) {
			rule.append("-".repeat(w)).append('+');
		}
		out.println(rule);
		if (!suppressHeader) {
			printRow(out, labels, width);
			out.println(rule);
		}
		for (String[] row : rows) {
			printRow(out, row, width);
		}
		if (!rows.isEmpty()) {
			out.println(rule);
		}
		out.flush();
		return rows.size();
	}

	/** A value on one line: NULL for null, control characters as spaces. */
	static String printable(String value)
	{
		if (value == null) {
			return "NULL";
		}
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			b.append(Character.isISOControl(c) ? ' ' : c);
		}
		return b.toString();
	}

	private static void printRow(PrintStream out, String[] cells, int[] width)
	{
		StringBuilder line = new StringBuilder("|");
		for (int i = 0; i < cells.length; i++) {
			line.append(cells[i]).append(" ".repeat(width[i] - cells[i].length())).append('|');
		}
		out.println(line);
	}
}
