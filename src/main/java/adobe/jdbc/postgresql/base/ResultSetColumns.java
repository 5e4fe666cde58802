package adobe.jdbc.postgresql.base;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import adobe.jdbc.postgresql.util.ObjectVector;

/**
 * Columns over the rows of a java.sql.ResultSet, read forward; metadata from its
 * ResultSetMetaData.
 */
public class ResultSetColumns extends VectorResultColumns
{
    private final ResultSet rows;

    public ResultSetColumns(ResultSet rows, BaseExceptions exceptions)
    {
        super(new ObjectVector(), exceptions);
        this.rows = rows;
        this.rowCount = -1;
    }

    @Override
    protected Object value(int column) throws SQLException
    {
        return rows.getObject(column);
    }

    private ResultSetMetaData meta() throws SQLException
    {
        return rows.getMetaData();
    }

    @Override
    public boolean next() throws SQLException
    {
        return rows.next();
    }

    @Override
    public int getColumnCount() throws SQLException
    {
        return meta().getColumnCount();
    }

    @Override
    public boolean isNullable(int columnPosition) throws SQLException
    {
        return meta().isNullable(columnPosition) != ResultSetMetaData.columnNoNulls;
    }

    @Override
    public short getPrecision(int columnPosition) throws SQLException
    {
        return (short) Math.min(Short.MAX_VALUE, meta().getPrecision(columnPosition));
    }

    @Override
    public short getScale(int columnPosition) throws SQLException
    {
        return (short) meta().getScale(columnPosition);
    }

    @Override
    public int getDisplaySize(int columnPosition) throws SQLException
    {
        return meta().getColumnDisplaySize(columnPosition);
    }

    @Override
    public int getColumnType(int columnPosition) throws SQLException
    {
        return meta().getColumnType(columnPosition);
    }

    @Override
    public String getColumnTypeName(int columnPosition) throws SQLException
    {
        return meta().getColumnTypeName(columnPosition);
    }

    @Override
    public String getColumnName(int columnPosition) throws SQLException
    {
        return meta().getColumnName(columnPosition);
    }

    @Override
    public String getColumnLabel(int columnPosition) throws SQLException
    {
        return meta().getColumnLabel(columnPosition);
    }

    @Override
    public byte[] getBytes(int deviceIndex) throws SQLException
    {
        return rows.getBytes(deviceIndex);
    }

    @Override
    public String getString(int columnPosition) throws SQLException
    {
        return rows.getString(columnPosition);
    }

    @Override
    public void close()
    {
        try {
            rows.close();
        }
        catch (SQLException e) {
            // closing is best effort, as in the base class
        }
    }
}
