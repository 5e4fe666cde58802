/*
 * Holds a timestamp column as text bytes yyyy-mm-dd hh:mm:ss[.fraction], parsed lazily once into
 * numeric fields that the getters turn into Date, Time or Timestamp values. Conversions go through
 * a Calendar cached per instance, or one the caller passes, and each is cleared before use. The
 * text month is one-based and is reduced by one for Calendar and Date. getObject ignores its
 * arguments and returns the Timestamp form.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampValue extends AbstractServerMessage 
{
    private static String footprint = "$Revision$";

    int year, month, day, hours, minutes, seconds, nanos;
    private Calendar calendar;

    public TimestampValue (PostgresConnectionImpl connection, int length)
    {
        super(connection.connection, 160,length);
    }

    public TimestampValue(TimestampValue orig)
    {
	// Sizes the buffer to the original's capacity and copies only the used bytes, length and null
	// flag; the parsed fields and the cached calendar are not copied.
	super(orig.connection,160,orig.data.length);

	dataLength = orig.dataLength;
	if (dataLength > 0)
	    System.arraycopy(orig.data,0,data,0,orig.dataLength);
	isNull = orig.isNull;
    }

    @Override
    public ColumnValue copy() throws SQLException
    {
        return new TimestampValue (this);
    }

    Calendar getCalendar()
    {
	if (calendar == null)
	    calendar = createCalendar();
	return calendar;
    }

    @Override
    public Date getDate(int length, BaseExceptions bx) throws SQLException
    {
	if( isNull )
	    return null;
	parseValue();
	// Uses the Date constructor that takes the year minus 1900 and a zero-based month, which gives
	// midnight of that day in the default zone; the time fields are not used.
	return new Date( year - 1900, month - 1, day );
    }

    Calendar createCalendar()
    {
	return Calendar.getInstance();
    }

    // Goal: yyyy-mm-dd hh:mm:ss[.nnn...]
    void parseValue()
    {
	// The parsed flag is set only after every field is filled, and from then on later getters
	// reuse the fields without reparsing.
	if (parsed)
	    return;

	int p0 = 0;

	year = 0;
	while (data[p0] != '-')
	    year = year * 10 + (data[p0++] - '0');
	++p0; // skip '-'

	month = 0;
	while (data[p0] != '-')
	    month = month * 10 + (data[p0++] - '0');
	++p0; // skip '-'

	day = 0;
	while (data[p0] != ' ')
	    day = day * 10 + (data[p0++] - '0');
	++p0; // skip ' '

	hours = 0;
	while (data[p0] != ':')
	    hours = hours * 10 + (data[p0++] - '0');
	++p0; // skip ':'

	minutes = 0;
	while (data[p0] != ':')
	    minutes = minutes * 10 + (data[p0++] - '0');
	++p0; // skip ':'

	seconds = 0;
	while (p0 < dataLength && data[p0] != '.')
  	    seconds = seconds * 10 + (data[p0++] - '0');

	nanos = 0;
	if (p0 < dataLength && data[p0] == '.')
	{
	    ++p0;
	    // Every remaining byte is taken as a fraction digit. For example, ".123" gives digs 3 and
	    // nn 123, and scaling by 10^(9-3) yields 123000000 nanos.
	    int digs = dataLength - p0;
	    int nn = 0;
	    for ( int i = 1 ; i <= digs ; i++ )
		nn = nn * 10 + (data[p0++] - '0');
	    // nanos must include all leading zeros
	    nanos = nn;
	    for ( int dg = 9-digs ; dg > 0 ; dg-- )
		nanos *= 10;
	}

	parsed = true;
    }

    @Override
    public String getString(int length, BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return null;

	length &= 0x7fffffff;
	int l = length < dataLength ? length : dataLength;
	char [] chars = new char[l];
	for ( int i = 0 ; i < l ; i++ )
	    chars[i] = (char) data[i];
	return new String(chars, 0, l);
    }

    @Override
    public Time getTime(int length, BaseExceptions bx ) throws SQLException
    {
	if (isNull)
	    return null;

	parseValue();

	Calendar calendar = getCalendar();
	calendar.clear();
	// Unlike TimeValue, this Time keeps the full date as well as the time of day, with nanos cut
	// to milliseconds.
	calendar.set(year, month-1, day, hours, minutes, seconds);
	calendar.set(Calendar.MILLISECOND, nanos/1000000);
	return new Time(calendar.getTimeInMillis());
    }

    @Override
    public Timestamp getTimestamp(BaseExceptions bx)
    {
	if (isNull)
	    return null;

	parseValue();

	Calendar calendar = getCalendar();
	calendar.clear();
	calendar.set(year, month-1, day, hours, minutes, seconds);

	// Convert to timestamp, and overwrite Nanos field
	Timestamp ts = new Timestamp(calendar.getTimeInMillis());
	// Replaces the milliseconds, which the cleared calendar left at 0, with the full nanosecond
	// fraction.
	ts.setNanos(nanos);
	return ts;
    }

    @Override
    public Timestamp getTimestamp( Calendar calendar, BaseExceptions bx )
	throws SQLException
    {
	if (isNull)
	    return null;

	parseValue();

	// Uses the caller's calendar and zone instead of the cached one; it is cleared and
	// overwritten.
	calendar.clear();
	calendar.set(year, month-1, day, hours, minutes, seconds);

	// Convert to timestamp, and overwrite Nanos field
	Timestamp ts = new Timestamp(calendar.getTimeInMillis());
	ts.setNanos(nanos);
	return ts;
    }


    @Override
    public Object getObject( int length, int typeid, int mxsz, BaseConnection conn, BaseExceptions bx )
	throws SQLException
    {
	return getTimestamp(bx);
    }
}
