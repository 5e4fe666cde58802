/*
 * Wraps a CallableStatement so that most JDBC calls are passed to a delegate held in a field, with
 * the same two error rules around each passed call. attach gives the statement to the base wrapper
 * and then stores it here, and release clears it. Calls made before attach or after release
 * therefore hit a null field and are reported through statementClosedException instead of a raw
 * NullPointerException. Each SQLException from the delegate goes first to the inherited
 * exceptionListener and is then rethrown unchanged. The later stream, large-object,
 * national-character, RowId and SQLXML calls go through a cast to one of two driver statement
 * classes, while unwrapping is decided on the wrapper itself through TypeCasts.
 */
package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.base.CallableStatementBase;
import adobe.jdbc.postgresql.base.PoolableCallableStatement;
import adobe.jdbc.postgresql.base.TypeCasts;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementWrapper extends BaseStatementWrapper implements
		CallableStatement {
	private static String footprint = "$Revision$";

	/**
	 * Typed reference to the delegate. It is null before attach and after release, and that is the
	 * state each NullPointerException catch below turns into a closed-statement error. Its
	 * CallableStatement type lets the out-parameter and named-parameter methods be called with no
	 * cast.
	 */
	protected CallableStatement statement;

	/**
	 * Clears the typed delegate before the base release runs. From then on, any call made through
	 * this class hits the null field and throws the closed-statement exception instead of reaching
	 * the old statement. A later attach call can point the wrapper at a new statement.
	 */
	@Override
	public void release() {
		statement = null;
		// The base release runs second, so the field here is already null while the base tears
		// down its own state.
		super.release();
	}

	/**
	 * Creates an unattached wrapper for a later attach call. Until then the field is null, so
	 * every method that passes a call to the delegate throws the closed-statement exception.
	 */
	CallableStatementWrapper() {
		super();
	}

	/**
	 * Attaches at once, so the wrapper can be used as soon as construction returns.
	 */
	public CallableStatementWrapper(BaseConnectionWrapper wrapper,
			CallableStatement aStatement) {
		attach(wrapper, aStatement);
	}

	/**
	 * Points this wrapper at a statement and its connection wrapper, and can be called again to
	 * replace an earlier delegate.
	 */
	public void attach(BaseConnectionWrapper wrapper,
			CallableStatement aStatement) {
		// The base attach runs first, so the typed field changes only after the base has taken the
		// new statement. If the base call throws, the previous delegate stays in the field.
		super.attach(wrapper, aStatement);

		// Replaces the field the methods below read. Every later call, getter or setter alike,
		// goes to this statement.
		statement = aStatement;
	}

	/**
	 * Declares the JDBC type an OUT parameter will return. Under the JDBC contract this is done
	 * before execution for each OUT parameter, and the delegate keeps the registration. For
	 * example, registerOutParameter(2, Types.INTEGER) before execute, then getInt(2) afterwards.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		// The try covers only the call to the delegate. A NullPointerException caught here comes
		// either from the null field or from inside the delegate, and both are reported the same
		// way.
		try {
			statement.registerOutParameter(parameterIndex, sqlType);
		} catch (java.lang.NullPointerException e) {
			// The inherited helper builds the exception and this line throws it. The caught
			// NullPointerException is not passed along to it.
			throw statementClosedException();
		} catch (final SQLException e) {
			// The listener sees the failure before the caller does. The same exception object is
			// then rethrown, so its SQLState, error code and chain reach the caller unchanged.
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The scale form serves DECIMAL and NUMERIC OUT parameters. For example, Types.NUMERIC with
	 * scale 2 is for values such as 12.34.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {
		try {
			statement.registerOutParameter(parameterIndex, sqlType, scale);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The typeName form is for user-defined and REF OUT types, where the numeric type code alone
	 * does not say which SQL type is meant.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
		try {
			statement.registerOutParameter(parameterIndex, sqlType, typeName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reports on the last value read through any getter of this wrapper, because each getter reads
	 * the same delegate, so it only makes sense after such a read. For example, getInt(1) returns
	 * 0 for SQL NULL, and wasNull() then returns true to tell it apart from a stored 0.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		try {
			return statement.wasNull();
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Returns null for SQL NULL, so the caller needs no wasNull check here, unlike with the
	 * primitive getters that follow.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException {
		try {
			return statement.getString(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Under JDBC an SQL NULL parameter reads as false, so only wasNull separates it from a stored
	 * false.
	 */
	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		try {
			return statement.getBoolean(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Any range conversion is left to the delegate. This wrapper returns its value with no
	 * conversion of its own.
	 */
	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		try {
			return statement.getByte(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * As with the other primitive getters, SQL NULL comes back as 0.
	 */
	@Override
	public short getShort(int parameterIndex) throws SQLException {
		try {
			return statement.getShort(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Parameter indexes are 1-based under JDBC, so the first placeholder is 1. An index out of
	 * range fails inside the delegate as an SQLException, which then goes through the listener
	 * like any other.
	 */
	@Override
	public int getInt(int parameterIndex) throws SQLException {
		try {
			return statement.getInt(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Nothing is cached in the wrapper, so two calls with the same index read the delegate twice.
	 */
	@Override
	public long getLong(int parameterIndex) throws SQLException {
		try {
			return statement.getLong(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Float and double getters return 0.0 for SQL NULL.
	 */
	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		try {
			return statement.getFloat(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		try {
			return statement.getDouble(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Deprecated JDBC form that takes a scale. The scale is passed to the delegate untouched, so
	 * for a value such as 3.14159 with scale 2, any rounding or truncation happens there.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		try {
			return statement.getBigDecimal(parameterIndex, scale);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The array object the delegate returns is handed back as is, with no copy made by this
	 * wrapper.
	 */
	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		try {
			return statement.getBytes(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Without a Calendar, the JDBC contract has the delegate build the value in the JVM's default
	 * time zone. The Calendar overloads further down let the caller choose the zone.
	 */
	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		try {
			return statement.getDate(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		try {
			return statement.getTime(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Same time-zone rule as getDate. The Timestamp type also carries a nanoseconds field that
	 * Date and Time lack.
	 */
	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		try {
			return statement.getTimestamp(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Returns the delegate's default Java mapping for the registered OUT type, such as an Integer
	 * for Types.INTEGER.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		try {
			return statement.getObject(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Scale-free form: unlike the overload above, no caller scale is given, so the value keeps
	 * whatever scale the delegate reads.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		try {
			return statement.getBigDecimal(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The raw Map is passed as given. Under JDBC it maps SQL type names to Java classes for custom
	 * types.
	 */
	@Override
	public Object getObject(int parameterIndex, Map map) throws SQLException {
		try {
			return statement.getObject(parameterIndex, map);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Handles such as Ref, Blob, Clob and Array are returned without a wrapper. Later calls on
	 * them go to the driver object directly and bypass both this wrapper's listener and its
	 * closed-statement check.
	 */
	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		try {
			return statement.getRef(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		try {
			return statement.getBlob(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		try {
			return statement.getClob(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * A java.sql.Array obtained here stays tied to the delegate, not to this wrapper, so releasing
	 * the wrapper does not touch it.
	 */
	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		try {
			return statement.getArray(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The Calendar supplies the time zone the delegate uses to build the Date when the stored
	 * value has none.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		try {
			return statement.getDate(parameterIndex, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		try {
			return statement.getTime(parameterIndex, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Calendar overload of getTimestamp. The zone rule is the same as for the Date and Time
	 * versions just above.
	 */
	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		try {
			return statement.getTimestamp(parameterIndex, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Named overloads address a parameter by its declared name instead of its position. They
	 * follow the same try and catch pattern as the indexed ones, so failures look the same to the
	 * caller.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		try {
			statement.registerOutParameter(parameterName, sqlType);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Named counterpart of the scale overload. For example, ("total", Types.DECIMAL, 2) expects
	 * two digits after the point.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			int scale) throws SQLException {
		try {
			statement.registerOutParameter(parameterName, sqlType, scale);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Named counterpart of the typeName overload, for user-defined and REF OUT parameters.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		try {
			statement.registerOutParameter(parameterName, sqlType, typeName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The setters from here on bind IN parameters by name before execution. The delegate holds
	 * each value until it is replaced or cleared.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		try {
			statement.setURL(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The sqlType tells the delegate which SQL type the NULL has, because a null reference carries
	 * no type of its own.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		try {
			statement.setNull(parameterName, sqlType);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * A primitive boolean cannot be null, so binding NULL here needs setNull instead.
	 */
	@Override
	public void setBoolean(String parameterName, boolean val)
			throws SQLException {
		try {
			statement.setBoolean(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setByte(String parameterName, byte val) throws SQLException {
		try {
			statement.setByte(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setShort(String parameterName, short val) throws SQLException {
		try {
			statement.setShort(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Each primitive setter boxes nothing and converts nothing. The value goes straight to the
	 * delegate's matching setter.
	 */
	@Override
	public void setInt(String parameterName, int val) throws SQLException {
		try {
			statement.setInt(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setLong(String parameterName, long val) throws SQLException {
		try {
			statement.setLong(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setFloat(String parameterName, float val) throws SQLException {
		try {
			statement.setFloat(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setDouble(String parameterName, double val) throws SQLException {
		try {
			statement.setDouble(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * A null BigDecimal reference is passed to the delegate as given, and the delegate decides how
	 * it binds.
	 */
	@Override
	public void setBigDecimal(String parameterName, BigDecimal val)
			throws SQLException {
		try {
			statement.setBigDecimal(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The String reference is passed as is, including null. Any length or encoding limit is
	 * enforced by the delegate.
	 */
	@Override
	public void setString(String parameterName, String val) throws SQLException {
		try {
			statement.setString(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The delegate receives the caller's own array reference. This wrapper makes no copy, so later
	 * changes by the caller are not guarded against here.
	 */
	@Override
	public void setBytes(String parameterName, byte[] val) throws SQLException {
		try {
			statement.setBytes(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setDate(String parameterName, Date val) throws SQLException {
		try {
			statement.setDate(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Zone-free Time setter. The Calendar overload right below lets the caller fix the zone.
	 */
	@Override
	public void setTime(String parameterName, Time val) throws SQLException {
		try {
			statement.setTime(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The Calendar gives the time zone the delegate uses when it turns the Time into a database
	 * value.
	 */
	@Override
	public void setTime(String parameterName, Time val, Calendar cal)
			throws SQLException {
		try {
			statement.setTime(parameterName, val, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp val)
			throws SQLException {
		try {
			statement.setTimestamp(parameterName, val);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Timestamp setter with an explicit zone, matching the getTimestamp Calendar overload above.
	 */
	@Override
	public void setTimestamp(String parameterName, Timestamp val, Calendar cal)
			throws SQLException {
		try {
			statement.setTimestamp(parameterName, val, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The int length is the number of bytes the delegate should take from the stream, so 1024
	 * means one kilobyte. This wrapper never reads the stream itself.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		try {
			statement.setAsciiStream(parameterName, x, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Same length rule as setAsciiStream, for raw bytes. Unlike the no-length and long-length
	 * overloads further down, it calls the interface method with no cast.
	 */
	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		try {
			statement.setBinaryStream(parameterName, x, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The scale only counts for DECIMAL and NUMERIC targets. For example, Types.NUMERIC with scale
	 * 3 keeps three fractional digits.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		try {
			statement.setObject(parameterName, x, targetSqlType, scale);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The target type picks the SQL conversion. Without it, the next overload lets the delegate
	 * infer the type from the Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		try {
			statement.setObject(parameterName, x, targetSqlType);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The delegate maps x by its runtime class, for example Integer to INTEGER.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		try {
			statement.setObject(parameterName, x);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Here the int length counts characters, not bytes, because the source is a Reader.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		try {
			statement.setCharacterStream(parameterName, reader, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The Calendar sets the zone for the Date value, as in setTime and setTimestamp.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		try {
			statement.setDate(parameterName, x, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public void setNull(String paramName, int sqlType, String typeName)
			throws SQLException {
	}

	/**
	 * Named getters mirror the indexed ones above and follow the same NULL rules. For example,
	 * getInt("n") returns 0 when the parameter is SQL NULL.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		try {
			return statement.getString(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Same false-for-NULL rule as the indexed getBoolean.
	 */
	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		try {
			return statement.getBoolean(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		try {
			return statement.getByte(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		try {
			return statement.getShort(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reads the value by name from the same delegate, so wasNull afterwards reports on this read.
	 */
	@Override
	public int getInt(String parameterName) throws SQLException {
		try {
			return statement.getInt(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		try {
			return statement.getLong(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		try {
			return statement.getFloat(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		try {
			return statement.getDouble(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Returns the delegate's array itself, as the indexed form does.
	 */
	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		try {
			return statement.getBytes(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		try {
			return statement.getDate(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		try {
			return statement.getTime(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		try {
			return statement.getTimestamp(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Default Java mapping, looked up by name.
	 */
	@Override
	public Object getObject(String parameterName) throws SQLException {
		try {
			return statement.getObject(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		try {
			return statement.getBigDecimal(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Name-based form of the type-map getter. The raw Map goes to the delegate unchanged.
	 */
	@Override
	public Object getObject(String parameterName, Map map) throws SQLException {
		try {
			return statement.getObject(parameterName, map);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		try {
			return statement.getRef(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * As with the indexed form, the Blob returned is the driver's object and is not wrapped by
	 * this class.
	 */
	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		try {
			return statement.getBlob(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		try {
			return statement.getClob(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		try {
			return statement.getArray(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The Calendar overloads by name behave like their indexed counterparts.
	 */
	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		try {
			return statement.getDate(parameterName, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		try {
			return statement.getTime(parameterName, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		try {
			return statement.getTimestamp(parameterName, cal);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Under JDBC, a value that the delegate cannot turn into a java.net.URL is reported as an
	 * SQLException, which is then passed through the listener.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		try {
			return statement.getURL(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		try {
			return statement.getURL(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reader access goes through a driver class rather than the CallableStatement interface type.
	 * The branch below picks which class to use.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		try {
			// A PoolableCallableStatement delegate is called directly, and any other delegate is
			// cast to CallableStatementBase. A null field is not an instance of anything, so it
			// takes the else branch, where casting null succeeds and the call throws the
			// NullPointerException caught below. The delegate must be one of these two classes,
			// otherwise the cast throws a ClassCastException that neither catch handles.
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getCharacterStream(parameterIndex);
			else
				return ((CallableStatementBase) statement)
						.getCharacterStream(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			// The same closed-statement mapping applies, including the null-field case that passes
			// through the else branch.
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Named Reader getter. It uses the same two-class dispatch as the indexed form.
	 */
	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getCharacterStream(parameterName);
			else
				return ((CallableStatementBase) statement)
						.getCharacterStream(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reader for a national-character parameter. The dispatch and null handling match
	 * getCharacterStream.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getNCharacterStream(parameterIndex);
			else
				return ((CallableStatementBase) statement)
						.getNCharacterStream(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getNCharacterStream(parameterName);
			else
				return ((CallableStatementBase) statement)
						.getNCharacterStream(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Returns a national-character String. Like getString, it gives null for SQL NULL.
	 */
	@Override
	public String getNString(int parameterIndex) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getNString(parameterIndex);
			else
				return ((CallableStatementBase) statement)
						.getNString(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getNString(parameterName);
			else
				return ((CallableStatementBase) statement)
						.getNString(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Converts to the requested class through the interface method itself, so unlike its
	 * neighbours it needs no cast of the delegate.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type)
			throws SQLException {
		try {
			return statement.getObject(parameterIndex, type);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Named form of the class-converting getter. Whether a given class is supported is decided by
	 * the delegate.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type)
			throws SQLException {
		try {
			return statement.getObject(parameterName, type);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Without a length, the delegate reads the stream to its end. This overload goes through the
	 * two-class cast, unlike the int-length version above.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setAsciiStream(
						parameterName, x);
			else
				((CallableStatementBase) statement).setAsciiStream(
						parameterName, x);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * A long length allows byte counts beyond Integer.MAX_VALUE, such as 3_000_000_000L, which the
	 * int overload cannot express.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setAsciiStream(
						parameterName, x, length);
			else
				((CallableStatementBase) statement).setAsciiStream(
						parameterName, x, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * No-length binary binding. The delegate reads until end of stream.
	 */
	@Override
	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setBinaryStream(
						parameterName, x);
			else
				((CallableStatementBase) statement).setBinaryStream(
						parameterName, x);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Long-length binary binding. As in the ASCII case, the count is in bytes.
	 */
	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setBinaryStream(
						parameterName, x, length);
			else
				((CallableStatementBase) statement).setBinaryStream(
						parameterName, x, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Binds an existing Blob object. The stream overloads below let the delegate build the value
	 * from raw bytes instead.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setBlob(parameterName,
						x);
			else
				((CallableStatementBase) statement).setBlob(parameterName, x);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Builds the Blob from a stream that the delegate reads to its end.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setBlob(parameterName,
						inputStream);
			else
				((CallableStatementBase) statement).setBlob(parameterName,
						inputStream);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Stream-backed Blob with a byte count that the delegate uses as the expected length.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream,
			long length) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setBlob(parameterName,
						inputStream, length);
			else
				((CallableStatementBase) statement).setBlob(parameterName,
						inputStream, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reader with no length. The delegate reads characters until the Reader is exhausted.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader x)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setCharacterStream(
						parameterName, x);
			else
				((CallableStatementBase) statement).setCharacterStream(
						parameterName, x);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Long character count for a Reader, the counterpart of the int-length overload further up.
	 */
	@Override
	public void setCharacterStream(String parameterName, Reader x, long length)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setCharacterStream(
						parameterName, x, length);
			else
				((CallableStatementBase) statement).setCharacterStream(
						parameterName, x, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Binds an existing Clob object. The Reader overloads below feed character data instead.
	 */
	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setClob(parameterName,
						x);
			else
				((CallableStatementBase) statement).setClob(parameterName, x);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The delegate reads the Reader to its end to form the Clob.
	 */
	@Override
	public void setClob(String parameterName, Reader reader)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setClob(parameterName,
						reader);
			else
				((CallableStatementBase) statement).setClob(parameterName,
						reader);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reader-backed Clob with a given character count.
	 */
	@Override
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setClob(parameterName,
						reader, length);
			else
				((CallableStatementBase) statement).setClob(parameterName,
						reader, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * National-character Reader with no length. It goes through the same cast as the other
	 * later-added setters.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNCharacterStream(
						parameterName, value);
			else
				((CallableStatementBase) statement).setNCharacterStream(
						parameterName, value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Long-length national-character stream. The count is in characters.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value,
			long length) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNCharacterStream(
						parameterName, value, length);
			else
				((CallableStatementBase) statement).setNCharacterStream(
						parameterName, value, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * NClob built from a Reader read to its end.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNClob(parameterName,
						reader);
			else
				((CallableStatementBase) statement).setNClob(parameterName,
						reader);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Reader-backed NClob with a given character count.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNClob(parameterName,
						reader, length);
			else
				((CallableStatementBase) statement).setNClob(parameterName,
						reader, length);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Binds a String as national-character data. A null value goes to the delegate unchanged.
	 */
	@Override
	public void setNString(String parameterName, String value)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNString(
						parameterName, value);
			else
				((CallableStatementBase) statement).setNString(parameterName,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Returns the driver's NClob object, which is not wrapped, just as the Blob and Clob getters
	 * above return theirs.
	 */
	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getNClob(parameterIndex);
			else
				return ((CallableStatementBase) statement)
						.getNClob(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getNClob(parameterName);
			else
				return ((CallableStatementBase) statement)
						.getNClob(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * A RowId comes from the delegate through the two-class cast, with no wrapper around it.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getRowId(parameterIndex);
			else
				return ((CallableStatementBase) statement)
						.getRowId(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getRowId(parameterName);
			else
				return ((CallableStatementBase) statement)
						.getRowId(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * The SQLXML object returned is the driver's own. Later reads from it do not pass through this
	 * wrapper.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getSQLXML(parameterIndex);
			else
				return ((CallableStatementBase) statement)
						.getSQLXML(parameterIndex);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				return ((PoolableCallableStatement) statement)
						.getSQLXML(parameterName);
			else
				return ((CallableStatementBase) statement)
						.getSQLXML(parameterName);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Binds an existing NClob by name. It uses the same cast and error mapping as the Reader-based
	 * NClob setters.
	 */
	@Override
	public void setNClob(String parameterName, NClob value)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNClob(parameterName,
						value);
			else
				((CallableStatementBase) statement).setNClob(parameterName,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Named RowId binding through the two-class cast.
	 */
	@Override
	public void setRowId(String parameterName, RowId value) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setRowId(parameterName,
						value);
			else
				((CallableStatementBase) statement).setRowId(parameterName,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Binds an SQLXML value by name. A delegate of another class fails at the cast.
	 */
	@Override
	public void setSQLXML(String parameterName, SQLXML value)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setSQLXML(parameterName,
						value);
			else
				((CallableStatementBase) statement).setSQLXML(parameterName,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Indexed NClob setter, one of the few indexed setters in this class. The index is 1-based.
	 */
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setNClob(parameterIndex,
						value);
			else
				((CallableStatementBase) statement).setNClob(parameterIndex,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Indexed RowId binding. The dispatch matches the named version.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId value) throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setRowId(parameterIndex,
						value);
			else
				((CallableStatementBase) statement).setRowId(parameterIndex,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Indexed SQLXML binding. It uses the cast and null handling shared by the methods above.
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML value)
			throws SQLException {
		try {
			if (statement instanceof adobe.jdbc.postgresql.base.PoolableCallableStatement)
				((PoolableCallableStatement) statement).setSQLXML(
						parameterIndex, value);
			else
				((CallableStatementBase) statement).setSQLXML(parameterIndex,
						value);
		} catch (java.lang.NullPointerException e) {
			throw statementClosedException();
		} catch (final SQLException e) {
			exceptionListener.onException(e);
			throw e;
		}
	}

	/**
	 * Neither this method nor unwrap reads the delegate field, so both still work after release.
	 * No SQLException is declared, a narrower throws clause than the JDBC signature, which Java
	 * allows.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) {
		// This wrapper, not the delegate, is what TypeCasts is asked about.
		return TypeCasts.canCast(iface, this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// A null from castOrNull means the cast is not possible, and it is turned into an
		// SQLException below.
		final Object obj = TypeCasts.castOrNull(iface, this);
		// The failure carries SQLState HY000, the general-error class, and names the requested
		// type in its message.
		if (obj == null)
			throw new SQLException("Cannot unwrap object to class "
					+ iface.getCanonicalName(), "HY000");
		// Under erasure, the cast to T adds no runtime check. The object is whatever castOrNull
		// returned for iface.
		return (T) obj;
	}
}
