package adobe.jdbc.postgresql.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Prints a result set as delimiter-separated values, one row a line. A value that holds the
 * delimiter, a quote or a line break is quoted, with its quotes doubled; null prints as nothing.
 */
public final class DelimitedResultPrinter
{
	private DelimitedResultPrinter()
	{
	}

	/**
	 * @param suppressHeader true to print no line of column labels
	 * @return the number of rows printed
	 */
	public static int showDelimited(PrintStream out, ResultSet rs, boolean suppressHeader, char delimiter)
		throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		if (!suppressHeader) {
			String[] labels = new String[cols];
			for (int i = 0; i < cols; i++) {
				labels[i] = md.getColumnLabel(i + 1);
			}
			printLine(out, labels, delimiter);
		}
		int rows = 0;
		String[] values = new String[cols];
		while (rs.next()) {
			for (int i = 0; i < cols; i++) {
				values[i] = rs.getString(i + 1);
			}
			printLine(out, values, delimiter);
			rows++;
		}
		out.flush();
		return rows;
	}

	private static void printLine(PrintStream out, String[] values, char delimiter)
	{
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				line.append(delimiter);
			}
			String v = values[i];
			if (v == null) {
				continue;
			}
			if (v.indexOf(delimiter) >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
				line.append('"').append(v.replace("\"", "\"\"")).append('"');
			} else {
				line.append(v);
			}
		}
		out.println(line);
	}
}
