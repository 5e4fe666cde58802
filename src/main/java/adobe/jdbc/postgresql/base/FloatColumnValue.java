package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A real value held as a float (the float4 binary column value extends it).
 */
public class FloatColumnValue extends ColumnValue
{
    public float floatValue;

    public FloatColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : Float.valueOf(floatValue);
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
        if (other instanceof FloatColumnValue) {
            floatValue = ((FloatColumnValue) other).floatValue;
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeFloat(floatValue);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            floatValue = in.readFloat();
        }
    }
}
