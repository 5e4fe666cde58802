package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.base.BaseConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The XA connection: a pooled connection whose XAResource (XaResourceWrapper) runs the branches of
 * its XAConnectionHandle on the physical connection. While a branch is associated, or open on
 * the server, its handles leave the transaction alone.
 */
public class ConnectionCore extends BasePooledConnection implements XAConnection
{
    protected XAConnectionHandle xaConnection;

    private XaResourceWrapper xaResource;

    // set between XA start and end by the wrapper
    private boolean xaWork;

    private boolean xaAutoCommit;

    public ConnectionCore()
    {
    }

    public ConnectionCore(XAConnectionHandle xaCon, BaseConnection connection) throws SQLException
    {
        initialize(xaCon, connection);
    }

    public void initialize(XAConnectionHandle xaCon, BaseConnection connection) throws SQLException
    {
        super.initialize(connection);
        xaConnection = xaCon;
        if (xaCon.connection == null)
            xaCon.attach(connection);
    }

    public synchronized XAResource getXAResource() throws SQLException
    {
        if (connection == null)
            throw ForwardingWrapper.EXCEPTIONS.createException(6281);
        if (xaResource == null)
            xaResource = new XaResourceWrapper(this, xaConnection);
        return xaResource;
    }

    /** Marks the start of the work of an associated branch. */
    public void beginXaWork() throws SQLException
    {
        xaWork = true;
    }

    /** Marks its end; a call without a begin does nothing. */
    public void endXaWork() throws SQLException
    {
        xaWork = false;
    }

    /**
     * Only records the mode of the association: the XA session keeps the physical connection in
     * auto-commit for the branch itself, and a JDBC mode change here would commit it.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        xaAutoCommit = autoCommit;
    }

    @Override
    boolean isInGlobalTransaction()
    {
        return xaWork || xaAutoCommit || xaConnection.isBranchOpen();
    }
}
