package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The shared body of the scalar values (BooleanColumnValue, ShortColumnValue, CountValue,
 * LongColumnValue, FloatColumnValue, DoubleValue): each keeps its value in a primitive field and
 * says here how to box, copy and spool that field.
 */
public abstract class ScalarColumnValue extends ColumnValue
{
    protected ScalarColumnValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /** The primitive field, boxed. */
    protected abstract Object box();

    /** Takes the primitive field of other when it is of the same kind. */
    protected abstract void copyValue(ColumnValue other);

    protected abstract void writeValue(ValueSource out) throws SQLException;

    protected abstract void readValue(ValueSink in) throws SQLException;

    @Override
    protected Object raw(BaseExceptions exceptions) throws SQLException
    {
        return valueCached ? cachedValue : box();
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
        copyValue(other);
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            writeValue(out);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        valueCached = false;
        isNull = in.readBoolean();
        if (!isNull) {
            readValue(in);
        }
    }
}
