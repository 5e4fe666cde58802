package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A physical connection held for a connection pool. getConnection gives out one logical handle
 * (BaseConnectionWrapper) at a time; closing the handle fires connectionClosed and keeps the
 * physical connection open, and a fatal error (SQLSTATE class 08) fires connectionErrorOccurred.
 */
public class BasePooledConnection implements PooledConnection, SQLExceptionListener
{
    /** The physical connection; null once closed. */
    protected BaseConnection connection;

    /** The handle given out last, while it is open. */
    protected BaseConnectionWrapper handle;

    private final List<ConnectionEventListener> connectionListeners =
        new CopyOnWriteArrayList<ConnectionEventListener>();

    private final List<StatementEventListener> statementListeners =
        new CopyOnWriteArrayList<StatementEventListener>();

    public BasePooledConnection()
    {
    }

    public BasePooledConnection(BaseConnection con)
    {
        initialize(con);
    }

    public void initialize(BaseConnection con)
    {
        connection = con;
    }

    /**
     * Gives a new logical connection; one given out before is closed without an event. Outside a
     * distributed transaction the physical connection is put back to auto-commit, rolling back
     * work the previous handle left open.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        BaseConnection con = connection;
        if (con == null || con.isClosed())
            throw ForwardingWrapper.EXCEPTIONS.createException(6281);

        if (handle != null)
            handle.invalidate();
        handle = null;

        if (!isInGlobalTransaction() && !con.getAutoCommit())
        {
            con.rollback();
            con.setAutoCommit(true);
        }

        BaseExceptions exceptions = con.implConnection != null ? con.implConnection.exceptions : null;
        handle = ConnectionFactory.classCreator.createConnectionWrapper(this, exceptions);
        return handle;
    }

    /** Closes the physical connection and any open handle. */
    public synchronized void close() throws SQLException
    {
        if (handle != null)
            handle.invalidate();
        handle = null;

        BaseConnection con = connection;
        connection = null;
        if (con != null)
            con.close();
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        if (listener != null)
            connectionListeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        connectionListeners.remove(listener);
    }

    public void addStatementEventListener(StatementEventListener listener)
    {
        if (listener != null)
            statementListeners.add(listener);
    }

    public void removeStatementEventListener(StatementEventListener listener)
    {
        statementListeners.remove(listener);
    }

    /** True while the handles must leave the transaction alone (see ConnectionCore). */
    boolean isInGlobalTransaction()
    {
        return false;
    }

    /** Called by the handle when the application closes it. */
    void handleClosed(BaseConnectionWrapper closed)
    {
        synchronized (this)
        {
            if (handle == closed)
                handle = null;
        }
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener l : connectionListeners)
            l.connectionClosed(event);
    }

    /** Fires connectionErrorOccurred for an error after which the connection is unusable. */
    public void onException(SQLException e)
    {
        String state = e.getSQLState();
        boolean fatal = state != null && state.startsWith("08");
        try
        {
            fatal = fatal || (connection != null && connection.isClosed());
        } catch (SQLException closed)
        {
            fatal = true;
        }
        if (!fatal)
            return;
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener l : connectionListeners)
            l.connectionErrorOccurred(event);
    }

    /** Fires statementClosed for a prepared statement handle the application closed. */
    void preparedStatementClosed(PreparedStatement statement)
    {
        StatementEvent event = new StatementEvent(this, statement);
        for (StatementEventListener l : statementListeners)
            l.statementClosed(event);
    }
}
