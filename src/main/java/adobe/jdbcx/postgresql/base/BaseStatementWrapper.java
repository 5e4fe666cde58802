package adobe.jdbcx.postgresql.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The PreparedStatement handle of a pooled connection (and the base of the callable one):
 * forwards each call to the driver statement, as StatementWrapper does for the Statement calls.
 */
@SuppressWarnings("deprecation")
public class BaseStatementWrapper extends StatementWrapper implements PreparedStatement
{
	protected PreparedStatement preparedStatement;

	public BaseStatementWrapper() {
	}

	public BaseStatementWrapper(BaseConnectionWrapper wrapper, PreparedStatement aStatement) {
		attach(wrapper, aStatement);
	}

	public void attach(BaseConnectionWrapper wrapper, PreparedStatement aStatement) {
		super.attach(wrapper, aStatement);
		preparedStatement = aStatement;
	}

	public void release() {
		preparedStatement = null;
		super.release();
	}

	protected boolean isReleased() {
		return preparedStatement == null || super.isReleased();
	}

	public ResultSet executeQuery() throws SQLException { return call(() -> wrap(preparedStatement.executeQuery())); }
	public int executeUpdate() throws SQLException { return call(() -> preparedStatement.executeUpdate()); }
	public void setNull(int parameterIndex, int sqlType) throws SQLException { run(() -> preparedStatement.setNull(parameterIndex, sqlType)); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { run(() -> preparedStatement.setBoolean(parameterIndex, x)); }
	public void setByte(int parameterIndex, byte x) throws SQLException { run(() -> preparedStatement.setByte(parameterIndex, x)); }
	public void setShort(int parameterIndex, short x) throws SQLException { run(() -> preparedStatement.setShort(parameterIndex, x)); }
	public void setInt(int parameterIndex, int x) throws SQLException { run(() -> preparedStatement.setInt(parameterIndex, x)); }
	public void setLong(int parameterIndex, long x) throws SQLException { run(() -> preparedStatement.setLong(parameterIndex, x)); }
	public void setFloat(int parameterIndex, float x) throws SQLException { run(() -> preparedStatement.setFloat(parameterIndex, x)); }
	public void setDouble(int parameterIndex, double x) throws SQLException { run(() -> preparedStatement.setDouble(parameterIndex, x)); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { run(() -> preparedStatement.setBigDecimal(parameterIndex, x)); }
	public void setString(int parameterIndex, String x) throws SQLException { run(() -> preparedStatement.setString(parameterIndex, x)); }
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { run(() -> preparedStatement.setBytes(parameterIndex, x)); }
	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException { run(() -> preparedStatement.setDate(parameterIndex, x)); }
	public void setTime(int parameterIndex, java.sql.Time x) throws SQLException { run(() -> preparedStatement.setTime(parameterIndex, x)); }
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException { run(() -> preparedStatement.setTimestamp(parameterIndex, x)); }
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException { run(() -> preparedStatement.setAsciiStream(parameterIndex, x, length)); }
	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException { run(() -> preparedStatement.setUnicodeStream(parameterIndex, x, length)); }
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException { run(() -> preparedStatement.setBinaryStream(parameterIndex, x, length)); }
	public void clearParameters() throws SQLException { run(() -> preparedStatement.clearParameters()); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { run(() -> preparedStatement.setObject(parameterIndex, x, targetSqlType)); }
	public void setObject(int parameterIndex, Object x) throws SQLException { run(() -> preparedStatement.setObject(parameterIndex, x)); }
	public boolean execute() throws SQLException { return call(() -> preparedStatement.execute()); }
	public void addBatch() throws SQLException { run(() -> preparedStatement.addBatch()); }
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException { run(() -> preparedStatement.setCharacterStream(parameterIndex, reader, length)); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { run(() -> preparedStatement.setRef(parameterIndex, x)); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { run(() -> preparedStatement.setBlob(parameterIndex, x)); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { run(() -> preparedStatement.setClob(parameterIndex, x)); }
	public void setArray(int parameterIndex, Array x) throws SQLException { run(() -> preparedStatement.setArray(parameterIndex, x)); }
	public ResultSetMetaData getMetaData() throws SQLException { return call(() -> preparedStatement.getMetaData()); }
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException { run(() -> preparedStatement.setDate(parameterIndex, x, cal)); }
	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException { run(() -> preparedStatement.setTime(parameterIndex, x, cal)); }
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException { run(() -> preparedStatement.setTimestamp(parameterIndex, x, cal)); }
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { run(() -> preparedStatement.setNull(parameterIndex, sqlType, typeName)); }
	public void setURL(int parameterIndex, java.net.URL x) throws SQLException { run(() -> preparedStatement.setURL(parameterIndex, x)); }
	public ParameterMetaData getParameterMetaData() throws SQLException { return call(() -> preparedStatement.getParameterMetaData()); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { run(() -> preparedStatement.setRowId(parameterIndex, x)); }
	public void setNString(int parameterIndex, String value) throws SQLException { run(() -> preparedStatement.setNString(parameterIndex, value)); }
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { run(() -> preparedStatement.setNCharacterStream(parameterIndex, value, length)); }
	public void setNClob(int parameterIndex, NClob value) throws SQLException { run(() -> preparedStatement.setNClob(parameterIndex, value)); }
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { run(() -> preparedStatement.setClob(parameterIndex, reader, length)); }
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { run(() -> preparedStatement.setBlob(parameterIndex, inputStream, length)); }
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { run(() -> preparedStatement.setNClob(parameterIndex, reader, length)); }
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { run(() -> preparedStatement.setSQLXML(parameterIndex, xmlObject)); }
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { run(() -> preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength)); }
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException { run(() -> preparedStatement.setAsciiStream(parameterIndex, x, length)); }
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException { run(() -> preparedStatement.setBinaryStream(parameterIndex, x, length)); }
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException { run(() -> preparedStatement.setCharacterStream(parameterIndex, reader, length)); }
	public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException { run(() -> preparedStatement.setAsciiStream(parameterIndex, x)); }
	public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException { run(() -> preparedStatement.setBinaryStream(parameterIndex, x)); }
	public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException { run(() -> preparedStatement.setCharacterStream(parameterIndex, reader)); }
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { run(() -> preparedStatement.setNCharacterStream(parameterIndex, value)); }
	public void setClob(int parameterIndex, Reader reader) throws SQLException { run(() -> preparedStatement.setClob(parameterIndex, reader)); }
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { run(() -> preparedStatement.setBlob(parameterIndex, inputStream)); }
	public void setNClob(int parameterIndex, Reader reader) throws SQLException { run(() -> preparedStatement.setNClob(parameterIndex, reader)); }
}
