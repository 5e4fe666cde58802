package adobe.jdbc.postgresql.base;

import java.sql.BatchUpdateException;

/**
 * A batch failure with the update counts of the entries that ran.
 */
public class BatchCountException extends BatchUpdateException
{
    public BatchCountException(String message, int[] updateCounts)
    {
        super(message, updateCounts);
    }
}
