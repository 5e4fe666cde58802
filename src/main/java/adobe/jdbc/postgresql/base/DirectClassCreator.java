/*
 * Implements the creator interface by calling each driver class's constructor directly with the
 * caller's arguments, so every object comes back set up in one step. The methods for statements,
 * prepared statements and result sets pick a failover subclass when the connection's failoverMode
 * is not 0. ConnectionFactory installs this creator when its wrapper property reads "false",
 * instead of the default wrapper factory. Exceptions thrown by the constructors pass straight to
 * the caller.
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

public class DirectClassCreator
  implements BaseClassCreator
{
  private static String footprint =
    "$Revision$";

  /*----------------------------------------------------------------------------------------------------*

   BaseConnection

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseConnection createConnection ()
  {
    // Returns a bare connection; ConnectionFactory.newConnection sets its implConnection and
    // driverName right after, so nothing else is set here.
    return new BaseConnection ();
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
    // Hands the XA handle and the physical connection to the core in one constructor call; any
    // SQLException it raises reaches the caller unchanged.
    return new adobe.jdbcx.postgresql.base.ConnectionCore (xaCon, connection);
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
    // The result-set type, concurrency and holdability codes are passed through as given; no check
    // is made on them here.
    return new CallableStatementBase (con, sql, rsType, rsConcurrency, rsHoldability);
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePoolableCallableStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public PoolableCallableStatement
    createPoolableCallableStatement (CallableStatementBase backStatement,
                                                 ResultDescriptor exposedStatement)
  {
    // Pairs the back statement with the exposed descriptor; neither argument is checked here.
    return new PoolableCallableStatement (backStatement, exposedStatement);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseXAConnection

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public XAConnectionBase createXAConnection (Connection con)
  {
    // Wraps the given connection as an XA connection; the parameter is the general
    // java.sql.Connection type, not BaseConnection.
    return new XAConnectionBase (con);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseDatabaseMetaData

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseDatabaseMetaData createDatabaseMetaData (BaseConnection con,
                                                      BaseDatabaseMetaData
                                                        _templateObject)
    throws SQLException
  {
    // The template object is passed along unchanged together with the connection.
    return new BaseDatabaseMetaData (con, _templateObject);
  }


  /*----------------------------------------------------------------------------------------------------*

   ParameterMetaData

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public ParameterMetaDataImpl createParameterMetaData (ParamBinder _portal)
  {
    // Builds parameter metadata over the given binder.
    return new ParameterMetaDataImpl (_portal);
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
    // Only failoverMode 0 gives the plain statement; any other value, for example 1 or -1, gives
    // FailoverPreparedStatement with the same arguments.
    if (con.failoverMode == 0)
    {
      return new BasePreparedStatement (con, sql, rsType, rsConcurrency, rsHoldability,
          autoGeneratedKeys, columnIndexes, columnNames);
    }
    else
    {
      return new FailoverPreparedStatement (con, sql, rsType, rsConcurrency, rsHoldability,
          autoGeneratedKeys, columnIndexes, columnNames);
    }
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePoolablePreparedStatement

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public PoolablePreparedStatement createPoolablePreparedStatement (BasePreparedStatement backStatement,
                                                           ResultDescriptor exposedStatement)
  {
    // Same pairing as for callable statements, here for prepared ones: the back statement and the
    // exposed descriptor go to the constructor unchanged.
    return new PoolablePreparedStatement (backStatement, exposedStatement);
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
    // The failover choice reads the mode from the parent statement's connection, so it follows
    // that connection at the moment the result set is built.
    if (parent.connection.failoverMode == 0)
    {
      return new RowResultSet (parent, _columns, _tuples);
    }
    else
    {
      return new FailoverResultSet (parent, _columns, _tuples);
    }
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseResultSetMetaData

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public ResultSetMetaDataBase createResultSetMetaData (Object _rows,
                                               BaseExceptions exceptions)
  {
    // Builds result-set metadata from an untyped rows object and the exceptions helper.
    return new ResultSetMetaDataBase (_rows, exceptions);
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
    // Same rule as createPreparedStatement: mode 0 gives SimpleStatement, any other value gives
    // FailoverStatement.
    if (con.failoverMode == 0)
    {
      return new SimpleStatement (con, rsType, rsConcurrency, rsHoldability);
    }
    else
    {
      return new FailoverStatement (con, rsType, rsConcurrency, rsHoldability);
    }
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseCallableStatementWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.CallableStatementWrapper
    createCallableStatementWrapper (BaseConnectionWrapper parentConnection,
                                    CallableStatement     backStatement)
  {
    // Wraps a back statement for a connection wrapper; the wrapper types live in the jdbcx package
    // while the back objects are plain JDBC types.
    return new adobe.jdbcx.postgresql.base.CallableStatementWrapper (parentConnection, backStatement);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseConnectionWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseConnectionWrapper createConnectionWrapper (BasePooledConnection parentPool,
                                                       BaseExceptions        exceptions)
  {
    // Creates the connection wrapper for a pooled connection, passing the pool and the exceptions
    // helper to its constructor.
    return new BaseConnectionWrapper (parentPool, exceptions);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseDatabaseMetaDataWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper
    createDatabaseMetaDataWrapper (DatabaseMetaData      backMetaData,
                                        BaseConnectionWrapper frontConnection)
  {
    // Wraps the back metadata together with the front connection wrapper given by the caller.
    return new adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper (backMetaData, frontConnection);
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePooledConnection

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BasePooledConnection createPooledConnection (BaseConnection con)
  {
    // Builds the pooled connection around an existing physical connection; no wrapper is created
    // at this point.
    return new BasePooledConnection (con);
  }


  /*----------------------------------------------------------------------------------------------------*

   BasePreparedStatementWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.PreparedStatementWrapper createPreparedStatementWrapper (
      BaseConnectionWrapper parentConnection, PreparedStatement backStatement)
  {
    // Wraps a prepared statement for the given connection wrapper; no failover choice is made for
    // wrappers.
    return new adobe.jdbcx.postgresql.base.PreparedStatementWrapper (parentConnection, backStatement);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseResultSetWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.ResultSetWrapper createResultSetWrapper
    (adobe.jdbcx.postgresql.base.StatementWrapper parentStatement, ResultSet backResultSet, BaseConnectionWrapper parentConnection)
      throws SQLException
  {
    // This overload passes the statement wrapper that produced the result set along with the back
    // result set and connection wrapper; its constructor may throw SQLException.
    return new adobe.jdbcx.postgresql.base.ResultSetWrapper (parentStatement, backResultSet, parentConnection);
  }


  @Override
  public adobe.jdbcx.postgresql.base.ResultSetWrapper
    createResultSetWrapper (ResultSet                backResultSet,
                            BaseConnectionWrapper parentConnection)
    throws SQLException
  {
    // Overload for result sets with no parent statement wrapper; only the back result set and
    // connection wrapper are passed.
    return new adobe.jdbcx.postgresql.base.ResultSetWrapper (backResultSet, parentConnection);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseStatementWrapper

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public adobe.jdbcx.postgresql.base.StatementWrapper createStatementWrapper(
      BaseConnectionWrapper parentConnection,
      Statement backStatement)
  {
    // Wraps a plain statement for the given connection wrapper.
    return new adobe.jdbcx.postgresql.base.StatementWrapper
        (parentConnection, backStatement);
  }


  /*----------------------------------------------------------------------------------------------------*

   BaseExceptions

   *----------------------------------------------------------------------------------------------------*/


  @Override
  public BaseExceptions createExceptions (String exceptionHelperName)
    throws SQLException
  {
    // Builds the exceptions helper from a helper name; any SQLException from the constructor goes
    // to the caller.
    return new BaseExceptions (exceptionHelperName);
  }


  @Override
  public BaseExceptions createExceptions (BaseMessages messages, boolean ignoreMissing)
    throws SQLException
  {
    // Builds the exceptions helper from a messages object; ignoreMissing is passed through as
    // given.
    return new BaseExceptions (messages, ignoreMissing);
  }


}
