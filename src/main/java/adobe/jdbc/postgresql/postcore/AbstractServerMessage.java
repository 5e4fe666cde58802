package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BufferedColumnValue;
import adobe.jdbc.postgresql.base.ValueSink;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.sql.SQLException;

public abstract class AbstractServerMessage extends BufferedColumnValue
    implements ServerMessage
{
    boolean parsed;

    public AbstractServerMessage(BaseConnection connection, int typeCode, int size)
    {
        super(connection, typeCode, size);
    }

    @Override
    public void read(InputBuffer buffer)
        throws SQLException
    {
        // A negative length marks SQL NULL. The byte array is reused and only ever grown, so bytes
        // past dataLength may be left from an earlier row.
        dataLength = buffer.readInt();
        if (dataLength > 0)
        {
            if (dataLength > data.length)
                data = new byte[dataLength];
            buffer.readBytes(data, 0, dataLength);
        }
        isNull = dataLength < 0;
        // Marks the value as not yet parsed for the new content.
        parsed = false;
    }

    @Override
    public void readFrom(ValueSink sink)
        throws SQLException
    {
        super.readFrom(sink);
        parsed = false;
    }

    @Override
    public Object getObject()
        throws SQLException
    {
        // The object form is the full text: -1 masks to Integer.MAX_VALUE, so nothing is
        // truncated.
        return getString(-1, null);
    }
}
