/*
 * Builds the same wrappers as a direct factory, but loads each wrapper class by name from a static
 * field. It instantiates that class through its no-argument constructor and then calls initialize
 * with the base objects. Because the class names are non-final static fields, each call uses
 * whatever name the field holds at that moment. Metadata and statement wrapper failures surface as
 * RuntimeException, and result set wrapper failures surface as SQLException.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbcx.postgresql.base.BaseConnectionWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ReflectiveWrapperFactory extends ReflectiveClassCreator {

	private static String footprint = "$Revision$";

	/**
	 * Default Statement wrapper class
	 */
	static String statementWrapperClass =
		"adobe.jdbcx.postgresql.base.BaseStatementWrapper40WithFinalize";

	/**
	 * Default ResultSet wrapper class
	 */
	static String resultSetWrapperClass =
		"adobe.jdbcx.postgresql.base.BaseResultSetWrapper40WithFinalize";

	/**
	 * Default MetaData wrapper class
	 */
	static String metaDataWrapperClass =
		"adobe.jdbcx.postgresql.base.BaseDatabaseMetaDataWrapper40WithFinalize";

	/**
	 * A failure in loading, creating or initializing the wrapper is rethrown as an unchecked
	 * exception.
	 */
	@Override
	public adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(
		DatabaseMetaData base,
		BaseConnectionWrapper connectionWrapper)
	{
		adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper metaDataWrapper = null;
		try
		{
			// Class.forName loads the named class and newInstance calls its public no-argument
			// constructor. The cast fails with ClassCastException if the class is not a
			// DatabaseMetaDataWrapper.
			metaDataWrapper 
			  = (adobe.jdbcx.postgresql.base.DatabaseMetaDataWrapper)Class.forName(metaDataWrapperClass).newInstance();
			// Construction and initialization are two separate steps, so the base objects are
			// supplied here rather than to the constructor.
			metaDataWrapper.initialize(base, connectionWrapper);
		}
		catch( Exception e )
		{
			throw new RuntimeException(e);
		}	
		return metaDataWrapper;
	}

	/**
	 * Same pattern as above, with the owning statement wrapper passed to initialize. Failures are
	 * reported as SQLException.
	 */
	@Override
	public adobe.jdbcx.postgresql.base.ResultSetWrapper createResultSetWrapper(
		adobe.jdbcx.postgresql.base.StatementWrapper ow,
		ResultSet base,
		BaseConnectionWrapper connectionWrapper) throws SQLException
	{
		adobe.jdbcx.postgresql.base.ResultSetWrapper resultSetWrapper = null;
		try
		{
			resultSetWrapper 
			  = (adobe.jdbcx.postgresql.base.ResultSetWrapper)Class.forName(resultSetWrapperClass).newInstance();
			resultSetWrapper.initialize(ow, base, connectionWrapper);
		}
		catch( Exception e )
		{
			// An SQLException thrown by initialize is passed through unchanged, while anything
			// else, such as a missing class, is wrapped.
			if( e instanceof SQLException )
				throw (SQLException)e;
			throw new SQLException(e);
		}	
		return resultSetWrapper;
	}

	/**
	 * Variant without an owning statement wrapper, with the same exception behaviour.
	 */
	@Override
	public adobe.jdbcx.postgresql.base.ResultSetWrapper createResultSetWrapper(
		ResultSet base,
		BaseConnectionWrapper connectionWrapper ) throws SQLException
	{
		adobe.jdbcx.postgresql.base.ResultSetWrapper resultSetWrapper = null;
		try
		{
			resultSetWrapper 
			  = (adobe.jdbcx.postgresql.base.ResultSetWrapper)Class.forName(resultSetWrapperClass).newInstance();
			resultSetWrapper.initialize(base, connectionWrapper);
		}
		catch( Exception e )
		{
			if( e instanceof SQLException )
				throw (SQLException)e;
			throw new SQLException(e);
		}	
		return resultSetWrapper;
	}

	@Override
	public adobe.jdbcx.postgresql.base.StatementWrapper createStatementWrapper(
		BaseConnectionWrapper connectionWrapper,
		Statement base )
	{
		adobe.jdbcx.postgresql.base.StatementWrapper statementWrapper = null;
		try
		{
			statementWrapper 
			  = (adobe.jdbcx.postgresql.base.StatementWrapper)Class.forName(statementWrapperClass).newInstance();
			// Initialize takes the connection wrapper first, then the base statement, matching
			// this method's own parameter order.
			statementWrapper.initialize(connectionWrapper, base);
		}
		catch( Exception e )
		{
			// Any loading, cast or initialization failure is wrapped, since this method declares
			// no checked exception.
			throw new RuntimeException(e);
		}	
		return statementWrapper;
	}
}
