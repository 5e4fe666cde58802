/*
 * A JDBC savepoint held as one node of a doubly linked list; an unnamed one answers only its id, a
 * named one only its name, and the other getter throws.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;
import java.sql.Savepoint;

public final class PgSavepoint implements Savepoint
{
    private static String footprint = "$Revision$";

    BaseExceptions exceptions;

    Object connection;

    int id;

    String name;

    /**
     * Set when the manager unlinks this node, so later validity checks can reject it.
     */
    boolean released = false;

    PgSavepoint previous;

    PgSavepoint next;

    @Override
    public int getSavepointId() throws SQLException
    {
        if (name != null)
            throw exceptions.createException(6080);

        return this.id;
    }

    @Override
    public String getSavepointName() throws SQLException
    {
        if (name == null)
            throw exceptions.createException(6081);

        return this.name;
    }
}
