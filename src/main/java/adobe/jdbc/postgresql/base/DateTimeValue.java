package adobe.jdbc.postgresql.base;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date and time fields without a zone (month 0-based, nanoseconds), as parsed from the server's
 * text or taken from a parameter; the to* methods read them in a calendar's zone.
 */
public class DateTimeValue
{
    private final int year, month, day, hour, minute, second, nanos;

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos)
    {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanos = nanos;
    }

    /** The fields of an instant in the calendar's zone (the JVM zone when cal is null). */
    public static DateTimeValue fromMillis(long millis, int nanos, Calendar cal)
    {
        Calendar c = cal != null ? (Calendar) cal.clone() : Calendar.getInstance();
        c.setTimeInMillis(millis);
        int y = c.get(Calendar.YEAR);
        if (c.get(Calendar.ERA) == java.util.GregorianCalendar.BC) {
            y = 1 - y;
        }
        return new DateTimeValue(y, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
            nanos >= 0 ? nanos : c.get(Calendar.MILLISECOND) * 1000000);
    }

    /**
     * Parses "yyyy-mm-dd[ hh:mm:ss[.f...]][zone]", "hh:mm:ss[.f...][zone]" (on 1970-01-01) and a
     * trailing " BC". A zone offset (+hh[:mm[:ss]] or -...) moves the fields to the JVM zone.
     */
    public static DateTimeValue parseTimestampString(String s) throws SQLException
    {
        int[] f = new int[6];
        int nanos = 0;
        int p = 0;
        int n = s.length();
        boolean bc = s.endsWith(" BC");
        if (bc) {
            n -= 3;
        }
        int field = s.indexOf(':') >= 0 && (s.indexOf('-') < 0 || s.indexOf('-') > s.indexOf(':')) ? 3 : 0;
        if (field == 3) {
            f[0] = 1970;
            f[1] = 1;
            f[2] = 1;
        }
        for (; field < 6 && p < n; field++) {
            int start = p;
            while (p < n && Character.isDigit(s.charAt(p))) {
                p++;
            }
            if (p == start) {
                throw new IllegalArgumentException(s);
            }
            f[field] = Integer.parseInt(s.substring(start, p));
            if (p < n && (field < 2 ? s.charAt(p) == '-' : field == 2 ? s.charAt(p) == ' ' || s.charAt(p) == 'T'
                          : field < 5 && s.charAt(p) == ':')) {
                p++;
            } else {
                field++;
                break;
            }
        }
        if (field < 3) {
            throw new IllegalArgumentException(s);
        }
        if (p < n && s.charAt(p) == '.') {
            int start = ++p;
            while (p < n && Character.isDigit(s.charAt(p))) {
                p++;
            }
            String frac = (s.substring(start, p) + "000000000").substring(0, 9);
            nanos = Integer.parseInt(frac);
        }
        DateTimeValue v = new DateTimeValue(bc ? 1 - f[0] : f[0], f[1] - 1, f[2], f[3], f[4], f[5], nanos);
        if (p < n && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
            int sign = s.charAt(p) == '-' ? -1 : 1;
            String[] z = s.substring(p + 1, n).trim().split(":");
            int offset = 0;
            for (int i = 0; i < 3; i++) {
                offset = offset * 60 + (i < z.length ? Integer.parseInt(z[i]) : 0);
            }
            long utc = v.toTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTime();
            v = fromMillis(utc - sign * offset * 1000L, nanos, null);
        }
        return v;
    }

    /** The same parse; the connection is not needed for the formats the server sends. */
    public static DateTimeValue parseWithConnection(String s, BaseConnection connection) throws SQLException
    {
        try {
            return parseTimestampString(s.trim());
        } catch (RuntimeException e) {
            BaseExceptions ex = connection != null ? connection.getExceptions() : null;
            SQLException sqle = (ex != null ? ex : new BaseExceptions()).createException(6024);
            sqle.initCause(e);
            throw sqle;
        }
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond()
    {
        return second;
    }

    public int getNanos()
    {
        return nanos;
    }

    private long millis(Calendar cal, boolean date, boolean time)
    {
        Calendar c = cal != null ? cal : Calendar.getInstance();
        c.clear();
        if (year <= 0) {
            c.set(Calendar.ERA, java.util.GregorianCalendar.BC);
            c.set(Calendar.YEAR, 1 - year);
        } else {
            c.set(Calendar.YEAR, year);
        }
        if (date) {
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
        } else {
            c.set(1970, Calendar.JANUARY, 1);
        }
        if (time) {
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
        }
        return c.getTimeInMillis();
    }

    public Timestamp toTimestamp(Calendar cal)
    {
        Timestamp ts = new Timestamp(millis(cal, true, true));
        ts.setNanos(nanos);
        return ts;
    }

    public Date toDate(Calendar cal)
    {
        return new Date(millis(cal, true, false));
    }

    public Time toTime(Calendar cal)
    {
        return new Time(millis(cal, false, true) + nanos / 1000000);
    }
}
