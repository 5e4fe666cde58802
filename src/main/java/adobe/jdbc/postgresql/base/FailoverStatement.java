package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The statement the class creators build when the connection's failoverMode is not 0. This driver
 * has no failover, so it behaves as SimpleStatement.
 */
public class FailoverStatement extends SimpleStatement
{
    public FailoverStatement()
    {
    }

    public FailoverStatement(BaseConnection con, int type, int concurrency, int holdability)
        throws SQLException
    {
        super(con, type, concurrency, holdability);
    }
}
