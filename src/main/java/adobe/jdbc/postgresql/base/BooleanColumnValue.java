package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A boolean value (the bool column value extends it).
 */
public class BooleanColumnValue extends ColumnValue
{
    public boolean booleanValue;

    public BooleanColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : Boolean.valueOf(booleanValue);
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
        if (other instanceof BooleanColumnValue) {
            booleanValue = ((BooleanColumnValue) other).booleanValue;
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeBoolean(booleanValue);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            booleanValue = in.readBoolean();
        }
    }
}
