package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A bigint value held as a long (the int8 binary column value extends it).
 */
public class LongColumnValue extends ColumnValue
{
    public long longValue;

    public LongColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : Long.valueOf(longValue);
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        return isNull ? null : truncate(String.valueOf(raw(exceptions)), maxLength);
    }

    @Override
    public Object getObject() throws SQLException
    {
        return isNull ? null : raw(null);
    }

    @Override
    public void copyFrom(ColumnValue other) throws SQLException
    {
        super.copyFrom(other);
        if (other instanceof LongColumnValue) {
            longValue = ((LongColumnValue) other).longValue;
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeLong(longValue);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            longValue = in.readLong();
        }
    }
}
