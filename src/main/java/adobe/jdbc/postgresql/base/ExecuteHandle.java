package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A source of result rows. This base serves rowCount rows that a subclass computes in getValue:
 * next moves currentRow (1-based) forward. ResultCursor reads rows off the wire instead.
 */
public class ExecuteHandle
{
    public int cursorType;
    public AbstractPgConnection conn;
    /** An engine statement this row source owns (a catalog query's); closed with it. */
    public BaseStatement statement;
    public BaseExceptions exceptions;
    public int rowNumber;
    public int currentRow;
    public int rowCount;
    public int totalRows = -1;
    public ValueDefaults valueFactory = ValueDefaults.DEFAULT;

    /** The value of a 1-based column in the current row; type is the value type code wanted. */
    public ColumnValue getValue(int column, int type) throws SQLException
    {
        return null;
    }

    /** Moves to the next row; fetchSize is a hint. */
    public boolean next(int fetchSize) throws SQLException
    {
        if (currentRow < rowCount) {
            currentRow++;
            return true;
        }
        totalRows = rowCount;
        return false;
    }

    public int getColumnCount()
    {
        return 0;
    }

    public int getHandleType()
    {
        return 1;
    }

    public void reset()
    {
        currentRow = 0;
    }

    public void close() throws SQLException
    {
        BaseStatement owned = statement;
        statement = null;
        if (owned != null) {
            owned.close();
        }
    }

    public void fetchRemaining() throws SQLException
    {
    }

    /** Frees storage the source keeps for its rows (a row cache's buffers); nothing here. */
    public void releaseStorage() throws SQLException
    {
    }

    public void setFetchSize(int size)
    {
    }

    protected boolean canFetch(int count) throws SQLException
    {
        return true;
    }

    /** Reads back a Blob that writeBlob stored in the file at its current position. */
    public BlobBase readBlob(RandomAccessFile file) throws SQLException, IOException
    {
        return null;
    }

    public ClobBase readClob(RandomAccessFile file) throws SQLException, IOException
    {
        return null;
    }

    public void writeBlob(RandomAccessFile file, BlobBase blob) throws SQLException, IOException
    {
    }

    public void writeClob(RandomAccessFile file, ClobBase clob) throws SQLException, IOException
    {
    }
}
