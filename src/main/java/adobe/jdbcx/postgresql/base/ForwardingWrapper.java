package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.TypeCasts;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Common part of the handles a pooled connection gives out (connection, statements, result sets,
 * metadata): each JDBC call is forwarded to the driver object; after release() a call fails with
 * the closed-object error, and a SQLException is reported to exceptionListener and rethrown.
 */
public abstract class ForwardingWrapper implements Wrapper
{
    /** A forwarded call with a result. */
    protected interface SqlCall<T>
    {
        T call() throws SQLException;
    }

    /** A forwarded call without a result. */
    protected interface SqlRun
    {
        void run() throws SQLException;
    }

    static final BaseExceptions EXCEPTIONS = new BaseExceptions();

    /** Told of each SQLException a forwarded call throws. */
    public SQLExceptionListener exceptionListener;

    /** True once the handle no longer refers to a driver object. */
    protected abstract boolean isReleased();

    /** The error of a call on a released handle. */
    protected SQLException closedException()
    {
        return EXCEPTIONS.createException(6009);
    }

    protected final <T> T call(SqlCall<T> c) throws SQLException
    {
        if (isReleased())
            throw closedException();
        try
        {
            return c.call();
        } catch (SQLException e)
        {
            if (exceptionListener != null)
                exceptionListener.onException(e);
            throw e;
        }
    }

    protected final void run(SqlRun r) throws SQLException
    {
        call(() -> {
            r.run();
            return null;
        });
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return TypeCasts.canCast(iface, this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        T obj = TypeCasts.castOrNull(iface, this);
        if (obj == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        return obj;
    }
}
