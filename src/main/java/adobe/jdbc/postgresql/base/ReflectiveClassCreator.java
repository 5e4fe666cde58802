/*
 * Builds the same driver objects as the direct creator, but loads each class by the name held in a
 * static string. It creates each one with its no-argument constructor and only then hands over the
 * arguments through initialize, attach or init. Any exception while loading, creating or casting
 * is caught and the method returns null, so callers must be ready for a null result. Where the
 * setup call sits after the try, its exception reaches the caller; where it sits inside, it is
 * caught as well. Statements, prepared statements and result sets pick a failover class when
 * failoverMode is not 0.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbcx.postgresql.base.BaseConnectionWrapper;
import adobe.jdbcx.postgresql.base.BasePooledConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ReflectiveClassCreator
  implements BaseClassCreator
{
  private static String footprint =
    "$Revision$";
  /**
   * Fully qualified names of the classes this creator loads, one per kind of object plus three
   * failover variants. A name that no longer matches a loadable class of the expected type is
   * caught at run time and makes the matching method return null; the compiler does not report it.
   */
  private static String statementWrapper40ClassName           = "adobe.jdbcx.postgresql.base.BaseStatementWrapper40";
  private static String callableStatementClassName            = "adobe.jdbc.postgresql.base.BaseCallableStatement40";
  private static String poolableCallableStatementClassName    = "adobe.jdbc.postgresql.base.BaseCallableStatementPoolable40";
  private static String xaConnectionClassName                 = "adobe.jdbc.postgresql.base.XAConnectionBase";
  private static String connectionClassName                   = "adobe.jdbc.postgresql.base.BaseConnection40";
  private static String databaseMetaDataClassName             = "adobe.jdbc.postgresql.base.BaseDatabaseMetaData40";
  private static String parameterMetaDataClassName            = "adobe.jdbc.postgresql.base.BaseParameterMetaData40";
  private static String preparedStatementClassName            = "adobe.jdbc.postgresql.base.BasePreparedStatement40";
  private static String xaConnectionCoreClassName             = "adobe.jdbcx.postgresql.base.BaseXAConnection40";
  private static String preparedStatementWrapperClassName     = "adobe.jdbcx.postgresql.base.BasePreparedStatementWrapper40";
  private static String resultSetWrapperClassName             = "adobe.jdbcx.postgresql.base.BaseResultSetWrapper40";
  private static String pooledConnectionClassName             = "adobe.jdbcx.postgresql.base.BasePooledConnection40";
  private static String databaseMetaDataWrapperClassName      = "adobe.jdbcx.postgresql.base.BaseDatabaseMetaDataWrapper40";
  private static String connectionWrapperClassName            = "adobe.jdbcx.postgresql.base.BaseConnectionWrapper40";
  private static String callableStatementWrapperClassName     = "adobe.jdbcx.postgresql.base.BaseCallableStatementWrapper40";
  private static String statementClassName                    = "adobe.jdbc.postgresql.base.BaseStatement40";
  private static String resultSetMetaDataClassName            = "adobe.jdbc.postgresql.base.BaseResultSetMetaData40";
  private static String resultSetClassName                    = "adobe.jdbc.postgresql.base.BaseResultSet40";
  private static String poolablePreparedStatementClassName    = "adobe.jdbc.postgresql.base.BasePreparedStatementPoolable40";
  private static String exceptionsClassName                   = "adobe.jdbc.postgresql.base.BaseExceptions40";
  /**
   * Used instead of the plain statement, prepared statement and result set names whenever the
   * connection's failoverMode is not 0.
   */
  private static String statementForFailoverClassName         = "adobe.jdbc.postgresql.base.BaseStatement40ForFailover";
  private static String preparedStatementForFailoverClassName = "adobe.jdbc.postgresql.base.BasePreparedStatement40ForFailover";
  private static String resultSetForFailoverClassName         = "adobe.jdbc.postgresql.base.BaseResultSet40ForFailover";

  /*----------------------------------------------------------------------------------------------------*

   BaseConnection

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseConnection createConnection ()
  {
    BaseConnection result = null;
    try
    {
      // No setup call follows; ConnectionFactory.newConnection assigns implConnection and
      // driverName on whatever this returns.
      result = (BaseConnection) Class.forName (connectionClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseXAConnectionCore

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.ConnectionCore
    createConnectionCore (adobe.jdbcx.postgresql.base.XAConnectionHandle xaCon,
                          BaseConnection              connection)
    throws java.
    sql.SQLException
  {
    adobe.jdbcx.postgresql.base.ConnectionCore result = null;
    try
    {
      // Loads the class named by xaConnectionCoreClassName; the handle and connection come
      // afterwards through initialize, because newInstance can only use the no-argument
      // constructor.
      result =
	(adobe.jdbcx.postgresql.base.ConnectionCore)
        Class.forName
          (xaConnectionCoreClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    // initialize runs outside the try, so its SQLException propagates, while a load failure leaves
    // null and skips it.
    if (result != null)
      result.initialize (xaCon, connection);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseCallableStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public CallableStatementBase createCallableStatement (BaseConnection con,
                                                       String       sql,
                                                       int          rsType,
                                                       int          rsConcurrency,
                                                       int          rsHoldability)
    throws java.sql.SQLException
  {
    CallableStatementBase result = null;
    try
    {
      // The SQL text and result-set codes cannot go to a constructor here, so the object starts
      // empty and gets them through initialize below.
      result =
	(CallableStatementBase)
        Class.forName (callableStatementClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    // Skipped when loading failed; an SQLException from initialize reaches the caller, as the
    // throws clause allows.
    if (result != null)
      result.
               initialize (con, sql, rsType, rsConcurrency, rsHoldability);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePoolableCallableStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public PoolableCallableStatement
    createPoolableCallableStatement (CallableStatementBase backStatement,
                                                 ResultDescriptor exposedStatement)
  {
    PoolableCallableStatement result = null;
    try
    {
      // Any load or cast failure is swallowed, and result stays null.
      result =
	(PoolableCallableStatement)
        Class.forName (poolableCallableStatementClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    // The back statement and exposed descriptor are handed over only after a successful load.
    if (result != null)
      result.
               initialize (backStatement, exposedStatement);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseXAConnection

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public XAConnectionBase createXAConnection (Connection con)
  {
    XAConnectionBase result = null;
    try
    {
      // attach sits inside the try, so an exception from it is caught here too; this method's
      // signature declares no throws clause.
      result = (XAConnectionBase) Class.forName (xaConnectionClassName).newInstance ();
      result.attach (con);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseDatabaseMetaData

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseDatabaseMetaData createDatabaseMetaData (BaseConnection con,
                                                      BaseDatabaseMetaData
                                                        _templateObject)
  {
    BaseDatabaseMetaData result = null;
    try
    {
      // This override has no throws clause, so an exception from initialize below is caught here
      // along with load failures.
      result = (BaseDatabaseMetaData) Class.forName (databaseMetaDataClassName).newInstance ();
      result.initialize (con, _templateObject);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   ParameterMetaData

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public ParameterMetaDataImpl createParameterMetaData (ParamBinder _portal)
  {
    ParameterMetaDataImpl result = null;
    try
    {
      result =
	(ParameterMetaDataImpl) Class.forName (parameterMetaDataClassName).newInstance ();
      // initialize is inside the try, so its failures are caught together with load failures.
      result.initialize (_portal);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePreparedStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BasePreparedStatement createPreparedStatement (BaseConnection con,
                                                       String       sql,
                                                       int          rsType,
                                                       int          rsConcurrency,
                                                       int          rsHoldability,
                                                       boolean      autoGeneratedKeys,
                                                       FieldDescriptor columnIndexes,
                                                       String[]     columnNames)
    throws SQLException
  {
    BasePreparedStatement result = null;
    try
    {
      // failoverMode 0 loads the plain prepared statement class; any other value, such as 1, loads
      // the failover class, and both are cast to BasePreparedStatement.
      if (con.failoverMode == 0)
      {
	result =
	  (BasePreparedStatement)
            Class.forName
              (preparedStatementClassName).newInstance ();
      }
      else
      {
	result =
	  (BasePreparedStatement)
            Class.forName
              (preparedStatementForFailoverClassName).
              newInstance ();
      }
    }
    catch (Exception ex)
    {
    }

    // Every constructor argument of the direct version goes through initialize instead, in the
    // same order.
    if (result != null)
      result.
               initialize (con, sql, rsType, rsConcurrency, rsHoldability, autoGeneratedKeys,
                  columnIndexes, columnNames);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePoolablePreparedStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public PoolablePreparedStatement createPoolablePreparedStatement (BasePreparedStatement backStatement,
                                                           ResultDescriptor exposedStatement)
  {
    PoolablePreparedStatement result = null;
    try
    {
      result =
	(PoolablePreparedStatement)
        Class.forName
          (poolablePreparedStatementClassName).newInstance ();
      // Inside the try, so an exception from initialize is caught and not passed on.
      result.initialize (backStatement, exposedStatement);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseResultSet

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public RowResultSet createResultSet (SimpleStatement parent,
                                        FieldDescriptor _columns,
                                        ExecuteHandle _tuples)
    throws SQLException
  {
    RowResultSet result = null;
    try
    {
      // The mode is read from the parent statement's connection, so a result set picks its class
      // from the connection that owns its statement.
      if (parent.connection.failoverMode == 0)
      {
	result =
	  (RowResultSet) Class.forName (resultSetClassName).newInstance ();
      }
      else
      {
	result =
	  (RowResultSet)
            Class.forName
              (resultSetForFailoverClassName).
              newInstance ();
      }
    }
    catch (Exception ex)
    {
    }

    // initialize gets the parent statement, the column descriptor and the tuple handle; its
    // SQLException reaches the caller.
    if (result != null)
      result.initialize (parent, _columns, _tuples);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseResultSetMetaData

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public ResultSetMetaDataBase createResultSetMetaData (Object _rows,
                                               BaseExceptions exceptions)
  {
    ResultSetMetaDataBase result = null;
    try
    {
      result =
	(ResultSetMetaDataBase)
        Class.forName
          (resultSetMetaDataClassName).newInstance ();
      // Inside the try, so a failure in initialize is caught along with load failures.
      result.initialize (_rows, exceptions);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public SimpleStatement createStatement (BaseConnection con,
                                        int          rsType,
                                        int          rsConcurrency,
                                        int          rsHoldability)
    throws SQLException
  {
    SimpleStatement result = null;
    try
    {
      // Same rule as createPreparedStatement: 0 loads the plain statement class, any other value
      // the failover one.
      if (con.failoverMode == 0)
      {
	result =
	  (SimpleStatement) Class.forName (statementClassName).newInstance ();
      }
      else
      {
	result =
	  (SimpleStatement)
            Class.forName
              (statementForFailoverClassName).
              newInstance ();
      }
    }
    catch (Exception ex)
    {
    }

    // Besides the connection and the three result-set codes, initialize takes a fifth argument,
    // passed here as false.
    if (result != null)
      result.
               initialize (con, rsType, rsConcurrency, rsHoldability, false);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseCallableStatementWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.CallableStatementWrapper
    createCallableStatementWrapper (BaseConnectionWrapper parentConnection,
                                    CallableStatement     backStatement)
  {
    adobe.jdbcx.postgresql.base.CallableStatementWrapper result = null;
    try
    {
      result =
	(adobe.jdbcx.postgresql.base.CallableStatementWrapper)
        Class.forName
          (callableStatementWrapperClassName).newInstance ();
      // attach supplies the parent connection wrapper and back statement; since it is inside the
      // try, its exceptions are caught.
      result.
                         attach (parentConnection, backStatement);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseConnectionWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseConnectionWrapper createConnectionWrapper (BasePooledConnection parentPool,
                                                       BaseExceptions        exceptions)
  {
    BaseConnectionWrapper result = null;
    try
    {
      result =
	(BaseConnectionWrapper)
        Class.forName
          (connectionWrapperClassName).newInstance ();
      // Inside the try, so an attach failure is caught just like a load failure.
      result.attach (parentPool, exceptions);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseDatabaseMetaDataWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper
    createDatabaseMetaDataWrapper (DatabaseMetaData      backMetaData,
                                        BaseConnectionWrapper frontConnection)
  {
    adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper result = null;
    try
    {
      result =
	(adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper)
        Class.forName
          (databaseMetaDataWrapperClassName).newInstance ();
      // Links the back metadata to the front connection wrapper; exceptions from attach are caught
      // too.
      result.attach (backMetaData, frontConnection);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePooledConnection

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BasePooledConnection createPooledConnection (BaseConnection con)
  {
    BasePooledConnection result = null;
    try
    {
      result =
	(BasePooledConnection)
        Class.forName
          (pooledConnectionClassName).newInstance ();
      // initialize takes the physical connection; it is inside the try, so its exceptions are
      // caught.
      result.initialize (con);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePreparedStatementWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.PreparedStatementWrapper
    createPreparedStatementWrapper (BaseConnectionWrapper parentConnection,
                                    PreparedStatement     backStatement)
  {
    adobe.jdbcx.postgresql.base.PreparedStatementWrapper result = null;
    try
    {
      result =
	(adobe.jdbcx.postgresql.base.PreparedStatementWrapper)
        Class.forName
          (preparedStatementWrapperClassName).newInstance ();
      // attach is inside the try, so an Exception from it is caught here and not passed to the
      // caller.
      result.attach (parentConnection, backStatement);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseResultSetWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.ResultSetWrapper createResultSetWrapper
    (adobe.jdbcx.postgresql.base.StatementWrapper     parentStatement,
     ResultSet                                backResultSet,
     BaseConnectionWrapper                       parentConnection)
    throws java.sql.SQLException
  {
    adobe.jdbcx.postgresql.base.ResultSetWrapper result = null;
    try
    {
      // Both overloads load the same class name; they differ only in which attach they call
      // afterwards.
      result =
	(adobe.jdbcx.postgresql.base.ResultSetWrapper)
        Class.forName
          (resultSetWrapperClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    // attach runs outside the try, so its SQLException reaches the caller.
    if (result != null)
      result.attach (parentStatement, backResultSet, parentConnection);

    return result;
  }


  @Override
  public adobe.jdbcx.postgresql.base.ResultSetWrapper
    createResultSetWrapper (ResultSet                backResultSet,
                            BaseConnectionWrapper parentConnection)
    throws java.sql.SQLException
  {
    adobe.jdbcx.postgresql.base.ResultSetWrapper result = null;
    try
    {
      result =
	(adobe.jdbcx.postgresql.base.ResultSetWrapper)
        Class.forName
          (resultSetWrapperClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    // This overload has no parent statement, so attach gets just the back result set and the
    // connection wrapper; its SQLException also reaches the caller.
    if (result != null)
      result.attach (backResultSet, parentConnection);

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseStatementWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.StatementWrapper createStatementWrapper
    (BaseConnectionWrapper parentConnection,
     Statement             backStatement)
  {
    adobe.jdbcx.postgresql.base.StatementWrapper result = null;
    try
    {
      // Loads the class named by statementWrapper40ClassName, then attaches the connection wrapper
      // and back statement inside the try.
      result =
	(adobe.jdbcx.postgresql.base.StatementWrapper)
        Class.forName
          (statementWrapper40ClassName).newInstance ();
      result.attach (parentConnection, backStatement);
    }
    catch (Exception ex)
    {
    }

    return result;
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseExceptions

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseExceptions createExceptions (String exceptionHelperName)
    throws SQLException
  {
    BaseExceptions result = null;
    try
    {
      // Loads the exceptions class; the helper name is applied afterwards through init.
      result =
	(BaseExceptions)
        Class.forName (exceptionsClassName).newInstance ();
    }
    catch (Exception ex)
    {
    }

    // init runs only on a loaded object and outside the try, so its SQLException reaches the
    // caller.
    if (result != null)
      result.init (exceptionHelperName);

    return result;
  }
  
  @Override
public BaseExceptions createExceptions (BaseMessages messages,
						 boolean ignoreMissing)
  {
    BaseExceptions result = null;
    try
    {
      // Unlike the other overload, this one declares no SQLException and calls initialize inside
      // the try, so any Exception it throws is caught and ignored.
      result =
	(BaseExceptions)
        Class.forName (exceptionsClassName).newInstance ();
      result.initialize (messages, ignoreMissing);
    }
    catch (Exception ex)
    {
    }

    return result;
  }

}
