package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A handle over a pooled callable statement: it runs the back statement's parsed call, engine
 * statement and parameters, and closing it leaves the back statement open for reuse.
 */
public class PoolableCallableStatement extends CallableStatementBase
{
    public ResultDescriptor descriptor;

    public PoolableCallableStatement()
    {
    }

    public PoolableCallableStatement(CallableStatementBase back, ResultDescriptor descriptor)
    {
        initialize(back, descriptor);
    }

    public void initialize(CallableStatementBase back, ResultDescriptor descriptor)
    {
        share(back);
        this.descriptor = descriptor;
    }

    @Override
    public void close() throws SQLException
    {
        if (closed) {
            return;
        }
        try {
            closeCurrentResult();
            finishPending();
        } finally {
            closed = true;
            connection.statementClosed(this);
        }
    }
}
