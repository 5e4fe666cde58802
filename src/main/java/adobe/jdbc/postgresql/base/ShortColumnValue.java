package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A smallint value held as a short (the int2 binary column value extends it).
 */
public class ShortColumnValue extends ScalarColumnValue
{
    public short shortValue;

    public ShortColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object box()
    {
        return Short.valueOf(shortValue);
    }

    @Override
    protected void copyValue(ColumnValue other)
    {
        if (other instanceof ShortColumnValue) {
            shortValue = ((ShortColumnValue) other).shortValue;
        }
    }

    @Override
    protected void writeValue(ValueSource out) throws SQLException
    {
        out.writeShort(shortValue);
    }

    @Override
    protected void readValue(ValueSink in) throws SQLException
    {
        shortValue = in.readShort();
    }
}
