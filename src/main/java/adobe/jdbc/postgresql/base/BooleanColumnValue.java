package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A boolean value (the bool column value extends it).
 */
public class BooleanColumnValue extends ScalarColumnValue
{
    public boolean booleanValue;

    public BooleanColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object box()
    {
        return Boolean.valueOf(booleanValue);
    }

    @Override
    protected void copyValue(ColumnValue other)
    {
        if (other instanceof BooleanColumnValue) {
            booleanValue = ((BooleanColumnValue) other).booleanValue;
        }
    }

    @Override
    protected void writeValue(ValueSource out) throws SQLException
    {
        out.writeBoolean(booleanValue);
    }

    @Override
    protected void readValue(ValueSink in) throws SQLException
    {
        booleanValue = in.readBoolean();
    }
}
