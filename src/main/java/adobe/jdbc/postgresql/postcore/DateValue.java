/*
 * Holds a date column value as the ASCII text of the date and converts it on demand to a string,
 * bytes, java.sql.Date or Timestamp. Each date getter first calls parseDate, which splits the
 * buffer into year, month and day and marks the value parsed so later calls skip the work. A
 * Calendar is then cleared and set to that day at midnight, and its millisecond time builds the
 * result. That Calendar is either one the caller passes or one created lazily and kept for reuse.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.util.CharsetConverter;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class DateValue extends AbstractServerMessage
{
	private static String footprint = "$Revision$";
	private Calendar calendar;
	int year;
	int month;
	int day;

	public DateValue(PostgresConnectionImpl connection, int initialCapacity)
	{
		super(connection.connection, 157, initialCapacity);
	}

	/**
	 * Sizes the new buffer to the source's capacity but copies only its first dataLength bytes and
	 * the null flag; year, month, day and the calendar are not carried over.
	 */
	public DateValue(DateValue value) {
		super(value.connection, 157, value.data.length);
		this.dataLength = value.dataLength;
		if (this.dataLength > 0) {
			System.arraycopy(value.data, 0, this.data, 0, value.dataLength);
		}
		this.isNull = value.isNull;
	}

	@Override
	public ColumnValue copy() throws SQLException
	{
		return new DateValue(this);
	}

	/**
	 * Builds the calendar on first use and keeps it, so every getter without a caller calendar
	 * shares and mutates this one instance.
	 */
	Calendar getCalendar()
	{
		if (this.calendar == null) {
			this.calendar = createCalendar();
		}
		return this.calendar;
	}

	Calendar createCalendar() {
		return Calendar.getInstance();
	}

	// Parses the ASCII "year-month-day" text in the buffer
	void parseDate() {
		if (this.parsed) {
			return;
		}
		int i = 0;
		this.year = 0;
		// Each digit is the byte minus the code of '0', accumulated up to the first hyphen; month
		// is read up to the second hyphen and day runs to dataLength.
		while (this.data[i] != 45)
			this.year = (this.year * 10 + (this.data[(i++)] - 48));
		this.month = 0;
		i++;
		while (this.data[i] != 45)
			this.month = (this.month * 10 + (this.data[(i++)] - 48));
		this.day = 0;
		for (i++; i < this.dataLength; i++)
			this.day = (this.day * 10 + (this.data[i] - 48));
		this.parsed = true;
	}

	@Override
	public String getString(int size, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		// Clearing the sign bit turns a -1 size into Integer.MAX_VALUE, which is then clamped to
		// dataLength; each byte is widened straight to a char with no charset decoding.
		size &= Integer.MAX_VALUE;
		if (size >= this.dataLength) {
			size = this.dataLength;
		}
		char[] arr = new char[size];
		for (int i = 0; i < size; i++) {
			arr[i] = ((char)this.data[i]);
		}
		return new String(arr, 0, size);
	}

	@Override
	public byte[] getBytes(int maxLength, CharsetConverter converter,
			BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		try
		{
			int intSize;
			// A limit of -1, or one at least dataLength, returns every byte; a smaller limit keeps
			// only the leading bytes.
			if ((maxLength == -1) || (this.dataLength <= maxLength)) {
				intSize = this.dataLength;
			}
			else {
				intSize = maxLength;
			}
			byte[] arr = new byte[intSize];
			System.arraycopy(this.data, 0, arr, 0, intSize);
			return arr;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public Date getDate(int maxLength, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		parseDate();
		Calendar cal = getCalendar();
		// Clearing first drops any time fields left from an earlier use, and month is lowered by
		// one because Calendar months start at zero, so text month 3 becomes index 2.
		cal.clear();
		cal.set(this.year, this.month - 1, this.day);
		return new Date(cal.getTimeInMillis());
	}

	@Override
	public Date getDate(int maxLength, Calendar cal, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		parseDate();
		// The caller's calendar is cleared and left set to the parsed day, so its time zone
		// decides which instant the date stands for.
		cal.clear();
		cal.set(this.year, this.month - 1, this.day);
		return new Date(cal.getTimeInMillis());
	}

	@Override
	public Timestamp getTimestamp(BaseExceptions exceptionHandler) {
		if (this.isNull) {
			return null;
		}
		parseDate();
		Calendar cal = getCalendar();
		cal.clear();
		cal.set(this.year, this.month - 1, this.day);
		return new Timestamp(cal.getTimeInMillis());
	}

	@Override
	public Timestamp getTimestamp(Calendar cal, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		parseDate();
		cal.clear();
		cal.set(this.year, this.month - 1, this.day);
		return new Timestamp(cal.getTimeInMillis());
	}
}
