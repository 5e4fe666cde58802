package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * An integer value held as an int (the int4 binary column value extends it).
 */
public class CountValue extends ScalarColumnValue
{
    public int updateCount;

    public CountValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object box()
    {
        return Integer.valueOf(updateCount);
    }

    @Override
    protected void copyValue(ColumnValue other)
    {
        if (other instanceof CountValue) {
            updateCount = ((CountValue) other).updateCount;
        }
    }

    @Override
    protected void writeValue(ValueSource out) throws SQLException
    {
        out.writeInt(updateCount);
    }

    @Override
    protected void readValue(ValueSink in) throws SQLException
    {
        updateCount = in.readInt();
    }
}
