/*
 * Keeps a connection's savepoints in creation order as a doubly linked list from first to last,
 * and gives each a rising id taken from nextId. Creating a savepoint first drops the newest
 * earlier one with the same name, compared without case. Removal can unlink one savepoint, or that
 * one and every later one. findSavepoint searches from newest to oldest, nameOf gives the name to
 * use for a savepoint, and isValidFor checks that a savepoint belongs to this connection.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;
import java.sql.Savepoint;

final class SavepointManager
{
    private static String footprint = "$Revision$";

    private BaseExceptions exceptions;

    private BaseConnection connection;

    private PgSavepoint first;

    private PgSavepoint last;

    /**
     * Id for the next savepoint; removal can lower it, so ids can be handed out again.
     */
    int nextId = 0;

    SavepointManager(BaseExceptions exceptions, BaseConnection connection)
    {
        this.exceptions = exceptions;
        this.connection = connection;
    }

    Savepoint createSavepoint(String name)
    {
        // Only the newest savepoint with a matching name goes, and later savepoints stay linked.
        releaseByName(name);
        PgSavepoint sp = new PgSavepoint();
        sp.exceptions = exceptions;
        sp.connection = connection;
        sp.id = nextId++;
        sp.name = name;

        // On an empty list the new node becomes both first and last.
        if (first == null)
            first = sp;
        if (last != null)
        {
            last.next = sp;
            sp.previous = last;
        }
        last = sp;

        return sp;
    }

    // Unlinks the savepoint; with chain set, all later savepoints go too.
    void removeSavepoint(Savepoint savepoint, boolean chain)
    {
        PgSavepoint pgsp = (PgSavepoint)savepoint;

        if (pgsp == null)
            return;

        if (first == pgsp)
            first = pgsp.next;
        // Rewinds nextId to the removed id when no later savepoint stays. For example, removing
        // id 3 with chain set while the last id is 5 makes the next savepoint get id 3 again.
        if ((last != null) && (last.id >= pgsp.id) && (chain || last == pgsp))
        {
            nextId = pgsp.id;
            last = pgsp.previous;
        }

        // Flagged before the links are cleared, so isValidFor with checkReleased rejects it from
        // now on.
        pgsp.released = true;

        if (pgsp.previous != null)
            pgsp.previous.next = pgsp.next;
        if (pgsp.next != null)
            pgsp.next.previous = pgsp.previous;
        
        // The successor is saved before the links are cleared, so the chained call can carry on
        // down the list.
        PgSavepoint next = pgsp.next;
        pgsp.next = null;
        pgsp.previous = null;

        if (chain)
            removeSavepoint(next, true);
    }

    void remove()
    {
        if (first != null)
            removeSavepoint(first, true);
    }

    private void releaseByName(String name)
    {
        PgSavepoint prev;
        for (PgSavepoint sp = last; sp != null; sp = prev)
        {
            prev = sp.previous;
            if ((sp.name != null) && sp.name.equalsIgnoreCase(name))
            {
                removeSavepoint(sp, false);
                break;
            }
        }
    }

    // Unnamed savepoints get a name built from their id.
    String nameOf(Savepoint savepoint) throws SQLException
    {
        PgSavepoint pgsp = (PgSavepoint)savepoint;
        if (pgsp.name == null)
            return "SPMN"+Integer.toString(pgsp.id);
        else
            return pgsp.name;
    }

    Savepoint findSavepoint(String name)
    {
        PgSavepoint prev;
        for (PgSavepoint sp = last; sp != null; sp = prev)
        {
            prev = sp.previous;
            if ((sp.name != null) && sp.name.equalsIgnoreCase(name))
                return sp;
        }
        return null;
    }

    boolean isValidFor(Savepoint savepoint, boolean checkReleased)
    {
        // Objects of any other class pass unchecked. A savepoint from another connection fails,
        // and a released one fails only when checkReleased is set.
        if (savepoint instanceof PgSavepoint)
        {
            PgSavepoint sp = (PgSavepoint)savepoint;
            if (sp.connection != connection)
                return false;
            if (checkReleased && sp.released)
                return false;
        }
        return true;
    }
}
