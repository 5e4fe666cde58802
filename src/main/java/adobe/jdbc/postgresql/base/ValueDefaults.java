package adobe.jdbc.postgresql.base;

/**
 * Builds values from plain Java objects, for row sources that serve computed rows. DEFAULT
 * builds values without a connection.
 */
public class ValueDefaults
{
    public static final ValueDefaults DEFAULT = new ValueDefaults(null);

    public final BaseConnection connection;

    public ValueDefaults(BaseConnection connection)
    {
        this.connection = connection;
    }

    /** A value of the given type code holding obj; the defaults give its connection. */
    public ColumnValue createValue(int type, ValueDefaults defaults, Object obj)
    {
        return ColumnValue.newValue((defaults != null ? defaults : this).connection, type, obj);
    }
}
