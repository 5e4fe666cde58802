package adobe.jdbc.postgresql.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row source layered over another one (rowCursor): the client-side row caches (MemoryResultSet,
 * TempFileResultSet) and the row filter (FilterResultSet). It is itself an ExecuteHandle, so a
 * RowResultSet reads it like any row source, and scrolls the caches through nextRow.
 * currentRow (inherited) is the 1-based row the caller stands on: 0 before the first, totalRows + 1
 * after the last; totalRows (inherited) is -1 until the source is exhausted.
 */
public abstract class BaseResultSet extends ExecuteHandle
{
    public ExecuteHandle rowCursor;
    public FieldDescriptor fieldDescriptors;
    public BaseConnection owner;
    public AbstractPgConnection connectionImpl;

    /**
     * Gives this set its source, the source's fields and the connection.
     */
    public void attach(ExecuteHandle rowCursor, FieldDescriptor fieldDescriptors, BaseConnection owner)
        throws SQLException
    {
        this.rowCursor = rowCursor;
        this.fieldDescriptors = fieldDescriptors;
        this.owner = owner;
        if (owner != null) {
            this.exceptions = owner.getExceptions();
            if (this.connectionImpl == null) {
                this.connectionImpl = owner.implConnection;
            }
        }
        this.currentRow = 0;
        this.totalRows = -1;
    }

    /**
     * Makes the row with the 1-based number absoluteRow readable through getValueAt; false when
     * there is no such row. The caller sets currentRow.
     */
    public abstract boolean nextRow(int absoluteRow) throws SQLException;

    /**
     * The value of a 1-based column in the current row; by default the source's current value.
     */
    public ColumnValue getValueAt(int column, int type) throws SQLException
    {
        return rowCursor.getValue(column, type);
    }

    /**
     * Reads the rest of the source into the set (the caches do); startColumn is the first column
     * still to be read when the source stands on a row, -1 when it stands before one.
     */
    protected boolean positionAt(int startColumn) throws SQLException
    {
        return false;
    }

    /**
     * Moves before the first row.
     */
    public void rewind() throws SQLException
    {
        this.currentRow = 0;
    }

    public void close() throws SQLException
    {
        if (rowCursor != null) {
            rowCursor.close();
        }
    }

    public void releaseStorage() throws SQLException
    {
        if (rowCursor != null) {
            rowCursor.releaseStorage();
        }
    }

    public int getResultSetType()
    {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getHoldability()
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    void setChunkSize(int chunkSize)
    {
    }

    // *** ExecuteHandle: this set as a row source *********************************************

    @Override
    public boolean next(int fetchSize) throws SQLException
    {
        return absolute(currentRow + 1);
    }

    @Override
    public ColumnValue getValue(int column, int type) throws SQLException
    {
        return getValueAt(column, type);
    }

    @Override
    public int getColumnCount()
    {
        return fieldDescriptors.getColumnCount(0);
    }

    /**
     * Moves to a 1-based row; a negative row counts from the end (-1 is the last). Returns whether
     * the set stands on a row afterwards.
     */
    public boolean absolute(int row) throws SQLException
    {
        if (row < 0) {
            fetchAll();
            row = totalRows + 1 + row;
        }
        if (row <= 0) {
            rewind();
            return false;
        }
        if (totalRows >= 0 && row > totalRows) {
            currentRow = totalRows + 1;
            return false;
        }
        if (nextRow(row)) {
            currentRow = row;
            return true;
        }
        if (totalRows < 0) {
            totalRows = row - 1;
        }
        currentRow = totalRows + 1;
        return false;
    }

    /**
     * Reads every remaining row of the source, so that totalRows is known.
     */
    protected void fetchAll() throws SQLException
    {
        if (totalRows < 0) {
            positionAt(-1);
        }
    }
}
