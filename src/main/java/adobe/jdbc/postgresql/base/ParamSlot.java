package adobe.jdbc.postgresql.base;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * One parameter of a statement: its value and the java.sql.Types code it is sent as. The getters
 * read the value.
 */
public class ParamSlot
{
    public int sqlType;
    private ColumnValue value;

    public ParamSlot(ColumnValue value, int sqlType)
    {
        this.value = value;
        this.sqlType = sqlType;
    }

    public ColumnValue getValue()
    {
        return value;
    }

    public void setValue(ColumnValue value)
    {
        this.value = value;
    }

    public boolean isNull()
    {
        return value == null || value.isNull();
    }

    /** The value type code. */
    public int getType()
    {
        return value.getType();
    }

    public boolean getBoolean(BaseExceptions e) throws SQLException
    {
        return value.getBoolean(e);
    }

    public short getShort(BaseExceptions e) throws SQLException
    {
        return value.getShort(e);
    }

    public int getInt(BaseExceptions e) throws SQLException
    {
        return value.getInt(e);
    }

    public long getLong(BaseExceptions e) throws SQLException
    {
        return value.getLong(e);
    }

    public float getFloat(BaseExceptions e) throws SQLException
    {
        return value.getFloat(e);
    }

    public double getDouble(BaseExceptions e) throws SQLException
    {
        return value.getDouble(e);
    }

    public BigDecimal getBigDecimal(BaseExceptions e) throws SQLException
    {
        return value.getBigDecimal(e);
    }

    public String getString(int maxLength, BaseExceptions e) throws SQLException
    {
        return value.getString(maxLength, e);
    }

    public byte[] getBytes(int maxLength, BaseExceptions e) throws SQLException
    {
        return value.getBytes(maxLength, null, e);
    }

    public Date getDate(BaseExceptions e) throws SQLException
    {
        return value.getDate(-1, e);
    }

    public Time getTime(BaseExceptions e) throws SQLException
    {
        return value.getTime(-1, e);
    }

    public DateTimeValue getDateTimeValue(BaseExceptions e) throws SQLException
    {
        return value.getObjectValue(ColumnValue.TYPE_NULL, e);
    }

    public Reader getCharacterStream(int maxLength, BaseConnection conn, BaseExceptions e) throws SQLException
    {
        return value.getCharacterStream(maxLength, conn, e, false);
    }
}
