package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

import adobe.jdbc.postgresql.util.PgDriverException;

/**
 * Builds the driver's SQLExceptions from its error numbers. Every form below ends in
 * {@link #createExceptionWithState}; the other names are the forms the callers use.
 */
public class BaseExceptions
{
    public BaseMessages messages;

    public BaseExceptions()
    {
        this(new BaseMessages(), false);
    }

    /** helperName names the driver's messages class, loaded by name. */
    public BaseExceptions(String helperName)
    {
        init(helperName);
    }

    public BaseExceptions(BaseMessages messages, boolean isOdbc)
    {
        initialize(messages, isOdbc);
    }

    public void init(String helperName)
    {
        BaseMessages m;
        try {
            m = (BaseMessages) Class.forName(helperName).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            m = new BaseMessages();
        }
        initialize(m, false);
    }

    public void initialize(BaseMessages messages, boolean isOdbc)
    {
        this.messages = messages;
    }

    public String getMessage(int id, String[] args)
    {
        return messages.getMessage(id, args, false);
    }

    /** The core: the text of id with args, the given state (or the number's own) and cause. */
    public SQLException createExceptionWithState(int id, String[] args, String state, int vendorCode,
                                                 Throwable cause)
    {
        SQLException e = new BaseSQLException(messages.getMessage(id, args, false),
            state != null ? state : messages.getState(id), vendorCode != 0 ? vendorCode : id);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    public SQLException createException(int id)
    {
        return createExceptionWithState(id, null, null, 0, null);
    }

    public SQLException createException(int id, String[] args)
    {
        return createExceptionWithState(id, args, null, 0, null);
    }

    public SQLException createException(int id, String[] args, String state)
    {
        return createExceptionWithState(id, args, state, 0, null);
    }

    public SQLException fromCode(int id)
    {
        return createException(id);
    }

    public SQLException getInternalException(int id)
    {
        return createException(id);
    }

    public SQLException getException(int id)
    {
        return createException(id);
    }

    public SQLException createError(int id)
    {
        return createException(id);
    }

    public SQLException createError(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException create(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException create(int id, String[] args, String state, int vendorCode)
    {
        return createExceptionWithState(id, args, state, vendorCode, null);
    }

    public SQLException createExceptionWithArgs(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException getException(int id, String[] args)
    {
        return createException(id, args);
    }

    public SQLException getException(int id, String state)
    {
        return createExceptionWithState(id, null, state, 0, null);
    }

    public SQLException getException(int id, String[] args, String state)
    {
        return createExceptionWithState(id, args, state, 0, null);
    }

    public SQLException createWithState(int id, String state)
    {
        return getException(id, state);
    }

    // Forms used by the value classes, ServerPreparedStatement and COPY.
    public SQLException createException(int id, String state)
    {
        return createExceptionWithState(id, null, state, 0, null);
    }

    public SQLException createExceptionWithState(int id, String state)
    {
        return createExceptionWithState(id, null, state, 0, null);
    }

    public SQLException buildSimpleException(int id, String state)
    {
        return createExceptionWithState(id, null, state, 0, null);
    }

    public SQLException newException(int id)
    {
        return createExceptionWithState(id, null, null, 0, null);
    }

    public SQLException createException(int id, String[] args, String state, int vendorCode)
    {
        return createExceptionWithState(id, args, state, vendorCode, null);
    }

    public SQLException createException(int id, String[] args, String state, int vendorCode, Throwable cause)
    {
        return createExceptionWithState(id, args, state, vendorCode, cause);
    }

    public SQLException buildException(int id, String[] args, String state, int vendorCode)
    {
        return createExceptionWithState(id, args, state, vendorCode, null);
    }

    public SQLException buildStateException(int id, String[] args, String state)
    {
        return createExceptionWithState(id, args, state, 0, null);
    }

    public SQLException buildChainedException(int id, String[] args, String state, int vendorCode, Throwable cause)
    {
        return createExceptionWithState(id, args, state, vendorCode, cause);
    }

    public String getMessage(int id)
    {
        return messages.getMessage(id, null, false);
    }

    /** An SQLException passes as it is; anything else becomes 6001 with its text. */
    public SQLException wrapException(Exception ex)
    {
        if (ex instanceof SQLException) {
            return (SQLException) ex;
        }
        if (ex instanceof PgDriverException) {
            return fromDriverException((PgDriverException) ex);
        }
        return createExceptionWithState(6001, new String[] { String.valueOf(ex.getMessage()) },
            null, 0, ex);
    }

    public SQLException wrap(Exception ex)
    {
        return wrapException(ex);
    }

    public SQLException toSQLException(Exception ex)
    {
        return wrapException(ex);
    }

    /** The text of id (with arg) in front of e, which becomes its cause. */
    public SQLException annotate(SQLException e, int id, String arg)
    {
        return createExceptionWithState(id, new String[] { arg }, e.getSQLState(), 0, e);
    }

    public SQLException annotateWithFlags(SQLException e, int flags, int id, String arg)
    {
        return annotate(e, id, arg);
    }

    /** The text of id in front of e, which becomes its cause (used by ScramAuthenticator). */
    public SQLException withDetails(SQLException e, int flags, int id)
    {
        return createExceptionWithState(id, null, e.getSQLState(), 0, e);
    }

    public SQLException fromDriverException(PgDriverException ex)
    {
        return fromDriverExceptionWithState(ex, null);
    }

    public SQLException convert(PgDriverException ex)
    {
        return fromDriverException(ex);
    }

    public SQLException fromDriverExceptionWithState(PgDriverException ex, String state)
    {
        return createExceptionWithState(ex.getErrorNumber(),
            ex.getArgument() == null ? null : new String[] { ex.getArgument() }, state, 0, ex);
    }
}
