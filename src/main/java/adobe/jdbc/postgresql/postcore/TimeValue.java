/*
 * Holds a time-of-day column as text bytes hh:mm:ss[.fraction] and parses it lazily into hours,
 * minutes, seconds and nanos the first time a getter needs them; the parsed flag stops later calls
 * from reparsing. Getters build results from those fields on the fixed epoch day, either through a
 * Calendar cached per instance or through one the caller passes, and clear it before each use.
 * validateDateTime is a static range check whose message comes from a static field that the
 * connection-based constructor refills.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimeValue extends AbstractServerMessage 
{
    private static String footprint = "$Revision$";

    /**
     * Shared by all instances and loaded from the connection's message catalog by the
     * connection-based constructor. It stays null until one such instance has been built.
     */
    private static String rangeErrorMessage;

    /**
     * Created lazily by getCalendar and reused by getTimestamp and the two-argument getTime, which
     * clear it first so no earlier fields leak in.
     */
    private Calendar calendar;

    int hours, minutes, seconds, nanos;

    public TimeValue (PostgresConnectionImpl connection, int length)
    {
        super(connection.connection, 158,length);
	rangeErrorMessage = connection.exceptions.getMessage(6187,null);
    }

    /**
     * Copies only the raw bytes, used length and null flag; the parsed time fields and the cached
     * calendar are not copied.
     */
    public TimeValue(TimeValue orig)
    {
	super(orig.connection,158,orig.data.length);

	dataLength = orig.dataLength;
	if (dataLength > 0)
	    System.arraycopy(orig.data,0,data,0,orig.dataLength);
	isNull = orig.isNull;
    }

    @Override
    public ColumnValue copy() throws SQLException
    {
        return new TimeValue (this);
    }

    Calendar getCalendar()
    {
	if (calendar == null)
	    calendar = createCalendar();
	return calendar;
    }

    Calendar createCalendar()
    {
	return Calendar.getInstance();
    }

    // Goal: hh:mm:ss[.ff....]
    // fraction is anything up to and including '.' [0-9]* and ends with either '-', '+', or end-of-array.
    void parseValue()
    {
	if (parsed)
	    return;

	int p0 = 0;

	hours = 0;
	while (data[p0] != ':')
	    hours = hours * 10 + (data[p0++] - '0');
	++p0; // skip ':'

	minutes = 0;
	while (data[p0] != ':')
	    minutes = minutes * 10 + (data[p0++] - '0');
	++p0; // skip ':'

	seconds = 0;
	// Seconds end at '.' or at the end of the data, so "12:34:56" leaves nanos at 0.
	while (p0 < dataLength && data[p0] != '.')
  	    seconds = seconds * 10 + (data[p0++] - '0');

	nanos = 0;
	if (p0 < dataLength && data[p0] == '.')
	{
	    p0++;
	    int nnn = 0;
	    boolean overflow = false;
	    int digCount = 0;
	    // More than 9 digits in the fraction of a second would
	    // overflow the nanos field, so the trailing digits are ignored.
		while (p0 < dataLength && data[p0] != '-' && data[p0] != '+') 
	    {
			// Stops on the tenth fraction digit with p0 still pointing at it, so the rounding step
			// below can read that digit.
			if (digCount == 9) 
			{
				overflow = true;
				break;
			}
			nnn = nnn * 10 + (data[p0] - '0');
			digCount++;
			p0++;
	    }

	    // a tenth digit of 5 or more rounds the nanos up
	    nanos = nnn;
	    // For example, ".1234567895" keeps 123456789, sees 5 as the tenth digit and gives
	    // 123456790, while ".9999999995" carries into seconds and sets nanos to 0.
	    if (overflow && data[p0] >= '5') 
		{
			nnn++;
			if (nnn > 999999999) 
			{
				// the case when all the 9 digits of nanos field are nines
				seconds++;
				nanos = 0;
			} 
			else 
			{
				nanos = nnn;
			}
	    }

		// nanos must include all leading zeros
		int somevalue [] = {0, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};
	    // The entry at index digCount is 10^(9-digCount), so ".5" gives 5 * 100000000 = 500000000.
	    // After rounding, digCount is 9 and the factor is 1, and zero nanos skip scaling.
	    if (nanos > 0) 
		{
			nanos *= somevalue[digCount];
	    }
	}

	parsed = true;
    }

    @Override
    public String getString( int length, BaseExceptions bx )
	throws SQLException
    {
	if (isNull)
	    return null;
	
	// -1 masks to Integer.MAX_VALUE, so the full text is returned; any other length trims to at
	// most that many characters.
	length &= 0x7fffffff;
	int l = length < dataLength ? length : dataLength;
	char [] chars = new char[l];
	for ( int i = 0 ; i < l ; i++ )
	    chars[i] = (char) data[i];
	return new String(chars, 0, l);
    }

	/**
	* Validates date time values before they are used to construct a calendar.
	*/
	public static void validateDateTime(int year, int month,
							   int day, int hour, int minute, int second,
							   int nanos) throws SQLException
	{
		// An hour of 24 is accepted and moves the day forward before the day check, so day 31 with
		// hour 24 becomes 32 and throws. The change to day affects only this check.
		if(hour < 0 || hour > 24)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
		else if (hour == 24)
		{
		     day += 1;
		}
		if(minute < 0 || minute > 59)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
		if(second < 0 || second > 59)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
		if(nanos < 0)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
		if(year < 0)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
		// Months are checked zero-based, 0 to 11, as Calendar numbers them.
		if(month < 0 || month > 11)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
		if(day < 1 || day > 31)
		{
			throw new SQLException(rangeErrorMessage,"HY000");
		}
	}

    @Override
    public DateTimeValue getObjectValue( int flag, BaseExceptions bx ) 
        throws SQLException
    {
	if( isNull )
	    return null;

	parseValue();
	// "24:00:00" becomes midnight of the following day, because the hour passed on is taken modulo
	// 24.
	int day = 1;
	if(24 == hours){
	        day++;
	}
	return new DateTimeValue(1970, Calendar.JANUARY, day, hours % 24, minutes,seconds,nanos);
    }

    @Override
    public Timestamp getTimestamp(BaseExceptions bx)
	{
		if( isNull )
			return null;
		parseValue();

		Calendar calendar = getCalendar();
		calendar.clear();
		calendar.set(1970, Calendar.JANUARY, 1, hours,minutes,seconds);

		// Convert to timestamp, and overwrite Nanos field
		Timestamp ts = new Timestamp(calendar.getTimeInMillis());
		// Timestamp keeps full nanosecond precision and replaces the milliseconds, which the
		// cleared calendar left at 0.
		ts.setNanos(nanos);
		return ts;
    }

    @Override
    public Time getTime(int length, BaseExceptions bx ) throws SQLException
    {
	if( isNull )
	    return null;

	parseValue();
	Calendar calendar = getCalendar();
	calendar.clear();
	calendar.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);
	// Time keeps only milliseconds, so nanos are truncated: 123456789 gives 123.
	calendar.set(Calendar.MILLISECOND, nanos/1000000);
	return new Time(calendar.getTimeInMillis());
    }

    @Override
    public Time getTime( int length,
			       Calendar cal,
			       BaseExceptions bx )
	throws SQLException
    {
	if( isNull )
	    return null;

	parseValue();
	// Without a calendar the result counts milliseconds from midnight UTC, so 01:02:03 gives
	// 3723000.
	if(cal==null)
		return new Time( (hours*3600 + minutes*60 + seconds)*1000); // _GMT_ time.
	// clear leaves the date fields at the calendar's epoch defaults, so only the time of day is
	// set, in the caller's zone.
	cal.clear();
	cal.set(Calendar.HOUR_OF_DAY, hours);
	cal.set(Calendar.MINUTE, minutes);
	cal.set(Calendar.SECOND, seconds);
	cal.set(Calendar.MILLISECOND, nanos/1000000);
	return new Time(cal.getTimeInMillis());
    }

    @Override
    public Timestamp getTimestamp( Calendar calendar, BaseExceptions bx )
	throws SQLException
    {	
	if( isNull )
	    return null;
	parseValue();

	// Uses the caller's calendar and zone instead of the cached one; it is cleared and
	// overwritten.
	calendar.clear();
	calendar.set(1970, Calendar.JANUARY, 1, hours,minutes,seconds);
	Timestamp ts = new Timestamp(calendar.getTimeInMillis());
	ts.setNanos(nanos);
	return ts;
    }
}
