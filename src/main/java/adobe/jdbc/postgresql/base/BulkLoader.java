package adobe.jdbc.postgresql.base;

import adobe.jdbc.extensions.DDBulkLoad;

/**
 * The bulk-load object of a connection, handed out by DDBulkLoadFactory.
 */
public class BulkLoader implements DDBulkLoad
{
    public final BaseConnection connection;

    public BulkLoader(BaseConnection connection)
    {
        this.connection = connection;
    }
}
