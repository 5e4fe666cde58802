package adobe.jdbc.postgresql.base;

/**
 * Describes the statement a pooled statement handle stands for: its SQL text and result-set
 * options.
 */
public class ResultDescriptor
{
    public final String sql;
    public final int resultSetType;
    public final int resultSetConcurrency;
    public final int resultSetHoldability;

    public ResultDescriptor(String sql, int type, int concurrency, int holdability)
    {
        this.sql = sql;
        this.resultSetType = type;
        this.resultSetConcurrency = concurrency;
        this.resultSetHoldability = holdability;
    }
}
