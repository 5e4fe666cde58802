package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A double precision value held as a double (the float8 binary column value extends it).
 */
public class DoubleValue extends ColumnValue
{
    public double value;

    public DoubleValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : Double.valueOf(value);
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
        if (other instanceof DoubleValue) {
            value = ((DoubleValue) other).value;
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeDouble(value);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            value = in.readDouble();
        }
    }
}
