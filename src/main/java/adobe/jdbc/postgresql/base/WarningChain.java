package adobe.jdbc.postgresql.base;

import java.sql.SQLWarning;

/**
 * The SQLWarnings of a connection or a statement, in the order they were added.
 */
public class WarningChain
{
    private final BaseMessages messages;
    private SQLWarning first;

    public WarningChain()
    {
        this(new BaseMessages());
    }

    public WarningChain(BaseMessages messages)
    {
        this.messages = messages;
    }

    public void addWarning(int id)
    {
        addWarningWithArgs(id, null);
    }

    public void addWarningWithArgs(int id, String[] args)
    {
        add(new SQLWarning(messages.getMessage(id, args), "01000", id));
    }

    public void addWarningWithParams(int id, String[] args)
    {
        addWarningWithArgs(id, args);
    }

    public synchronized void add(SQLWarning warning)
    {
        if (first == null) {
            first = warning;
        } else {
            first.setNextWarning(warning);
        }
    }

    public synchronized SQLWarning getWarnings()
    {
        return first;
    }

    public synchronized void clear()
    {
        first = null;
    }
}
