package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * An integer value held as an int (the int4 binary column value extends it).
 */
public class CountValue extends ColumnValue
{
    public int updateCount;

    public CountValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : Integer.valueOf(updateCount);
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
        if (other instanceof CountValue) {
            updateCount = ((CountValue) other).updateCount;
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeInt(updateCount);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            updateCount = in.readInt();
        }
    }
}
