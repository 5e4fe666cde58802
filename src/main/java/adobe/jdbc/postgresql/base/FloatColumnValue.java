package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A real value held as a float (the float4 binary column value extends it).
 */
public class FloatColumnValue extends ScalarColumnValue
{
    public float floatValue;

    public FloatColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object box()
    {
        return Float.valueOf(floatValue);
    }

    @Override
    protected void copyValue(ColumnValue other)
    {
        if (other instanceof FloatColumnValue) {
            floatValue = ((FloatColumnValue) other).floatValue;
        }
    }

    @Override
    protected void writeValue(ValueSource out) throws SQLException
    {
        out.writeFloat(floatValue);
    }

    @Override
    protected void readValue(ValueSink in) throws SQLException
    {
        floatValue = in.readFloat();
    }
}
