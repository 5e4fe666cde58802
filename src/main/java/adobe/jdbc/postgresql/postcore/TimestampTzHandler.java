/*
 * Parses a timestamp-with-zone value held as raw text bytes into numeric fields and rebuilds Date,
 * Time and Timestamp objects from them. parseFields runs once per value, guarded by the inherited
 * parsed flag, and sets the lazily created calendar to the zone offset written in the text. Each
 * getter then clears that shared calendar, loads the parsed fields and reads the instant. The
 * overloads that take a caller's Calendar ignore it and delegate to the plain getters, and
 * getObject always returns a Timestamp.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.SimpleTimeZone;

public class TimestampTzHandler extends TextValue {
    
    private static String footprint = "$Revision$";

    /**
     * Filled by parseFields. month is 1-based as written in the text, tzHours carries the offset's
     * sign and tzMinutes is always unsigned.
     */
    int  		year, month, day; 
    int  		hour, minute, second, nanos;
    int			tzHours, tzMinutes;
    
    /**
     * Created on first use by getCalendar and reused by every getter of this value, so each getter
     * must clear it before setting fields.
     */
    private Calendar calendar;
    
    public TimestampTzHandler(PostgresConnectionImpl	connection,
                    			  				int	initialCapacity)
    {
    	super(connection, 161, initialCapacity);
    }
    
    Calendar getCalendar()
    {
    	if (calendar == null)
    		calendar = createCalendar();
    	return calendar;
    }
    		
    /**
     * Calendar.getInstance uses the default time zone and locale; parseFields then gives it the
     * zone offset of the value's text.
     */
    Calendar createCalendar()
	{
		return Calendar.getInstance();
	}

	// parses "yyyy-MM-dd HH:mm:ss[.fffffffff](+|-)hh[:mm]" from the raw text
	void parseFields()
    {
        if (parsed)
            return;

        int pos = 0;
        year = 0;
        // Each of these loops accumulates decimal digits until its separator byte; the index is
        // not checked against dataLength until the zone part.
        while (data[pos] != (int)'-')
        {
            year = year * 10 + (data[pos++] - (int)'0');
        }
        pos++; // skip '-'
        month = 0;
        while (data[pos] != (int)'-')
        {
            month = month * 10 + (data[pos++] - (int)'0');
        }
        pos++; // skip '-'
        day = 0;
        while (data[pos] != (int)' ')
        {
            day = day * 10 + (data[pos++] - (int)'0');
        }
        pos++; // skip ' '
        hour = 0;
        while (data[pos] != (int)':')
        {
            hour = hour * 10 + (data[pos++] - (int)'0');
        }
        pos++; // skip ':'
        minute = 0;
        while (data[pos] != (int)':')
        {
            minute = minute * 10 + (data[pos++] - (int)'0');
        }
        pos++; // skip ':'
        second = 0;
        // The seconds end at a fraction point or at the sign of the zone offset, so the text must
        // always carry an offset.
        while (data[pos] != (int)'.' && data[pos] != (int)'-' && data[pos] != (int)'+')
        {
            second = second * 10 + (data[pos++] - (int)'0');
        }
        
        nanos = 0;
        if (data[pos] == (int)'.')
        {
            pos++;
            // Keeps up to nine fraction digits and rounds on the tenth; ".1234567895" gives
            // 123456789, then the tenth digit 5 raises it to 123456790, and ".9999999995" carries
            // into seconds with nanos 0.
            int digitCount = 0;
            while (data[pos] != (int)'-' && data[pos] != (int)'+')
            {
                if (digitCount < 9)
                	nanos = nanos * 10 + (data[pos] - (int)'0');
                else if (digitCount == 9  &&  data[pos] >= (int)'5')
                {
                	nanos++; // might overflow to 1000000000
                    if (nanos > 999999999)
                    {
                        second++; // carry into seconds
                        nanos = 0;
                    }
                }
                pos++;
                digitCount++;
            }
            // Scales short fractions up to nanoseconds: ".5" leaves digitCount 1 and nanos 5,
            // which eight multiplications turn into 500000000.
            for (int iFill = 9;  iFill > digitCount;  iFill--)
            	nanos *= 10;
        }
        
        boolean neg = data[pos] == (int)'-';
        pos++; // skip '-', '+'
        tzHours = 0;
        // The hour part of the offset runs to ':' or to the end of the data, so both "+02" and
        // "+05:30" are accepted.
        while (pos < dataLength && data[pos] != (int)':')
        {
            tzHours = tzHours * 10 + (data[pos++] - (int)'0');
        }
        // Only the hours take the sign; the minutes stay positive, and the offset below is rebuilt
        // from the absolute hours plus minutes and the sign.
        if (neg)
        	tzHours = - tzHours;
        
        tzMinutes = 0;
        if (pos < dataLength  &&  data[pos] == (int)':')
        {
        	pos++;
        	while (pos < dataLength)
            {
                tzMinutes = tzMinutes * 10 + (data[pos++] - (int)'0');
            }
        }
        // The text carries its own offset, so the getters read the fields in that zone.
        getCalendar().setTimeZone(new SimpleTimeZone((neg ? -1 : 1) * (Math.abs(tzHours) * 60 + tzMinutes) * 60000, "UTC"));
        parsed = true;
    }

	@Override
	public String getString(int sqlLength,
	                        BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        // Clearing the sign bit turns a negative length such as -1 into 0x7FFFFFFF, so the whole
        // value is returned; otherwise the text is cut to sqlLength characters, one char per data
        // element.
        sqlLength &= 0x7FFFFFFF;
        int length = (sqlLength < this.dataLength ? sqlLength : this.dataLength);
        char[] chars = new char[length];
        for(int i = 0; i < length; i++)
            chars[i] = (char)data[i];
        return new String(chars, 0, length);
    }

	@Override
	public Date getDate(int sqlLength,
    				    BaseExceptions exceptions) throws SQLException
	{
	    if (isNull)
	    	return null;
        parseFields();
        Calendar	calendar = getCalendar();
        // Clearing also zeroes MILLISECOND, so a Date carries whole seconds only, with no leftover
        // millis from an earlier Time call.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return new Date(calendar.getTimeInMillis());
	}
	
	@Override
	public Date getDate(int sqlLength,
    					Calendar argumentCalendar,
    					BaseExceptions exceptions) throws SQLException
	{
	    // The value is an instant with its own zone, so the caller's calendar is not needed.
	    return getDate(sqlLength, exceptions);
	}
	
	@Override
	public Time getTime(int sqlLength,
    					BaseExceptions exceptions) throws SQLException
	{
	    if (isNull)
	    	return null;
        parseFields();
        Calendar	calendar = getCalendar();
        calendar.clear();
	    calendar.set(year, month - 1, day, hour, minute, second);
        // Time keeps milliseconds only: nanos 123456790 becomes 123 ms.
        calendar.set(Calendar.MILLISECOND, nanos / 1000000);
        return new Time(calendar.getTimeInMillis());
	}
	
	@Override
	public Time getTime(int sqlLength,
						Calendar argumentCalendar,
    					BaseExceptions exceptions) throws SQLException
	{
	    return getTime(sqlLength, exceptions);
	}
	
	@Override
	public Timestamp getTimestamp(BaseExceptions exceptions)
	{
	    if (isNull)
	    	return null;
        parseFields();
        Calendar	calendar = getCalendar();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        // The calendar gives whole seconds; setNanos then restores the full nine-digit fraction,
        // which also covers the millisecond part.
        Timestamp ts = new Timestamp(calendar.getTimeInMillis());
        ts.setNanos(nanos);
        return ts;
	}
	
	@Override
	public Timestamp getTimestamp(Calendar calendar,
    							  BaseExceptions exceptions) throws SQLException
	{
	    return getTimestamp(exceptions);
	}
	
    @Override
    public Object getObject(int sqlLength, int typeCode, int extraInfo,
                                BaseConnection connection, BaseExceptions exceptions)
            throws SQLException
    {
		// The type code and extra info are not consulted; this value always maps to a Timestamp.
		return getTimestamp(exceptions);
    }

}
