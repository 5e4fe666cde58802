package adobe.jdbcx.postgresql.base;

import java.sql.Connection;

/**
 * An XaSession bound to its physical connection: the driver's side of an XA connection, which
 * ConnectionCore builds its XAResource on.
 */
public abstract class XAConnectionHandle extends XaSession
{
    /** The physical connection the branches run on. */
    protected Connection connection;

    public XAConnectionHandle()
    {
    }

    public XAConnectionHandle(Connection con)
    {
        attach(con);
    }

    public void attach(Connection con)
    {
        connection = con;
    }

    /** True from the start of a branch on this connection until it is prepared or ended. */
    public abstract boolean isBranchOpen();
}
