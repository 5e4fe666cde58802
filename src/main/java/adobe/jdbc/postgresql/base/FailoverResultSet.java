package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The result set the class creators build when the connection's failoverMode is not 0. This
 * driver has no failover, so it behaves as RowResultSet.
 */
public class FailoverResultSet extends RowResultSet
{
    public FailoverResultSet()
    {
    }

    public FailoverResultSet(SimpleStatement statement, FieldDescriptor fields, ExecuteHandle handle)
        throws SQLException
    {
        super(statement, fields, handle);
    }
}
