package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A bigint value held as a long (the int8 binary column value extends it).
 */
public class LongColumnValue extends ScalarColumnValue
{
    public long longValue;

    public LongColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object box()
    {
        return Long.valueOf(longValue);
    }

    @Override
    protected void copyValue(ColumnValue other)
    {
        if (other instanceof LongColumnValue) {
            longValue = ((LongColumnValue) other).longValue;
        }
    }

    @Override
    protected void writeValue(ValueSource out) throws SQLException
    {
        out.writeLong(longValue);
    }

    @Override
    protected void readValue(ValueSink in) throws SQLException
    {
        longValue = in.readLong();
    }
}
