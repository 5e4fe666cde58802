package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.SimpleTimeZone;

public class TimeTzValue extends TextValue 
{
    private static String footprint = "$Revision$";
    int hours, minutes, seconds, nanos;
    int zHours, zMinutes;
    private Calendar calendar;

    public TimeTzValue( PostgresConnectionImpl postCon, int length )
    {
	// The type id is passed to TextValue instead of being fixed in a superclass call here.
	super(postCon,159,length);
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

    // Goal: hh:mm:ss[.ff....][+-ZZ:ZZ]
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
	// The seconds and fraction loops stop only at '.', '-' or '+', never at the end of the data,
	// so an offset sign must follow the time.
	while (data[p0] != '.' && data[p0] != '-' && data[p0] != '+')
  	    seconds = seconds * 10 + (data[p0++] - '0');

	nanos = 0;
	if (data[p0] == '.')
	{
	    p0++;
	    int nnn = 0;
	    int digCount = 0;
	    while (data[p0] != '-' && data[p0] != '+')
	    {
		// Digits past the ninth are dropped; the tenth rounds the value up.
	    	// This is a strange mix of rounding and truncation.
		if (digCount < 9)
		    nnn = nnn * 10 + (data[p0] - '0');
		if (digCount == 9 && data[p0] >= '5')
		{
		    if (++nnn > 999999999)
		    {
			seconds++; // Move to next second.
			// ".9999999995" rounds up to the next second with nanos 0.
			nnn = 0;
		    }
		}
		digCount++;
		p0++;
	    }

	    // nanos must include all leading zeros
	    nanos = nnn;
	    // digCount counts every fraction digit, including those past nine, so scaling only happens
	    // for short fractions. ".5" gives 500000000; a 12-digit fraction is not scaled.
	    for ( int dg = 9-digCount ; dg > 0 ; dg-- )
		nanos *= 10;
	}

	// The '-' or '+' gives the sign of the time offset, applied to its hours.
	boolean negHours = (data[p0] == '-');
	++p0;
	zHours = 0;
	// The offset hours run up to ':' or the end of the data. The sign applies only to the hours,
	// so "-05:30" gives zHours -5 and zMinutes 30.
	while (p0 < dataLength && data[p0] != ':')
	    zHours = zHours * 10 + (data[p0++] - '0');
	if (negHours)
	    zHours = -zHours;

	zMinutes = 0;
	if (p0 < dataLength && data[p0] == ':')
	{
	    ++p0; // skip ':'
	    while (p0 < dataLength)
		zMinutes = zMinutes * 10 + (data[p0++] - '0');
	}
	// The getters read the fields in the value's own zone.
	getCalendar().setTimeZone(new SimpleTimeZone((negHours ? -1 : 1) * (Math.abs(zHours) * 60 + zMinutes) * 60000, "UTC"));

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
    public Date getDate(int length, BaseExceptions bx) throws SQLException
    {
	if (isNull)
	    return null;

	parseValue();

	Calendar cal = getCalendar();
	cal.clear();
	// The Date carries the time of day on the epoch day, in the default time zone.
	cal.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);
	return new Date(cal.getTimeInMillis());
    }

    @Override
    public Date getDate( int length, Calendar calendar, BaseExceptions bx )
	throws SQLException
    {
	// The value carries its own zone, so the caller's calendar is not needed.
	return getDate(length, bx);
    }

    @Override
    public Time getTime(int length, BaseExceptions bx ) throws SQLException
    {
	if (isNull)
	    return null;

	parseValue();

	Calendar calendar = getCalendar();
	calendar.clear();
	calendar.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);
	calendar.set(Calendar.MILLISECOND, nanos/1000000);
	return new Time(calendar.getTimeInMillis());
    }

    @Override
    public Time getTime( int length, Calendar calendar, BaseExceptions bx )
	throws SQLException
    {
	return getTime(length, bx);
    }

    @Override
    public Timestamp getTimestamp(BaseExceptions bx)
    {
	if (isNull)
	    return null;

	parseValue(); 

	Calendar calendar = getCalendar();
	calendar.clear();
	calendar.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);

	// Overwrite Nanos field
	java.sql.Timestamp ts = new java.sql.Timestamp(calendar.getTimeInMillis());
	ts.setNanos(nanos);
	return ts;
    }

    @Override
    public Timestamp getTimestamp(Calendar calendar, BaseExceptions bx)
	throws SQLException
    {	
	return getTimestamp(bx);
    }

    @Override
    public DateTimeValue getObjectValue( int flag, BaseExceptions bx )
	throws SQLException
    {
	if (isNull)
	    return null;

	parseValue();
	int day = 1;
	// 24:00:00 is returned as midnight on the second day of the 1970 epoch month.
	if(24 == hours){
	        day++;
	}
	return new DateTimeValue (1970, Calendar.JANUARY, day, hours % 24, minutes, seconds, nanos);
    }

}
