/*
 * Defines the column-oriented read interface over a result: column metadata, row movement with
 * next, typed getters, and chunked character and byte reads from a start position. The three
 * create factories pick an implementation by source: a vector of rows, a PgEncodingMap or a JDBC
 * ResultSet. The base class itself keeps only fetch direction, maximum length, start position and
 * row count, which the position helpers here and the subclasses share.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class BaseResultColumns
{
    private static String footprint = "$Revision$";

    /**
     * Values of fetchDirection; getEndPosition adds the value itself, so the numbers matter as
     * well as the names.
     */
    public static final int FETCH_FORWARD = 0;
    public static final int FETCH_REVERSE = 1;
    public static final int FETCH_UNKNOWN = 2;
    
    BaseExceptions exceptions;

    /**
     * Nothing in this class assigns it; getRowCount returns 0 unless a subclass or other code in
     * the package sets it.
     */
    int rowCount;

    static final short SIZE_NONE = 0;
    static final short SIZE_NOT_FIXED =
        Short.MIN_VALUE;
    static final int PRECISION_UNKNOWN = -1;
    static final int SCALE_UNKNOWN = -1;

    public int fetchDirection = FETCH_FORWARD;
                               
    /**
     * Held as a long but starts at Integer.MAX_VALUE; setMaxLength replaces it with any long.
     */
    public long maxLength = Integer.MAX_VALUE;

    /**
     * Starts at 1; getEndPosition is derived from it.
     */
    public long startPosition=1;
    
    public abstract int getColumnCount() throws SQLException;
    
    public abstract boolean isNullable(int columnPosition)
        throws SQLException;
    
    public abstract short getPrecision(int columnPosition)
        throws SQLException;
    
    public abstract short getScale(int columnPosition)
        throws SQLException;
    
    public abstract int getDisplaySize(int columnPosition)
        throws SQLException;
    
    public abstract int getColumnType(int columnPosition)
        throws SQLException;
    
    /**
     *
     * @param    columnPosition The offset of the column of
     *         the current row to return
     * @return type name of the specified column
     */
    public abstract String getColumnTypeName(int columnPosition)
        throws SQLException;
    
    public abstract String getColumnName(int columnPosition)
        throws SQLException;
    
    
    public abstract String getColumnLabel(int columnPosition)
        throws SQLException;
    
    public abstract boolean next()
        throws SQLException;
    
    public abstract boolean isNull(int columnPosition)
        throws SQLException;
            
    public abstract boolean getBoolean(int columnPosition)
        throws SQLException;
    
    public abstract byte getByte(int columnPosition)
        throws SQLException;

    public abstract short getShort(int columnPosition)
        throws SQLException;

    public abstract int getInt(int columnPosition)
        throws SQLException;

    public abstract long getLong(int columnPosition)
        throws SQLException;

    public abstract double getDouble(int columnPosition)
        throws SQLException;

    public abstract float getFloat(int columnPosition)
        throws SQLException;
    
    public abstract BigDecimal getBigDecimal(int columnPosition)
        throws SQLException;

    public abstract DateTimeValue getDateTime(int columnPosition)
        throws SQLException;
 
    public abstract long readChars(int columnPosition, long startPosition,
                               char[] dest, int charOffset, int length)
        throws SQLException;    

    public abstract String getString(int columnPosition)
        throws SQLException;
    
    public abstract Reader getCharacterStream(int columnPosition)
        throws SQLException;
    
    public abstract byte[] getBytes(int deviceIndex)
        throws SQLException;
    
    public abstract long readBytes(int columnPosition, long startPosition,
                               byte[] dest, int charOffset, int length)
        throws SQLException;
    
    /**
     * Default answers for sources that do not stream: isStreamed, supportsStreaming and
     * isOpenStream all return false unless overridden.
     */
    public boolean isStreamed(int columnPosition)
        throws SQLException
    {
        return false;
    }
    
    public abstract long readBinaryBytes(int columnPosition, long startPosition,
                               byte[] dest, int charOffset, int length)
        throws SQLException;
    
    public boolean supportsStreaming()
    {
        return false;
    }
    
    public void close()
    {
        if (isOpenStream())
        {
        }
    }
                                   
    /**
     * Each factory only constructs the matching subclass with the given exceptions factory; the
     * overload is chosen by the static type of the first argument.
     */
    public static BaseResultColumns create(ObjectVector rows,
                                                     BaseExceptions exceptions)
    {
        return new VectorResultColumns(rows, exceptions);
    }
    
    public static BaseResultColumns create(PgEncodingMap map,
                                                       BaseExceptions exceptions)
    {
        return new MappedResultColumns(map, exceptions);
    }
    
    public static BaseResultColumns create(ResultSet deviceSet,
                                          BaseExceptions exceptions)
    {
        return new ResultSetColumns(deviceSet, exceptions);
    }
    
    public boolean isOpenStream()
    {
        return false;
    }
    
    /**
     * Despite its parameter name, the value becomes the maximum length, not a column position.
     */
    public void setMaxLength(long columnPosition)
    {
        maxLength = columnPosition;
    }
   
    /**
     * Ignored unless fetchDirection is FETCH_FORWARD, so a reverse or unknown direction keeps the
     * earlier start position.
     */
    public void setStartPosition(long sp)
    {
        if (fetchDirection == FETCH_FORWARD)
        {
             startPosition = sp;
        }
    }
    
    public long getEndPosition()
    {
        // For example, startPosition 5 gives 4 when fetching forward (0), 5 in reverse (1) and 6
        // when unknown (2).
        return startPosition - 1 + fetchDirection;
    }
    public int getRowCount()
    {
        return rowCount;
    }
    
} // (BaseResultColumns)
