package adobe.jdbc.postgresql.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Map;

/**
 * The driver's java.sql.CallableStatement for {call f(?)} and {? = call f(?)}. IN values are
 * bound as for a prepared statement; registered OUT (and INOUT) parameters receive the values of
 * the row the call returns. The engine can look the routine's parameter types up
 * (describeParameters). Parameters are addressed by position only.
 */
public class CallableStatementBase extends BasePreparedStatement implements CallableStatement
{
    private boolean described;
    private boolean lastWasNull;
    private int[] outScales;

    public CallableStatementBase()
    {
    }

    public CallableStatementBase(BaseConnection con, String sql, int type, int concurrency,
                                 int holdability) throws SQLException
    {
        initialize(con, sql, type, concurrency, holdability);
    }

    public void initialize(BaseConnection con, String sql, int type, int concurrency,
                           int holdability) throws SQLException
    {
        initialize(con, sql, type, concurrency, holdability, false, null, null);
        outScales = new int[params.count()];
    }

    @Override
    protected void share(BasePreparedStatement back)
    {
        super.share(back);
        outScales = ((CallableStatementBase) back).outScales;
        described = ((CallableStatementBase) back).described;
    }

    /**
     * Unless the connection property useParamBindingsAsHintsForStoredProcCall is true (the
     * default: the bound values' types guide the server), the routine's parameter types are
     * looked up before the statement is first parsed.
     */
    @Override
    protected void ensureBound() throws SQLException
    {
        if (!bound && !described) {
            described = true;
            String hints = connection.properties.getProperty("useParamBindingsAsHintsForStoredProcCall");
            if ("false".equalsIgnoreCase(hints)) {
                finishPending();
                implStatement.describeParameters(params);
            }
        }
        super.ensureBound();
    }

    // ---- OUT parameters ----

    @Override
    public void registerOutParameter(int index, int sqlType) throws SQLException
    {
        registerOutParameter(index, sqlType, -1);
    }

    @Override
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException
    {
        checkOpen();
        params.registerOutput(index, sqlType);
        outScales[index - 1] = scale;
    }

    @Override
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException
    {
        registerOutParameter(index, sqlType, -1);
    }

    /** The value the last run gave OUT parameter index. */
    protected ColumnValue out(int index) throws SQLException
    {
        checkOpen();
        if (index < 1 || index > params.count()) {
            throw exceptions.createException(6200, new String[] { String.valueOf(index) });
        }
        ParamSlot slot = params.outputSlots[index - 1];
        if (slot == null) {
            throw exceptions.createException(6314, new String[] { String.valueOf(index) });
        }
        ColumnValue v = slot.getValue();
        lastWasNull = v == null || v.isNull();
        return v;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return lastWasNull;
    }

    @Override
    public String getString(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getString(maxFieldSize > 0 ? maxFieldSize : -1, exceptions);
    }

    @Override
    public boolean getBoolean(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return !lastWasNull && v.getBoolean(exceptions);
    }

    @Override
    public byte getByte(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? 0 : v.getByte(exceptions);
    }

    @Override
    public short getShort(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? 0 : v.getShort(exceptions);
    }

    @Override
    public int getInt(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? 0 : v.getInt(exceptions);
    }

    @Override
    public long getLong(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? 0 : v.getLong(exceptions);
    }

    @Override
    public float getFloat(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? 0 : v.getFloat(exceptions);
    }

    @Override
    public double getDouble(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? 0 : v.getDouble(exceptions);
    }

    @Override
    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getBigDecimal(exceptions);
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
    {
        BigDecimal d = getBigDecimal(i);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getBytes(-1, null, exceptions);
    }

    @Override
    public Date getDate(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getDate(-1, exceptions);
    }

    @Override
    public Date getDate(int i, Calendar cal) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getDate(-1, cal, exceptions);
    }

    @Override
    public Time getTime(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getTime(-1, exceptions);
    }

    @Override
    public Time getTime(int i, Calendar cal) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getTime(-1, cal, exceptions);
    }

    @Override
    public Timestamp getTimestamp(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getTimestamp(exceptions);
    }

    @Override
    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getTimestamp(cal, exceptions);
    }

    @Override
    public Clob getClob(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getClob(connection, exceptions);
    }

    @Override
    public Blob getBlob(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getBlob(connection, exceptions);
    }

    @Override
    public Reader getCharacterStream(int i) throws SQLException
    {
        ColumnValue v = out(i);
        return lastWasNull ? null : v.getCharacterStream(-1, connection, exceptions, false);
    }

    @Override
    public Reader getNCharacterStream(int i) throws SQLException
    {
        return getCharacterStream(i);
    }

    @Override
    public String getNString(int i) throws SQLException
    {
        return getString(i);
    }

    @Override
    public SQLXML getSQLXML(int i) throws SQLException
    {
        return RowResultSet.sqlXml(getClob(i), exceptions);
    }

    @Override
    public URL getURL(int i) throws SQLException
    {
        return RowResultSet.url(getString(i), exceptions);
    }

    /** The object of the type the parameter was registered as. */
    @Override
    public Object getObject(int i) throws SQLException
    {
        ColumnValue v = out(i);
        if (lastWasNull) {
            return null;
        }
        int type = params.outputSlots[i - 1].sqlType;
        if (type == Types.SQLXML) {
            return getSQLXML(i);
        }
        return v.getObject(-1, type, outScales[i - 1], connection, exceptions);
    }

    @Override
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(i);
    }

    @Override
    public <T> T getObject(int i, Class<T> type) throws SQLException
    {
        Object o;
        if (type == String.class) {
            o = getString(i);
        } else if (type == Integer.class) {
            o = getInt(i);
        } else if (type == Long.class) {
            o = getLong(i);
        } else if (type == Short.class) {
            o = getShort(i);
        } else if (type == Boolean.class) {
            o = getBoolean(i);
        } else if (type == Double.class) {
            o = getDouble(i);
        } else if (type == Float.class) {
            o = getFloat(i);
        } else if (type == BigDecimal.class) {
            o = getBigDecimal(i);
        } else if (type == byte[].class) {
            o = getBytes(i);
        } else if (type == Date.class || type == LocalDate.class) {
            Date d = getDate(i);
            o = d == null || type == Date.class ? d : d.toLocalDate();
        } else if (type == Time.class || type == LocalTime.class) {
            Time t = getTime(i);
            o = t == null || type == Time.class ? t : t.toLocalTime();
        } else if (type == Timestamp.class || type == LocalDateTime.class) {
            Timestamp t = getTimestamp(i);
            o = t == null || type == Timestamp.class ? t : t.toLocalDateTime();
        } else {
            o = getObject(i);
            if (o != null && !type.isInstance(o)) {
                throw exceptions.createException(6203, new String[] { type.getName() });
            }
        }
        return lastWasNull ? null : type.cast(o);
    }

    @Override
    public Ref getRef(int i) throws SQLException
    {
        throw connection.notSupported("getRef");
    }

    @Override
    public Array getArray(int i) throws SQLException
    {
        throw connection.notSupported("getArray");
    }

    @Override
    public RowId getRowId(int i) throws SQLException
    {
        throw connection.notSupported("getRowId");
    }

    @Override
    public NClob getNClob(int i) throws SQLException
    {
        throw connection.notSupported("getNClob");
    }

    // ---- named parameters: not supported (DatabaseMetaData.supportsNamedParameters is false) ----

    private SQLException named()
    {
        return connection.notSupported("named parameters");
    }

    @Override public void registerOutParameter(String n, int t) throws SQLException { throw named(); }
    @Override public void registerOutParameter(String n, int t, int s) throws SQLException { throw named(); }
    @Override public void registerOutParameter(String n, int t, String s) throws SQLException { throw named(); }
    @Override public URL getURL(String n) throws SQLException { throw named(); }
    @Override public void setURL(String n, URL x) throws SQLException { throw named(); }
    @Override public void setNull(String n, int t) throws SQLException { throw named(); }
    @Override public void setNull(String n, int t, String s) throws SQLException { throw named(); }
    @Override public void setBoolean(String n, boolean x) throws SQLException { throw named(); }
    @Override public void setByte(String n, byte x) throws SQLException { throw named(); }
    @Override public void setShort(String n, short x) throws SQLException { throw named(); }
    @Override public void setInt(String n, int x) throws SQLException { throw named(); }
    @Override public void setLong(String n, long x) throws SQLException { throw named(); }
    @Override public void setFloat(String n, float x) throws SQLException { throw named(); }
    @Override public void setDouble(String n, double x) throws SQLException { throw named(); }
    @Override public void setBigDecimal(String n, BigDecimal x) throws SQLException { throw named(); }
    @Override public void setString(String n, String x) throws SQLException { throw named(); }
    @Override public void setBytes(String n, byte[] x) throws SQLException { throw named(); }
    @Override public void setDate(String n, Date x) throws SQLException { throw named(); }
    @Override public void setTime(String n, Time x) throws SQLException { throw named(); }
    @Override public void setTimestamp(String n, Timestamp x) throws SQLException { throw named(); }
    @Override public void setAsciiStream(String n, InputStream x, int l) throws SQLException { throw named(); }
    @Override public void setBinaryStream(String n, InputStream x, int l) throws SQLException { throw named(); }
    @Override public void setObject(String n, Object x, int t, int s) throws SQLException { throw named(); }
    @Override public void setObject(String n, Object x, int t) throws SQLException { throw named(); }
    @Override public void setObject(String n, Object x) throws SQLException { throw named(); }
    @Override public void setCharacterStream(String n, Reader x, int l) throws SQLException { throw named(); }
    @Override public void setDate(String n, Date x, Calendar c) throws SQLException { throw named(); }
    @Override public void setTime(String n, Time x, Calendar c) throws SQLException { throw named(); }
    @Override public void setTimestamp(String n, Timestamp x, Calendar c) throws SQLException { throw named(); }
    @Override public void setRowId(String n, RowId x) throws SQLException { throw named(); }
    @Override public void setNString(String n, String x) throws SQLException { throw named(); }
    @Override public void setNCharacterStream(String n, Reader x, long l) throws SQLException { throw named(); }
    @Override public void setNClob(String n, NClob x) throws SQLException { throw named(); }
    @Override public void setClob(String n, Reader x, long l) throws SQLException { throw named(); }
    @Override public void setBlob(String n, InputStream x, long l) throws SQLException { throw named(); }
    @Override public void setNClob(String n, Reader x, long l) throws SQLException { throw named(); }
    @Override public void setSQLXML(String n, SQLXML x) throws SQLException { throw named(); }
    @Override public void setBlob(String n, Blob x) throws SQLException { throw named(); }
    @Override public void setClob(String n, Clob x) throws SQLException { throw named(); }
    @Override public void setAsciiStream(String n, InputStream x, long l) throws SQLException { throw named(); }
    @Override public void setBinaryStream(String n, InputStream x, long l) throws SQLException { throw named(); }
    @Override public void setCharacterStream(String n, Reader x, long l) throws SQLException { throw named(); }
    @Override public void setAsciiStream(String n, InputStream x) throws SQLException { throw named(); }
    @Override public void setBinaryStream(String n, InputStream x) throws SQLException { throw named(); }
    @Override public void setCharacterStream(String n, Reader x) throws SQLException { throw named(); }
    @Override public void setNCharacterStream(String n, Reader x) throws SQLException { throw named(); }
    @Override public void setClob(String n, Reader x) throws SQLException { throw named(); }
    @Override public void setBlob(String n, InputStream x) throws SQLException { throw named(); }
    @Override public void setNClob(String n, Reader x) throws SQLException { throw named(); }
    @Override public String getString(String n) throws SQLException { throw named(); }
    @Override public boolean getBoolean(String n) throws SQLException { throw named(); }
    @Override public byte getByte(String n) throws SQLException { throw named(); }
    @Override public short getShort(String n) throws SQLException { throw named(); }
    @Override public int getInt(String n) throws SQLException { throw named(); }
    @Override public long getLong(String n) throws SQLException { throw named(); }
    @Override public float getFloat(String n) throws SQLException { throw named(); }
    @Override public double getDouble(String n) throws SQLException { throw named(); }
    @Override public byte[] getBytes(String n) throws SQLException { throw named(); }
    @Override public Date getDate(String n) throws SQLException { throw named(); }
    @Override public Time getTime(String n) throws SQLException { throw named(); }
    @Override public Timestamp getTimestamp(String n) throws SQLException { throw named(); }
    @Override public Object getObject(String n) throws SQLException { throw named(); }
    @Override public BigDecimal getBigDecimal(String n) throws SQLException { throw named(); }
    @Override public Object getObject(String n, Map<String, Class<?>> m) throws SQLException { throw named(); }
    @Override public Ref getRef(String n) throws SQLException { throw named(); }
    @Override public Blob getBlob(String n) throws SQLException { throw named(); }
    @Override public Clob getClob(String n) throws SQLException { throw named(); }
    @Override public Array getArray(String n) throws SQLException { throw named(); }
    @Override public Date getDate(String n, Calendar c) throws SQLException { throw named(); }
    @Override public Time getTime(String n, Calendar c) throws SQLException { throw named(); }
    @Override public Timestamp getTimestamp(String n, Calendar c) throws SQLException { throw named(); }
    @Override public RowId getRowId(String n) throws SQLException { throw named(); }
    @Override public NClob getNClob(String n) throws SQLException { throw named(); }
    @Override public SQLXML getSQLXML(String n) throws SQLException { throw named(); }
    @Override public String getNString(String n) throws SQLException { throw named(); }
    @Override public Reader getNCharacterStream(String n) throws SQLException { throw named(); }
    @Override public Reader getCharacterStream(String n) throws SQLException { throw named(); }
    @Override public <T> T getObject(String n, Class<T> t) throws SQLException { throw named(); }
}
