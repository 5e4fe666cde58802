package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A value kept as the bytes the server sent: data holds them, dataLength says how many are valid.
 * The array is reused and only grows.
 */
public abstract class BufferedColumnValue extends ColumnValue
{
    public byte[] data;
    public int dataLength;

    public BufferedColumnValue(BaseConnection connection, int type, int capacity)
    {
        super(connection, type);
        data = new byte[Math.max(capacity, 0)];
    }

    /** Makes room for n bytes, keeping none of the old ones. */
    protected void ensureCapacity(int n)
    {
        if (data.length < n) {
            data = new byte[n];
        }
    }

    @Override
    public void copyFrom(ColumnValue other) throws SQLException
    {
        super.copyFrom(other);
        if (other instanceof BufferedColumnValue) {
            BufferedColumnValue o = (BufferedColumnValue) other;
            ensureCapacity(o.dataLength);
            dataLength = o.dataLength;
            if (dataLength > 0) {
                System.arraycopy(o.data, 0, data, 0, dataLength);
            }
        }
    }

    @Override
    public void writeTo(ValueSource out) throws SQLException
    {
        out.writeBoolean(isNull);
        if (!isNull) {
            out.writeInt(dataLength);
            out.writeBytes(data, 0, dataLength);
        }
    }

    @Override
    public void readFrom(ValueSink in) throws SQLException
    {
        isNull = in.readBoolean();
        valueCached = false;
        cachedValue = null;
        if (!isNull) {
            dataLength = in.readInt();
            ensureCapacity(dataLength);
            in.readBytes(data, 0, dataLength);
        }
    }
}
