package adobe.jdbc.postgresql.base;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import adobe.jdbc.postgresql.util.ObjectVector;

/**
 * Columns over rows held in memory: each element of the vector is one row, an Object[] or a List
 * of column values. A column's type follows the Java class of its first non-null value; columns
 * are named COLUMN1, COLUMN2, ... Positions are 1-based.
 */
public class VectorResultColumns extends BaseResultColumns
{
    private final ObjectVector rows;
    private int row = -1;

    public VectorResultColumns(ObjectVector rows, BaseExceptions exceptions)
    {
        this.rows = rows;
        this.exceptions = exceptions;
        this.rowCount = rows.size();
    }

    private Object[] cells(int index)
    {
        Object r = rows.elementAt(index);
        return r instanceof Object[] ? (Object[]) r : ((List<?>) r).toArray();
    }

    /**
     * The value of a column in the current row.
     */
    protected Object value(int column) throws SQLException
    {
        if (row < 0 || row >= rows.size()) {
            throw exceptions.createError(6009);
        }
        Object[] cells = cells(row);
        if (column < 1 || column > cells.length) {
            throw exceptions.createError(6069, new String[] { "columnPosition" });
        }
        return cells[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return rows.isEmpty() ? 0 : cells(0).length;
    }

    @Override
    public boolean next() throws SQLException
    {
        if (row + 1 < rows.size()) {
            row++;
            return true;
        }
        row = rows.size();
        return false;
    }

    @Override
    public boolean isNullable(int columnPosition) throws SQLException
    {
        return true;
    }

    @Override
    public short getPrecision(int columnPosition) throws SQLException
    {
        return PRECISION_UNKNOWN;
    }

    @Override
    public short getScale(int columnPosition) throws SQLException
    {
        return SCALE_UNKNOWN;
    }

    @Override
    public int getDisplaySize(int columnPosition) throws SQLException
    {
        return PRECISION_UNKNOWN;
    }

    @Override
    public int getColumnType(int columnPosition) throws SQLException
    {
        Object sample = null;
        for (int i = 0; sample == null && i < rows.size(); i++) {
            Object[] cells = cells(i);
            sample = columnPosition <= cells.length ? cells[columnPosition - 1] : null;
        }
        return sample instanceof Integer ? Types.INTEGER : sample instanceof Long ? Types.BIGINT
            : sample instanceof Short ? Types.SMALLINT : sample instanceof Byte ? Types.TINYINT
            : sample instanceof Boolean ? Types.BOOLEAN : sample instanceof Double ? Types.DOUBLE
            : sample instanceof Float ? Types.REAL : sample instanceof BigDecimal ? Types.DECIMAL
            : sample instanceof java.sql.Date ? Types.DATE : sample instanceof java.sql.Time ? Types.TIME
            : sample instanceof java.util.Date ? Types.TIMESTAMP : sample instanceof byte[] ? Types.VARBINARY
            : Types.VARCHAR;
    }

    @Override
    public String getColumnTypeName(int columnPosition) throws SQLException
    {
        return JDBCType.valueOf(getColumnType(columnPosition)).getName();
    }

    @Override
    public String getColumnName(int columnPosition) throws SQLException
    {
        return "COLUMN" + columnPosition;
    }

    @Override
    public String getColumnLabel(int columnPosition) throws SQLException
    {
        return getColumnName(columnPosition);
    }

    @Override
    public boolean isNull(int columnPosition) throws SQLException
    {
        return value(columnPosition) == null;
    }

    @Override
    public boolean getBoolean(int columnPosition) throws SQLException
    {
        Object v = value(columnPosition);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equals("1");
    }

    /**
     * A numeric value: a Number as it is, a Boolean as 1 or 0, text parsed; null as 0.
     */
    private BigDecimal number(int columnPosition) throws SQLException
    {
        Object v = value(columnPosition);
        try {
            return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v
                : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
                : v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                : new BigDecimal(v.toString().trim());
        }
        catch (NumberFormatException e) {
            throw exceptions.createError(6069, new String[] { v.toString() });
        }
    }

    @Override
    public byte getByte(int columnPosition) throws SQLException
    {
        return number(columnPosition).byteValue();
    }

    @Override
    public short getShort(int columnPosition) throws SQLException
    {
        return number(columnPosition).shortValue();
    }

    @Override
    public int getInt(int columnPosition) throws SQLException
    {
        return number(columnPosition).intValue();
    }

    @Override
    public long getLong(int columnPosition) throws SQLException
    {
        return number(columnPosition).longValue();
    }

    @Override
    public double getDouble(int columnPosition) throws SQLException
    {
        Object v = value(columnPosition);
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).doubleValue();
        }
        return number(columnPosition).doubleValue();
    }

    @Override
    public float getFloat(int columnPosition) throws SQLException
    {
        Object v = value(columnPosition);
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).floatValue();
        }
        return number(columnPosition).floatValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnPosition) throws SQLException
    {
        return value(columnPosition) == null ? null : number(columnPosition);
    }

    @Override
    public DateTimeValue getDateTime(int columnPosition) throws SQLException
    {
        Object v = value(columnPosition);
        String s = v != null && v.getClass() == java.util.Date.class
            ? new java.sql.Timestamp(((java.util.Date) v).getTime()).toString() : getString(columnPosition);
        return s == null ? null : DateTimeValue.parseTimestampString(s.trim());
    }

    @Override
    public String getString(int columnPosition) throws SQLException
    {
        Object v = value(columnPosition);
        return v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
    }

    @Override
    public Reader getCharacterStream(int columnPosition) throws SQLException
    {
        String s = getString(columnPosition);
        return s == null ? null : new StringReader(s);
    }

    @Override
    public byte[] getBytes(int deviceIndex) throws SQLException
    {
        Object v = value(deviceIndex);
        return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies up to length chars from the 1-based startPosition; -1 when there are none left.
     */
    @Override
    public long readChars(int columnPosition, long startPosition, char[] dest, int charOffset, int length)
        throws SQLException
    {
        String s = getString(columnPosition);
        if (s == null || startPosition > s.length()) {
            return -1;
        }
        int from = (int) startPosition - 1;
        int n = Math.min(length, s.length() - from);
        s.getChars(from, from + n, dest, charOffset);
        return n;
    }

    @Override
    public long readBytes(int columnPosition, long startPosition, byte[] dest, int charOffset, int length)
        throws SQLException
    {
        byte[] b = getBytes(columnPosition);
        if (b == null || startPosition > b.length) {
            return -1;
        }
        int n = (int) Math.min(length, b.length - (startPosition - 1));
        System.arraycopy(b, (int) startPosition - 1, dest, charOffset, n);
        return n;
    }

    @Override
    public long readBinaryBytes(int columnPosition, long startPosition, byte[] dest, int charOffset, int length)
        throws SQLException
    {
        return readBytes(columnPosition, startPosition, dest, charOffset, length);
    }
}
