package adobe.jdbc.postgresql.base;

/**
 * Rows held in an array of values (the generated keys of a statement); a null array has no rows.
 */
public class ArrayResultSet extends ExecuteHandle
{
    private final ColumnValue[][] rows;

    public ArrayResultSet(ColumnValue[][] rows)
    {
        this.rows = rows;
        rowCount = rows == null ? 0 : rows.length;
    }

    @Override
    public ColumnValue getValue(int column, int type)
    {
        return rows[currentRow - 1][column - 1];
    }

    @Override
    public int getColumnCount()
    {
        return rowCount == 0 ? 0 : rows[0].length;
    }
}
