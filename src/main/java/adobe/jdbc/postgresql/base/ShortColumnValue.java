package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A smallint value held as a short (the int2 binary column value extends it).
 */
public class ShortColumnValue extends ColumnValue
{
    public short shortValue;

    public ShortColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : Short.valueOf(shortValue);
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
        if (other instanceof ShortColumnValue) {
            shortValue = ((ShortColumnValue) other).shortValue;
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeShort(shortValue);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            shortValue = in.readShort();
        }
    }
}
