package adobe.jdbc.postgresql.util;

import adobe.jdbc.postgresql.base.BaseMessages;

/**
 * A failure below the JDBC layer, carried by the driver's error number. The text comes from the
 * driver's messages, with the optional argument put in; BaseExceptions turns it into an SQLException.
 */
public class PgDriverException extends Exception
{
    private final int errorNumber;
    private final String argument;

    public PgDriverException(int errorNumber)
    {
        this(null, errorNumber, null);
    }

    public PgDriverException(int errorNumber, String argument)
    {
        this(null, errorNumber, argument);
    }

    public PgDriverException(Throwable cause, int errorNumber)
    {
        this(cause, errorNumber, null);
    }

    public PgDriverException(Throwable cause, int errorNumber, String argument)
    {
        super(cause);
        this.errorNumber = errorNumber;
        this.argument = argument;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }

    public String getArgument()
    {
        return argument;
    }

    @Override
    public String getMessage()
    {
        return new BaseMessages().getMessage(errorNumber,
            argument == null ? null : new String[] { argument }, false);
    }
}
