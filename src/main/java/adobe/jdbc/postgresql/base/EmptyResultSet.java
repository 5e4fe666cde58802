package adobe.jdbc.postgresql.base;

/**
 * A row source with no rows.
 */
public class EmptyResultSet extends ExecuteHandle
{
}
