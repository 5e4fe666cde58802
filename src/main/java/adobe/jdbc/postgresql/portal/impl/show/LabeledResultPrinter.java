package adobe.jdbc.postgresql.portal.impl.show;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Prints a result set one value a line, as "label : value" with the labels padded to one width.
 * Each row starts with a "Row n" line unless the header is suppressed.
 */
public final class LabeledResultPrinter
{
	private LabeledResultPrinter()
	{
	}

	/**
	 * @param suppressHeader true to print no "Row n" lines
	 * @return the number of rows printed
	 */
	public static int showLabeled(PrintStream out, ResultSet rs, boolean suppressHeader) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		String[] labels = new String[cols];
		int width = 0;
		for (int i = 0; i < cols; i++) {
			labels[i] = md.getColumnLabel(i + 1);
			width = Math.max(width, labels[i].length());
		}
		int rows = 0;
		while (rs.next()) {
			rows++;
			if (!suppressHeader) {
				out.println("Row " + rows);
			}
			for (int i = 0; i < cols; i++) {
				out.println(labels[i] + " ".repeat(width - labels[i].length()) + " : "
					+ ColumnTypeNames.printable(rs.getString(i + 1)));
			}
		}
		out.flush();
		return rows;
	}
}
