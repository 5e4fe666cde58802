package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.HexEncoder;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * One column or parameter value. The root of every value class: a subclass that decodes server
 * bytes overrides the getters it serves; this class itself holds a plain Java object (the stored
 * value, set by setStoredValue or the set* methods) and converts it. The value type codes are the
 * TYPE_ constants (1 to 19) and the postcore codes 151 to 174.
 */
public class ColumnValue implements Cloneable
{
    public static final int TYPE_NULL = -9999;
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_BYTES = 2;
    public static final int TYPE_SHORT = 3;
    public static final int TYPE_INT = 4;
    public static final int TYPE_LONG = 5;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_DOUBLE = 7;
    public static final int TYPE_DECIMAL = 8;
    public static final int TYPE_BOOLEAN = 9;
    public static final int TYPE_STRING = 10;
    public static final int TYPE_DATE = 11;
    public static final int TYPE_TIME = 12;
    public static final int TYPE_TIMESTAMP = 13;
    public static final int TYPE_BINARY_STREAM = 14;
    public static final int TYPE_CHAR_STREAM = 18;
    public static final int TYPE_BLOB = 19;

    public BaseConnection connection;
    public int type;
    public boolean isNull = true;
    public boolean valueCached;
    public Object cachedValue;

    protected ColumnValue()
    {
    }

    public ColumnValue(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
    }

    /** A value of the given code holding obj (null gives SQL NULL). */
    public static ColumnValue newValue(BaseConnection connection, int type, Object obj)
    {
        ColumnValue v = new ColumnValue(connection, type);
        v.setStoredValue(type, obj);
        return v;
    }

    /** The value type code for a java.sql.Types code. */
    public static int forSqlType(int sqlType)
    {
        switch (sqlType) {
        case Types.BIT: case Types.BOOLEAN: return TYPE_BOOLEAN;
        case Types.TINYINT: return TYPE_BYTE;
        case Types.SMALLINT: return TYPE_SHORT;
        case Types.INTEGER: return TYPE_INT;
        case Types.BIGINT: return TYPE_LONG;
        case Types.REAL: return TYPE_FLOAT;
        case Types.FLOAT: case Types.DOUBLE: return TYPE_DOUBLE;
        case Types.NUMERIC: case Types.DECIMAL: return TYPE_DECIMAL;
        case Types.DATE: return TYPE_DATE;
        case Types.TIME: return TYPE_TIME;
        case Types.TIMESTAMP: return TYPE_TIMESTAMP;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return TYPE_BYTES;
        case Types.BLOB: return TYPE_BLOB;
        default: return TYPE_STRING;
        }
    }

    /** The type to ask a row source for when the raw value is wanted; every code is raw here. */
    public static int rawTypeOf(int type)
    {
        return type;
    }

    public static long parseLong(String s)
    {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).setScale(0, RoundingMode.DOWN).longValueExact();
        }
    }

    public static double parseDouble(String s)
    {
        return Double.parseDouble(s.trim());
    }

    /** The string in the converter's encoding, UTF-8 when there is none. */
    public static byte[] stringToBytes(String s, CharsetConverter converter, BaseExceptions exceptions)
        throws SQLException
    {
        if (converter == null) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        try {
            return converter.encode(s);
        } catch (PgDriverException e) {
            throw (exceptions != null ? exceptions : new BaseExceptions()).wrap(e);
        }
    }

    // ---- state ----

    public int getType()
    {
        return type;
    }

    public boolean isNull()
    {
        return isNull;
    }

    public void setStoredValue(int type, Object value)
    {
        this.type = type;
        cachedValue = value;
        valueCached = true;
        isNull = value == null;
    }

    public Object getStoredValue()
    {
        return cachedValue;
    }

    public void setString(String s)
    {
        setStoredValue(type, s);
    }

    public void setInt(int i)
    {
        setStoredValue(type, Integer.valueOf(i));
    }

    public void setBoolean(boolean b)
    {
        setStoredValue(type, Boolean.valueOf(b));
    }

    public void setNull()
    {
        setStoredValue(type, null);
    }

    public void reset()
    {
        isNull = true;
        valueCached = false;
        cachedValue = null;
    }

    public boolean acceptsType(int type)
    {
        return type == this.type;
    }

    public boolean holdsStream()
    {
        return valueCached && (cachedValue instanceof InputStream || cachedValue instanceof Reader);
    }

    // ---- copying and spooling ----

    /**
     * An independent copy. A postcore value is rebuilt through the connection's value factory and
     * filled by copyFrom, so buffers are never shared with the (reused) original.
     */
    public ColumnValue copy() throws SQLException
    {
        ColumnValue v;
        if (type > 150 && connection != null && connection.implConnection != null) {
            v = connection.implConnection.createValueHandler(type, () -> 0);
        } else {
            try {
                v = (ColumnValue) clone();
            } catch (CloneNotSupportedException e) {
                throw exceptions(null).wrap(e);
            }
        }
        v.copyFrom(this);
        return v;
    }

    public void copyFrom(ColumnValue other) throws SQLException
    {
        isNull = other.isNull;
        valueCached = other.valueCached;
        cachedValue = other.cachedValue;
    }

    /** Writes the stored value: the null flag, then the object in the form its type code gives. */
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (isNull) {
            return;
        }
        switch (type) {
        case TYPE_BYTE: out.writeByte(getByte(null)); break;
        case TYPE_SHORT: out.writeShort(getShort(null)); break;
        case TYPE_INT: out.writeInt(getInt(null)); break;
        case TYPE_LONG: out.writeLong(getLong(null)); break;
        case TYPE_FLOAT: out.writeFloat(getFloat(null)); break;
        case TYPE_DOUBLE: out.writeDouble(getDouble(null)); break;
        case TYPE_BOOLEAN: out.writeBoolean(getBoolean(null)); break;
        case TYPE_DATE: case TYPE_TIME: case TYPE_TIMESTAMP:
            Timestamp ts = getTimestamp(null);
            out.writeLong(ts.getTime());
            out.writeInt(ts.getNanos());
            break;
        case TYPE_BYTES: case TYPE_BLOB:
            byte[] b = getBytes(-1, null, null);
            out.writeInt(b.length);
            out.writeBytes(b, 0, b.length);
            break;
        case TYPE_BINARY_STREAM: out.writeStream(getBinaryStream(-1, connection, null, false), false); break;
        case TYPE_CHAR_STREAM: out.writeCharStream(getCharacterStream(-1, connection, null, false)); break;
        default: out.writeString(getString(-1, null));
        }
    }

    /** Reads what writeTo wrote, for the type code this value already has. */
    public void readFrom(ValueSink in) throws SQLException
    {
        Object o = null;
        if (!in.readBoolean()) {
            switch (type) {
            case TYPE_BYTE: o = Byte.valueOf(in.readByte()); break;
            case TYPE_SHORT: o = Short.valueOf(in.readShort()); break;
            case TYPE_INT: o = Integer.valueOf(in.readInt()); break;
            case TYPE_LONG: o = Long.valueOf(in.readLong()); break;
            case TYPE_FLOAT: o = Float.valueOf(in.readFloat()); break;
            case TYPE_DOUBLE: o = Double.valueOf(in.readDouble()); break;
            case TYPE_BOOLEAN: o = Boolean.valueOf(in.readBoolean()); break;
            case TYPE_DATE: case TYPE_TIME: case TYPE_TIMESTAMP:
                Timestamp ts = new Timestamp(in.readLong());
                ts.setNanos(in.readInt());
                o = type == TYPE_DATE ? new Date(ts.getTime()) : type == TYPE_TIME ? new Time(ts.getTime()) : ts;
                break;
            case TYPE_BYTES: case TYPE_BLOB:
                byte[] b = new byte[in.readInt()];
                in.readBytes(b, 0, b.length);
                o = b;
                break;
            case TYPE_BINARY_STREAM: o = in.readBinaryStream(); break;
            case TYPE_CHAR_STREAM: o = in.readCharStream(); break;
            default: o = in.readString();
            }
        }
        setStoredValue(type, o);
    }

    // ---- errors ----

    public SQLException invalidConversion(BaseExceptions exceptions)
    {
        return exceptions(exceptions).createException(6024);
    }

    /** The given exceptions, else the connection's, else a plain set. */
    protected BaseExceptions exceptions(BaseExceptions exceptions)
    {
        if (exceptions != null) {
            return exceptions;
        }
        BaseExceptions e = connection != null ? connection.getExceptions() : null;
        return e != null ? e : new BaseExceptions();
    }

    /**
     * The object the generic getters convert: the stored value, or else the text of a subclass
     * that decodes bytes (such a subclass overrides getString).
     */
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : getString(-1, exceptions);
    }

    private SQLException conversionFailed(BaseExceptions exceptions, Exception cause)
    {
        SQLException e = exceptions(exceptions).createException(6024);
        e.initCause(cause);
        return e;
    }

    // ---- getters over the stored object ----

    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        if (!valueCached) {
            throw invalidConversion(exceptions);
        }
        Object o = cachedValue;
        String s;
        try {
            if (o instanceof byte[]) {
                s = hexText((byte[]) o);
            } else if (o instanceof Reader) {
                s = CharsetConverter.readChars((Reader) o, -1);
            } else if (o instanceof InputStream) {
                s = new String(((InputStream) o).readAllBytes(), StandardCharsets.ISO_8859_1);
            } else if (o instanceof BigDecimal) {
                s = ((BigDecimal) o).toPlainString();
            } else if (o instanceof DateTimeValue) {
                s = ((DateTimeValue) o).toTimestamp(null).toString();
            } else {
                s = o.toString();
            }
        } catch (IOException e) {
            throw conversionFailed(exceptions, e);
        }
        return truncate(s, maxLength);
    }

    /** The bytes in the server's hex text form: \x, then two digits a byte. */
    protected static String hexText(byte[] b)
    {
        byte[] hex = new byte[b.length * 2];
        HexEncoder.encode(b, hex);
        return "\\x" + HexEncoder.toAsciiString(hex, hex.length);
    }

    /** s cut to maxLength chars; a negative maxLength (-1) means no limit. */
    protected static String truncate(String s, int maxLength)
    {
        maxLength &= 0x7fffffff;
        return maxLength < s.length() ? s.substring(0, maxLength) : s;
    }

    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return false;
        }
        Object o = raw(exceptions);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = String.valueOf(o).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equals("1")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equals("0")) {
            return false;
        }
        throw invalidConversion(exceptions);
    }

    /** The value as a number: a stored Number or Boolean, or parsed text. */
    private Number number(BaseExceptions exceptions) throws SQLException
    {
        Object o = raw(exceptions);
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                String s = ((String) o).trim();
                if (s.equals("NaN") || s.endsWith("Infinity")) {
                    return Double.valueOf(s);
                }
                throw conversionFailed(exceptions, e);
            }
        }
        throw invalidConversion(exceptions);
    }

    private long integral(BaseExceptions exceptions, long min, long max) throws SQLException
    {
        Number n = number(exceptions);
        long v;
        if (n instanceof BigDecimal) {
            try {
                v = ((BigDecimal) n).setScale(0, RoundingMode.DOWN).longValueExact();
            } catch (ArithmeticException e) {
                throw exceptions(exceptions).createException(6104, null, "22003");
            }
        } else if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (Double.isNaN(d) || d < min || d > max) {
                throw exceptions(exceptions).createException(6104, null, "22003");
            }
            v = (long) d;
        } else {
            v = n.longValue();
        }
        if (v < min || v > max) {
            throw exceptions(exceptions).createException(6104, null, "22003");
        }
        return v;
    }

    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : (byte) integral(exceptions, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : (short) integral(exceptions, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : (int) integral(exceptions, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : integral(exceptions, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : number(exceptions).floatValue();
    }

    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        return isNull ? 0 : number(exceptions).doubleValue();
    }

    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        Number n = number(exceptions);
        try {
            return n instanceof BigDecimal ? (BigDecimal) n
                : n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue())
                : BigDecimal.valueOf(n.longValue());
        } catch (NumberFormatException e) {
            throw conversionFailed(exceptions, e);
        }
    }

    public byte[] getBytes(int maxLength, CharsetConverter converter, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull) {
            return null;
        }
        Object o = raw(exceptions);
        byte[] b;
        try {
            if (o instanceof byte[]) {
                b = (byte[]) o;
            } else if (o instanceof InputStream) {
                b = ((InputStream) o).readAllBytes();
            } else if (o instanceof Blob) {
                b = ((Blob) o).getBytes(1, (int) ((Blob) o).length());
            } else {
                b = stringToBytes(o instanceof Reader ? CharsetConverter.readChars((Reader) o, -1) : o.toString(), converter, exceptions);
            }
        } catch (IOException e) {
            throw conversionFailed(exceptions, e);
        }
        if (maxLength >= 0 && b.length > maxLength) {
            byte[] t = new byte[maxLength];
            System.arraycopy(b, 0, t, 0, maxLength);
            return t;
        }
        return b == o ? b.clone() : b;
    }

    // ---- date and time ----

    /**
     * The value as date and time fields: a stored date/time object read in the JVM zone, or parsed
     * text. A flag of -9999 asks for the plain parse, without the connection.
     */
    public DateTimeValue getObjectValue(int flag, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        Object o = raw(exceptions);
        if (o instanceof DateTimeValue) {
            return (DateTimeValue) o;
        }
        if (o instanceof java.util.Date) {
            java.util.Date d = (java.util.Date) o;
            return DateTimeValue.fromMillis(d.getTime(), o instanceof Timestamp ? ((Timestamp) o).getNanos() : -1, null);
        }
        try {
            return DateTimeValue.parseTimestampString(String.valueOf(o).trim());
        } catch (RuntimeException e) {
            throw conversionFailed(exceptions, e);
        }
    }

    public Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return getDate(maxLength, null, exceptions);
    }

    public Date getDate(int maxLength, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        DateTimeValue v = getObjectValue(TYPE_NULL, exceptions);
        return v == null ? null : v.toDate(cal);
    }

    public Time getTime(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return getTime(maxLength, null, exceptions);
    }

    public Time getTime(int maxLength, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        DateTimeValue v = getObjectValue(TYPE_NULL, exceptions);
        return v == null ? null : v.toTime(cal);
    }

    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException
    {
        return getTimestamp(null, exceptions);
    }

    public Timestamp getTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        DateTimeValue v = getObjectValue(TYPE_NULL, exceptions);
        return v == null ? null : v.toTimestamp(cal);
    }

    // ---- streams and LOBs ----

    public InputStream getBinaryStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                       boolean closeable) throws SQLException
    {
        if (isNull) {
            return null;
        }
        if (valueCached && cachedValue instanceof InputStream) {
            return (InputStream) cachedValue;
        }
        return new ByteArrayInputStream(getBytes(maxLength, null, exceptions));
    }

    public InputStream getAsciiStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                      boolean closeable) throws SQLException
    {
        if (isNull) {
            return null;
        }
        if (valueCached && cachedValue instanceof InputStream) {
            return (InputStream) cachedValue;
        }
        return new ByteArrayInputStream(getString(maxLength, exceptions).getBytes(StandardCharsets.ISO_8859_1));
    }

    public Reader getCharacterStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                     boolean closeable) throws SQLException
    {
        if (isNull) {
            return null;
        }
        if (valueCached && cachedValue instanceof Reader) {
            return (Reader) cachedValue;
        }
        if (valueCached && cachedValue instanceof InputStream) {
            return new InputStreamReader((InputStream) cachedValue, StandardCharsets.UTF_8);
        }
        return new StringReader(getString(maxLength, exceptions));
    }

    public Clob getClob(BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        if (valueCached && cachedValue instanceof Clob) {
            return (Clob) cachedValue;
        }
        return new javax.sql.rowset.serial.SerialClob(getString(-1, exceptions).toCharArray());
    }

    public Blob getBlob(BaseConnection conn, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        if (valueCached && cachedValue instanceof Blob) {
            return (Blob) cachedValue;
        }
        return new javax.sql.rowset.serial.SerialBlob(getBytes(-1, null, exceptions));
    }

    // ---- objects ----

    /** The natural object of the value: the stored object, else the text. */
    public Object getObject() throws SQLException
    {
        if (isNull) {
            return null;
        }
        return valueCached ? cachedValue : getString(-1, null);
    }

    /**
     * The object JDBC gives for a column of the given java.sql.Types code. scale is the column's
     * scale; maxLength limits strings (-1: none).
     */
    public Object getObject(int maxLength, int sqlType, int scale, BaseConnection conn,
                            BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        switch (sqlType) {
        case Types.BOOLEAN: return getBoolean(exceptions);
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return getInt(exceptions);
        case Types.BIGINT: return getLong(exceptions);
        case Types.REAL: return getFloat(exceptions);
        case Types.FLOAT: case Types.DOUBLE: return getDouble(exceptions);
        case Types.NUMERIC: case Types.DECIMAL: return getBigDecimal(exceptions);
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return getString(maxLength, exceptions);
        case Types.DATE: return getDate(maxLength, exceptions);
        case Types.TIME: return getTime(maxLength, exceptions);
        case Types.TIMESTAMP: return getTimestamp(exceptions);
        case Types.BIT: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
            return sqlType == Types.BIT && !(valueCached && cachedValue instanceof byte[])
                ? (Object) getBoolean(exceptions) : getBytes(maxLength, null, exceptions);
        default: return getObject();
        }
    }
}
