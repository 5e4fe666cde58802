package com.ellefen.portal.logging;

import adobe.jdbc.postgresql.portal.impl.show.DelimitedResultPrinter;
import adobe.jdbc.postgresql.portal.impl.show.ColumnTypeNames;
import adobe.jdbc.postgresql.portal.impl.show.LabeledResultPrinter;
import adobe.jdbc.postgresql.portal.impl.show.DurationFormatter;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Utilities for printing to output streams. */
public class Show {
	
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private Show() {
	}

	/**
	 * Print a SQL result set as delimiter separated values.
	 * @param out Stream to use for the output.
	 * @param rs  ResultSet to print.
	 * @param suppressHeader Should header row be suppressed.
	 * @param delimiter The delimiter character to use
	 * @return The number of rows printed.
	 */
	public static int showDelimited(PrintStream out, ResultSet rs,
							        boolean suppressHeader, char delimiter) throws SQLException {
		// Each method hands its arguments on unchanged, so the returned row count is whatever the
		// delegate reports.
		return DelimitedResultPrinter.showDelimited(out, rs, suppressHeader, delimiter);

	}
	
	/**
	 * Print a SQL result set as labeled value format
	 * @param out Stream to use for the output.
	 * @param rs  ResultSet to print.
	 * @param suppressHeader Should header row be suppressed.
	 * @return The number of rows printed.
	 */
	public static int showLabeled(PrintStream out, ResultSet rs, boolean suppressHeader) throws SQLException {
		return  LabeledResultPrinter.showLabeled(out, rs, suppressHeader);
	}
	
	/** 
	 * Print the contents of a result set in a grid like format.
	 * @param out Stream to use for the output.
	 * @param rs  ResultSet to print.
	 * @param suppressHeader Should header row be suppressed.
	 * @return The number of rows printed.
	 */
	public static int showGrid(PrintStream out, ResultSet rs, boolean suppressHeader) throws SQLException {
		// Grid output goes to ColumnTypeNames, not to one of the printer classes.
		return ColumnTypeNames.showGrid(out, rs, suppressHeader);
	}
	
	/** 
	 * Return a string containing the duration in a pretty format. */
	public static String duration(long diff) {
		// diff is passed on as given, and DurationFormatter decides its unit and format.
		return DurationFormatter.duration(diff);
	}
	
}
