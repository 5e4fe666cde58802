package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * A handle over a pooled prepared statement: it runs the back statement's parsed SQL and engine
 * statement, and closing it leaves the back statement open for reuse.
 */
public class PoolablePreparedStatement extends BasePreparedStatement
{
    public ResultDescriptor descriptor;

    public PoolablePreparedStatement()
    {
    }

    public PoolablePreparedStatement(BasePreparedStatement back, ResultDescriptor descriptor)
    {
        initialize(back, descriptor);
    }

    public void initialize(BasePreparedStatement back, ResultDescriptor descriptor)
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
