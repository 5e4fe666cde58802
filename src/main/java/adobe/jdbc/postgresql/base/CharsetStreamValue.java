package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Long text kept as a stream of encoded bytes (type code 117) and decoded with the column's
 * converter.
 */
public class CharsetStreamValue extends ColumnValue
{
    protected CharsetConverter converter;

    public CharsetStreamValue(BaseConnection connection)
    {
        super(connection, 117);
    }

    public void setConverter(CharsetConverter converter)
    {
        this.converter = converter;
    }

    @Override
    public Reader getCharacterStream(int maxLength, BaseConnection conn, BaseExceptions exceptions,
                                     boolean closeable) throws SQLException
    {
        if (isNull) {
            return null;
        }
        try {
            return converter.toReader((InputStream) cachedValue);
        } catch (PgDriverException e) {
            throw exceptions(exceptions).wrap(e);
        }
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        try (Reader r = getCharacterStream(maxLength, connection, exceptions, false)) {
            return truncate(CharsetConverter.readChars(r, -1), maxLength);
        } catch (java.io.IOException e) {
            throw exceptions(exceptions).wrap(e);
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeStream((InputStream) cachedValue, false);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        setStoredValue(117, in.readBoolean() ? null : in.readBinaryStream());
    }
}
