package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.sql.SQLException;

/**
 * Text kept as encoded bytes (type code 116) and decoded with the column's converter.
 */
public class CharsetValue extends BufferedColumnValue
{
    protected CharsetConverter converter;

    public CharsetValue(BaseConnection connection, int capacity)
    {
        super(connection, 116, capacity);
    }

    public void setConverter(CharsetConverter converter)
    {
        this.converter = converter;
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        try {
            return truncate(converter.decode(data, 0, dataLength), maxLength);
        } catch (PgDriverException e) {
            throw exceptions(exceptions).wrap(e);
        }
    }
}
