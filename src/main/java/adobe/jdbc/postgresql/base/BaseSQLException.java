/*
 * Carries its own reason, SQLState and vendor code and returns them through the overridden
 * SQLException getters, so the values held by the superclass, which is given none, are not used.
 * The two constructors that take a SQLState also print the message and codes to the DriverManager
 * log writer when one is set.
 */
package adobe.jdbc.postgresql.base;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

class BaseSQLException extends SQLException
{
    private static final String FOOTPRINT = "$Revision$";
    
    private String sqlState;
    private int vendorCode;
    private String reason;

    public BaseSQLException(String reason,
                                String SQLState,
                                int vendorCode)
    {
        this.reason = reason;
        this.sqlState = SQLState;
        this.vendorCode = vendorCode;
        // reason must be assigned before this call, since logException reads it through
        // getMessage.
        logException("BaseSQLException: "
                     + "SQLState(" + SQLState + ") "
                     + "vendor code(" + vendorCode + ")");
    }

    public BaseSQLException(String reason, String SQLState)
    {
        this.reason = reason;
        this.sqlState = SQLState;
        this.vendorCode = 0;
        logException("BaseSQLException: "
                     + "SQLState(" + SQLState + ")");
    }

    /**
     * This constructor and the no-argument one write nothing to the log.
     */
    public BaseSQLException(String reason)
    {
        this.reason = reason;
        this.sqlState = null;
        this.vendorCode = 0;
    }

    public BaseSQLException()
    {
        this.reason = null;
        this.sqlState = null;
        this.vendorCode = 0;
    }

    @Override
    public String getSQLState()
    {
        return sqlState;    
    }

    @Override
    public int getErrorCode()
    {
        return vendorCode;    
    }

    @Override
    public String getMessage()
    {
        return reason;    
    }

    /**
     * Does nothing when DriverManager has no log writer; otherwise prints two lines and flushes.
     */
    private void logException(String what)
    {
        PrintWriter logWriter = DriverManager.getLogWriter();
        if (logWriter != null)
        {
            logWriter.println("BaseSQLException: " + getMessage());
            logWriter.println(what);
            logWriter.flush();
        }
    }
} // End BaseSQLException
