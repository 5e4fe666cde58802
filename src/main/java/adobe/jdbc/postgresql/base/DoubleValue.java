package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A double precision value held as a double (the float8 binary column value extends it).
 */
public class DoubleValue extends ScalarColumnValue
{
    public double value;

    public DoubleValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object box()
    {
        return Double.valueOf(value);
    }

    @Override
    protected void copyValue(ColumnValue other)
    {
        if (other instanceof DoubleValue) {
            value = ((DoubleValue) other).value;
        }
    }

    @Override
    protected void writeValue(ValueSource out) throws SQLException
    {
        out.writeDouble(value);
    }

    @Override
    protected void readValue(ValueSink in) throws SQLException
    {
        value = in.readDouble();
    }
}
