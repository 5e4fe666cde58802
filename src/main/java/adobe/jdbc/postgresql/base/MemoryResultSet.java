/*
 * Keeps every row read from rowCursor in memory, as an array of copied ColumnValues per row, so
 * the result set can move back and forth. nextRow reads forward only as far as the requested row
 * plus one more. positionAt drains the cursor completely. getValueAt serves values from the stored
 * rows using the 1-based currentRow.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;
import java.util.ArrayList;

public final class MemoryResultSet extends BaseResultSet {
    private static String footprint = "$Revision$";
    private ArrayList<ColumnValue[]> rows = new ArrayList<>();
    private int rowCount;
    private boolean exhausted;

    @Override
    public void rewind() throws SQLException {
        super.rewind();
        nextRow(1);
    }

    @Override
    public void close() throws SQLException {
        super.close();
        this.rows = null;
    }

    @Override
    public int getResultSetType() {
        return java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getHoldability() {
        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public void setRowPosition(final int rowNumber) {
        // No range is checked here. getValueAt indexes the row list with currentRow - 1, so the
        // position must lie between 1 and the number of stored rows.
        this.currentRow = rowNumber;
    }

    @Override
    public boolean nextRow(final int nextRow) throws SQLException {
        boolean rowReached = true;
        // Rows are read only when the requested 1-based row is beyond those stored. One extra row
        // is then prefetched, so the end of the data is found, and totalRows set, while the last
        // row is current. For example, with 3 rows stored, nextRow(5) reads rows 4 and 5 and then
        // tries row 6.
        if (nextRow > rowCount) {
            rowReached = advanceRows(nextRow - rowCount);
        }
        if (rowReached && nextRow + 1 > rowCount) {
            // prefetch the following row as well
            advanceRows(+1);
        }
        return rowReached;
    }

    private boolean advanceRows(final int count) throws SQLException {
        boolean nextRow = true;
        // Stops at the first failed read. After that, exhausted keeps later calls from touching
        // the cursor, and totalRows is fixed at the number of rows stored.
        for (int i = 0; nextRow && i < count; ++i) {
            if (this.exhausted) {
                nextRow = false;
            }
            else {
                nextRow = this.rowCursor.next(0);
            }
            if (nextRow) {
                ++this.rowCount;
                this.storeCurrentRow();
            }
            else {
                this.exhausted = true;
                this.totalRows = this.rowCount;
            }
        }
        return nextRow;
    }

    private void storeCurrentRow() throws SQLException {
        // Descriptor columns are 1-based, while the stored array is 0-based.
        final int columnCount = this.fieldDescriptors.getColumnCount(0);
        final ColumnValue[] values = new ColumnValue[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            final FieldMetadata field = this.fieldDescriptors.getField(i + 1);
            values[i] = this.rowCursor.getValue(i + 1, field.typeCode).copy();
        }
        this.rows.add(values);
    }

    @Override
    public ColumnValue getValueAt(final int column, final int type) throws SQLException {
        // The type argument is not used: the value stored when the row was read is returned as is.
        return this.rows.get(this.currentRow - 1)[column - 1];
    }

    @Override
    protected boolean positionAt(final int startColumn) throws SQLException {
        // Reads and stores all remaining rows, so that every row can be reached afterwards.
        this.advanceRows(Integer.MAX_VALUE);
        return true;
    }
}
