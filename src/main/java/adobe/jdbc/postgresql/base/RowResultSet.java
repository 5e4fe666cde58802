package adobe.jdbc.postgresql.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Map;

/**
 * The driver's java.sql.ResultSet. It reads the rows of an ExecuteHandle: forward only straight
 * from the handle (a ResultCursor reads them off the wire), or, for a scrollable result, through a
 * client-side row cache (a BaseResultSet: TempFileResultSet, or MemoryResultSet when there is no
 * connection). Every getter converts the current row's ColumnValue. The result set is read-only.
 */
public class RowResultSet implements ResultSet
{
    private static String footprint = "$Revision$";

    public SimpleStatement statement;
    public BaseConnection connection;
    public BaseExceptions exceptions;
    protected FieldDescriptor fields;
    /** The row source as given. */
    protected ExecuteHandle handle;
    /** The row cache read instead of handle, or null. */
    protected BaseResultSet cache;
    /** Rows read from handle before the cache took over (cache row 1 is row cacheOffset + 1). */
    protected int cacheOffset;
    protected int resultSetType = TYPE_FORWARD_ONLY;
    protected int holdability = CLOSE_CURSORS_AT_COMMIT;
    protected int fetchDirection = FETCH_FORWARD;
    protected int maxRows;
    protected int fetchSize;
    protected int maxFieldSize;
    protected int columnCount;
    /** The current 1-based row: 0 before the first; after the last, the row count (+1 when scrollable). */
    protected int row;
    protected boolean onRow;
    protected boolean afterLast;
    protected boolean closed;
    protected boolean lastWasNull;
    private ResultSetMetaData metaData;
    private SQLWarning warnings;

    public RowResultSet()
    {
    }

    public RowResultSet(SimpleStatement statement, FieldDescriptor fields, ExecuteHandle handle)
        throws SQLException
    {
        initialize(statement, fields, handle);
    }

    /**
     * Takes the statement's result set type, holdability, fetch size, maximum rows and field size.
     * A scrollable type (SENSITIVE is served as INSENSITIVE) caches every row at once, so the
     * connection is free for other statements and the rows do not change.
     */
    public void initialize(SimpleStatement statement, FieldDescriptor fields, ExecuteHandle handle)
        throws SQLException
    {
        this.statement = statement;
        this.fields = fields;
        this.handle = handle;
        int type = TYPE_FORWARD_ONLY;
        if (statement != null) {
            connection = statement.connection;
            exceptions = statement.exceptions;
            type = statement.resultSetType;
            holdability = statement.resultSetHoldability;
            fetchDirection = statement.fetchDirection;
            maxRows = statement.maxRows;
            fetchSize = statement.fetchSize;
            maxFieldSize = statement.maxFieldSize;
        }
        if (exceptions == null) {
            exceptions = connection != null ? connection.getExceptions() : new BaseExceptions();
        }
        columnCount = fields != null ? fields.getColumnCount(0) : handle.getColumnCount();
        if (handle instanceof BaseResultSet && ((BaseResultSet) handle).getResultSetType() != TYPE_FORWARD_ONLY) {
            cache = (BaseResultSet) handle;
        } else if (type != TYPE_FORWARD_ONLY) {
            cache = newCache();
        }
        if (cache != null) {
            resultSetType = TYPE_SCROLL_INSENSITIVE;
            cache.fetchAll();
        }
    }

    /**
     * A row cache over handle: in memory without a connection, else TempFileResultSet, which keeps
     * thresholdForDiskOverflow KB in memory and the rest in temporary files.
     */
    private BaseResultSet newCache() throws SQLException
    {
        BaseResultSet c = connection == null ? new MemoryResultSet()
            : new TempFileResultSet(connection.implConnection.getDiskOverflowThreshold(), connection);
        c.attach(handle, fields, connection);
        return c;
    }

    /**
     * For the connection, when another statement needs the wire while this result still has rows on
     * it: the rest of the rows, from the current one on, go into a TempFileResultSet and the result
     * set goes on reading from there.
     */
    public void cacheRemainingRows() throws SQLException
    {
        if (closed || (cache != null && cache != handle)) {
            return;
        }
        if (cache != null) {
            cache.fetchAll();
            return;
        }
        if (afterLast) {
            return;
        }
        BaseResultSet c = newCache();
        c.positionAt(onRow ? 0 : -1);
        cacheOffset = onRow ? row - 1 : row;
        cache = c;
    }

    // *** Moving *******************************************************************************

    public boolean next() throws SQLException
    {
        checkOpen();
        if (cache != null) {
            return moveTo(row + 1);
        }
        if (afterLast) {
            return false;
        }
        if ((maxRows > 0 && row >= maxRows) || !handle.next(fetchSize)) {
            onRow = false;
            afterLast = true;
            return false;
        }
        row++;
        onRow = true;
        return true;
    }

    /** Moves the cache to row n (1-based), within maxRows. */
    private boolean moveTo(int n) throws SQLException
    {
        if (n < 1) {
            row = 0;
            onRow = afterLast = false;
            return false;
        }
        if ((maxRows <= 0 || n <= maxRows) && cache.nextRow(n - cacheOffset)) {
            cache.currentRow = n - cacheOffset;
            row = n;
            onRow = true;
            afterLast = false;
            return true;
        }
        row = rowCount() + (resultSetType == TYPE_FORWARD_ONLY ? 0 : 1);
        onRow = false;
        afterLast = true;
        return false;
    }

    /** The number of rows (all rows are read into the cache). */
    private int rowCount() throws SQLException
    {
        cache.fetchAll();
        int n = cacheOffset + Math.max(cache.totalRows, 0);
        return maxRows > 0 ? Math.min(n, maxRows) : n;
    }

    private void checkScrollable() throws SQLException
    {
        checkOpen();
        if (resultSetType == TYPE_FORWARD_ONLY) {
            throw exceptions.createException(6201);
        }
    }

    public boolean previous() throws SQLException
    {
        checkScrollable();
        return moveTo(row - 1);
    }

    public boolean absolute(int n) throws SQLException
    {
        checkScrollable();
        return moveTo(n >= 0 ? n : rowCount() + 1 + n);
    }

    public boolean relative(int n) throws SQLException
    {
        checkScrollable();
        return moveTo(row + n);
    }

    public boolean first() throws SQLException
    {
        checkScrollable();
        return moveTo(1);
    }

    public boolean last() throws SQLException
    {
        checkScrollable();
        return moveTo(rowCount());
    }

    public void beforeFirst() throws SQLException
    {
        checkScrollable();
        moveTo(0);
    }

    public void afterLast() throws SQLException
    {
        checkScrollable();
        moveTo(rowCount() + 1);
    }

    public int getRow() throws SQLException
    {
        checkOpen();
        return onRow ? row : 0;
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        return row == 0 && !afterLast && (cache == null || rowCount() > 0);
    }

    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        return afterLast && (cache == null ? row > 0 : rowCount() > 0);
    }

    public boolean isFirst() throws SQLException
    {
        checkOpen();
        return onRow && row == 1;
    }

    /** A forward-only result knows its last row only when maxRows ends it. */
    public boolean isLast() throws SQLException
    {
        checkOpen();
        if (!onRow) {
            return false;
        }
        return cache != null ? row == rowCount() : row == maxRows;
    }

    // *** Values *******************************************************************************

    /**
     * The value of a 1-based column in the current row; sets wasNull. Subclasses and the driver's
     * own classes may read values through it.
     */
    public ColumnValue getValue(int column) throws SQLException
    {
        checkOpen();
        if (column < 1 || column > columnCount) {
            throw exceptions.createException(6200, new String[] { String.valueOf(column) });
        }
        if (!onRow) {
            throw exceptions.createException(6202);
        }
        int type = fields != null ? fields.getField(column).typeCode : 0;
        ColumnValue v = cache != null ? cache.getValueAt(column, type) : handle.getValue(column, type);
        lastWasNull = v == null || v.isNull();
        return v;
    }

    /** The limit for character and binary values: maxFieldSize, or -1 for none. */
    private int maxLength()
    {
        return maxFieldSize > 0 ? maxFieldSize : -1;
    }

    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return lastWasNull;
    }

    public String getString(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getString(maxLength(), exceptions);
    }

    public boolean getBoolean(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? false : v.getBoolean(exceptions);
    }

    public byte getByte(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? 0 : v.getByte(exceptions);
    }

    public short getShort(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? 0 : v.getShort(exceptions);
    }

    public int getInt(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? 0 : v.getInt(exceptions);
    }

    public long getLong(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? 0 : v.getLong(exceptions);
    }

    public float getFloat(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? 0 : v.getFloat(exceptions);
    }

    public double getDouble(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? 0 : v.getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getBigDecimal(exceptions);
    }

    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        BigDecimal d = getBigDecimal(column);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        if (lastWasNull) {
            return null;
        }
        return v.getBytes(maxLength(), fields == null || connection == null ? null
            : fields.getField(column).getConverter(connection.getEncoding()), exceptions);
    }

    public Date getDate(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getDate(-1, exceptions);
    }

    /** The calendar is copied: the value classes set its fields. */
    public Date getDate(int column, Calendar cal) throws SQLException
    {
        if (cal == null) {
            return getDate(column);
        }
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getDate(-1, (Calendar) cal.clone(), exceptions);
    }

    public Time getTime(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getTime(-1, exceptions);
    }

    public Time getTime(int column, Calendar cal) throws SQLException
    {
        if (cal == null) {
            return getTime(column);
        }
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getTime(-1, (Calendar) cal.clone(), exceptions);
    }

    public Timestamp getTimestamp(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getTimestamp(exceptions);
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException
    {
        if (cal == null) {
            return getTimestamp(column);
        }
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getTimestamp((Calendar) cal.clone(), exceptions);
    }

    public InputStream getAsciiStream(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getAsciiStream(maxLength(), connection, exceptions, false);
    }

    /** Two bytes per character, high byte first. */
    @Deprecated
    public InputStream getUnicodeStream(int column) throws SQLException
    {
        String s = getString(column);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public InputStream getBinaryStream(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getBinaryStream(maxLength(), connection, exceptions, false);
    }

    public Reader getCharacterStream(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getCharacterStream(maxLength(), connection, exceptions, false);
    }

    public Clob getClob(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getClob(connection, exceptions);
    }

    public Blob getBlob(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        return lastWasNull ? null : v.getBlob(connection, exceptions);
    }

    /** A readable SQLXML over the value's Clob. */
    public SQLXML getSQLXML(int column) throws SQLException
    {
        return sqlXml(getClob(column), exceptions);
    }

    /** A readable SQLXML over c (null for null); CallableStatementBase shares it. */
    static SQLXML sqlXml(Clob c, BaseExceptions exceptions) throws SQLException
    {
        if (c == null) {
            return null;
        }
        SqlXmlValue x = new SqlXmlValue(exceptions);
        x.setSource(c);
        return x;
    }

    /** The object JDBC gives for the column's type (an SQLXML for xml). */
    public Object getObject(int column) throws SQLException
    {
        ColumnValue v = getValue(column);
        if (lastWasNull) {
            return null;
        }
        if (fields == null) {
            return v.getObject();
        }
        FieldMetadata f = fields.getField(column);
        if (f.columnType == Types.SQLXML) {
            return getSQLXML(column);
        }
        return v.getObject(maxLength(), f.columnType, f.columnScale, connection, exceptions);
    }

    /** No user type is mapped, so the map is not consulted. */
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(column);
    }

    public <T> T getObject(int column, Class<T> type) throws SQLException
    {
        if (type == null) {
            throw exceptions.createException(6203, new String[] { "null" });
        }
        Object o;
        if (type == String.class) {
            o = getString(column);
        } else if (type == Integer.class) {
            o = getInt(column);
        } else if (type == Long.class) {
            o = getLong(column);
        } else if (type == Short.class) {
            o = getShort(column);
        } else if (type == Byte.class) {
            o = getByte(column);
        } else if (type == Boolean.class) {
            o = getBoolean(column);
        } else if (type == Float.class) {
            o = getFloat(column);
        } else if (type == Double.class) {
            o = getDouble(column);
        } else if (type == BigDecimal.class) {
            o = getBigDecimal(column);
        } else if (type == byte[].class) {
            o = getBytes(column);
        } else if (type == Date.class) {
            o = getDate(column);
        } else if (type == Time.class) {
            o = getTime(column);
        } else if (type == Timestamp.class) {
            o = getTimestamp(column);
        } else if (type == LocalDate.class) {
            Date d = getDate(column);
            o = d == null ? null : d.toLocalDate();
        } else if (type == LocalTime.class) {
            Time t = getTime(column);
            o = t == null ? null : t.toLocalTime();
        } else if (type == LocalDateTime.class) {
            Timestamp t = getTimestamp(column);
            o = t == null ? null : t.toLocalDateTime();
        } else if (type == OffsetDateTime.class) {
            Timestamp t = getTimestamp(column);
            o = t == null ? null : OffsetDateTime.ofInstant(t.toInstant(), ZoneId.systemDefault());
        } else if (type == Clob.class) {
            o = getClob(column);
        } else if (type == Blob.class) {
            o = getBlob(column);
        } else if (type == SQLXML.class) {
            o = getSQLXML(column);
        } else if (type == InputStream.class) {
            o = getBinaryStream(column);
        } else if (type == Reader.class) {
            o = getCharacterStream(column);
        } else {
            o = getObject(column);
            if (o != null && !type.isInstance(o)) {
                throw exceptions.createException(6203, new String[] { type.getName() });
            }
        }
        return lastWasNull ? null : type.cast(o);
    }

    public URL getURL(int column) throws SQLException
    {
        return url(getString(column), exceptions);
    }

    /** s as a URL (null for null); CallableStatementBase shares it. */
    static URL url(String s, BaseExceptions exceptions) throws SQLException
    {
        try {
            return s == null ? null : new URL(s);
        } catch (MalformedURLException e) {
            SQLException ex = exceptions.createException(6203, new String[] { URL.class.getName() });
            ex.initCause(e);
            throw ex;
        }
    }

    public String getNString(int column) throws SQLException
    {
        return getString(column);
    }

    public Reader getNCharacterStream(int column) throws SQLException
    {
        return getCharacterStream(column);
    }

    public NClob getNClob(int column) throws SQLException
    {
        throw notSupported("getNClob");
    }

    public Array getArray(int column) throws SQLException
    {
        throw notSupported("getArray");
    }

    public Ref getRef(int column) throws SQLException
    {
        throw notSupported("getRef");
    }

    public RowId getRowId(int column) throws SQLException
    {
        throw notSupported("getRowId");
    }

    // *** Getters by column label **************************************************************

    /** Case-insensitive; the first column with the label wins. */
    public int findColumn(String label) throws SQLException
    {
        checkOpen();
        int i = fields == null || label == null ? -1 : fields.findColumn(label);
        if (i < 1) {
            throw exceptions.createException(6205, new String[] { label });
        }
        return i;
    }

    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    @Deprecated
    public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label), map); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
    public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
    public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
    public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }
    public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
    public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
    public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }

    // *** The result set as a whole **********************************************************

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        if (metaData == null) {
            metaData = ConnectionFactory.classCreator.createResultSetMetaData(fields, exceptions);
        }
        return metaData;
    }

    public Statement getStatement() throws SQLException
    {
        checkOpen();
        return statement;
    }

    public int getType() throws SQLException
    {
        checkOpen();
        return resultSetType;
    }

    public int getConcurrency() throws SQLException
    {
        checkOpen();
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException
    {
        checkOpen();
        return holdability;
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        if (direction != FETCH_FORWARD && (resultSetType == TYPE_FORWARD_ONLY
            || (direction != FETCH_REVERSE && direction != FETCH_UNKNOWN))) {
            throw exceptions.createException(6206, new String[] { String.valueOf(direction) });
        }
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        if (rows < 0) {
            throw exceptions.createException(6207, new String[] { String.valueOf(rows) });
        }
        fetchSize = rows;
        handle.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException
    {
        checkOpen();
        return fetchSize;
    }

    public String getCursorName() throws SQLException
    {
        throw notSupported("getCursorName");
    }

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return warnings;
    }

    public void clearWarnings() throws SQLException
    {
        checkOpen();
        warnings = null;
    }

    /**
     * Closes the row source (the cache closes the handle under it) and tells the statement.
     */
    public void close() throws SQLException
    {
        if (closed) {
            return;
        }
        closed = true;
        onRow = false;
        try {
            if (cache != null) {
                cache.close();
            } else if (handle != null) {
                handle.close();
            }
        } finally {
            if (statement != null) {
                statement.resultClosed(this);
            }
        }
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    protected void checkOpen() throws SQLException
    {
        if (closed) {
            throw exceptions.createException(6009);
        }
    }

    private SQLFeatureNotSupportedException notSupported(String method)
    {
        SQLException e = exceptions.createException(6208, new String[] { method });
        return new SQLFeatureNotSupportedException(e.getMessage(), "0A000", e.getErrorCode());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface != null && iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createException(6209, new String[] { String.valueOf(iface) });
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface != null && iface.isInstance(this);
    }

    // *** Changes: the result set is read-only (CONCUR_READ_ONLY) *****************************

    private SQLFeatureNotSupportedException readOnly() throws SQLException
    {
        checkOpen();
        SQLException e = exceptions.createException(6204);
        return new SQLFeatureNotSupportedException(e.getMessage(), "0A000", e.getErrorCode());
    }

    public boolean rowUpdated() throws SQLException { checkOpen(); return false; }
    public boolean rowInserted() throws SQLException { checkOpen(); return false; }
    public boolean rowDeleted() throws SQLException { checkOpen(); return false; }
    public void insertRow() throws SQLException { throw readOnly(); }
    public void updateRow() throws SQLException { throw readOnly(); }
    public void deleteRow() throws SQLException { throw readOnly(); }
    public void refreshRow() throws SQLException { throw readOnly(); }
    public void cancelRowUpdates() throws SQLException { throw readOnly(); }
    public void moveToInsertRow() throws SQLException { throw readOnly(); }
    public void moveToCurrentRow() throws SQLException { throw readOnly(); }
    public void updateNull(int c) throws SQLException { throw readOnly(); }
    public void updateBoolean(int c, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int c, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int c, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int c, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int c, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int c, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int c, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int c, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int c, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int c, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int c, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int c, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int c, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x, int l) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x, int l) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x, int l) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x, int s) throws SQLException { throw readOnly(); }
    public void updateObject(int c, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(int c, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(int c, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int c, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(int c, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int c, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x, long l) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x, long l) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, InputStream x, long l) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(int c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(int c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNull(String c) throws SQLException { throw readOnly(); }
    public void updateBoolean(String c, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(String c, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(String c, short x) throws SQLException { throw readOnly(); }
    public void updateInt(String c, int x) throws SQLException { throw readOnly(); }
    public void updateLong(String c, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(String c, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(String c, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(String c, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(String c, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(String c, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(String c, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(String c, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String c, InputStream x, int l) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String c, InputStream x, int l) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String c, Reader x, int l) throws SQLException { throw readOnly(); }
    public void updateObject(String c, Object x, int s) throws SQLException { throw readOnly(); }
    public void updateObject(String c, Object x) throws SQLException { throw readOnly(); }
    public void updateRef(String c, Ref x) throws SQLException { throw readOnly(); }
    public void updateBlob(String c, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(String c, Clob x) throws SQLException { throw readOnly(); }
    public void updateArray(String c, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(String c, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(String c, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(String c, NClob x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(String c, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String c, InputStream x, long l) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String c, InputStream x, long l) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateBlob(String c, InputStream x, long l) throws SQLException { throw readOnly(); }
    public void updateClob(String c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateNClob(String c, Reader x, long l) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(String c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(String c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(String c, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(String c, Reader x) throws SQLException { throw readOnly(); }
    public void updateNClob(String c, Reader x) throws SQLException { throw readOnly(); }
}
