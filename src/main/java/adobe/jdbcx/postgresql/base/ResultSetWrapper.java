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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The ResultSet handle of a pooled connection: forwards each call to the driver result set and
 * gives the statement handle (null for metadata results) as its statement.
 */
@SuppressWarnings("deprecation")
public class ResultSetWrapper extends ForwardingWrapper implements ResultSet
{
	protected ResultSet resultSet;

	protected StatementWrapper statementWrapper;

	protected BaseConnectionWrapper connectionWrapper;

	public ResultSetWrapper() {
	}

	public ResultSetWrapper(StatementWrapper statement, ResultSet rs, BaseConnectionWrapper connection)
			throws SQLException {
		attach(statement, rs, connection);
	}

	public ResultSetWrapper(ResultSet rs, BaseConnectionWrapper connection) throws SQLException {
		attach(rs, connection);
	}

	public void attach(StatementWrapper statement, ResultSet rs, BaseConnectionWrapper connection)
			throws SQLException {
		statementWrapper = statement;
		connectionWrapper = connection;
		resultSet = rs;
		exceptionListener = connection;
	}

	public void attach(ResultSet rs, BaseConnectionWrapper connection) throws SQLException {
		attach(null, rs, connection);
	}

	public void initialize(StatementWrapper statement, ResultSet rs, BaseConnectionWrapper connection)
			throws SQLException {
		attach(statement, rs, connection);
	}

	public void initialize(ResultSet rs, BaseConnectionWrapper connection) throws SQLException {
		attach(null, rs, connection);
	}

	/** Detaches the handle from the driver result set without closing it. */
	public void release() {
		resultSet = null;
	}

	protected boolean isReleased() {
		return resultSet == null;
	}

	public void close() throws SQLException {
		ResultSet rs = resultSet;
		if (rs == null)
			return;
		try {
			run(() -> rs.close());
		} finally {
			release();
		}
	}

	public boolean isClosed() throws SQLException {
		return resultSet == null || call(() -> resultSet.isClosed());
	}

	public Statement getStatement() throws SQLException {
		return call(() -> statementWrapper);
	}

	public boolean next() throws SQLException { return call(() -> resultSet.next()); }
	public boolean wasNull() throws SQLException { return call(() -> resultSet.wasNull()); }
	public String getString(int columnIndex) throws SQLException { return call(() -> resultSet.getString(columnIndex)); }
	public boolean getBoolean(int columnIndex) throws SQLException { return call(() -> resultSet.getBoolean(columnIndex)); }
	public byte getByte(int columnIndex) throws SQLException { return call(() -> resultSet.getByte(columnIndex)); }
	public short getShort(int columnIndex) throws SQLException { return call(() -> resultSet.getShort(columnIndex)); }
	public int getInt(int columnIndex) throws SQLException { return call(() -> resultSet.getInt(columnIndex)); }
	public long getLong(int columnIndex) throws SQLException { return call(() -> resultSet.getLong(columnIndex)); }
	public float getFloat(int columnIndex) throws SQLException { return call(() -> resultSet.getFloat(columnIndex)); }
	public double getDouble(int columnIndex) throws SQLException { return call(() -> resultSet.getDouble(columnIndex)); }
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return call(() -> resultSet.getBigDecimal(columnIndex, scale)); }
	public byte[] getBytes(int columnIndex) throws SQLException { return call(() -> resultSet.getBytes(columnIndex)); }
	public java.sql.Date getDate(int columnIndex) throws SQLException { return call(() -> resultSet.getDate(columnIndex)); }
	public java.sql.Time getTime(int columnIndex) throws SQLException { return call(() -> resultSet.getTime(columnIndex)); }
	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException { return call(() -> resultSet.getTimestamp(columnIndex)); }
	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { return call(() -> resultSet.getAsciiStream(columnIndex)); }
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { return call(() -> resultSet.getUnicodeStream(columnIndex)); }
	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { return call(() -> resultSet.getBinaryStream(columnIndex)); }
	public String getString(String columnLabel) throws SQLException { return call(() -> resultSet.getString(columnLabel)); }
	public boolean getBoolean(String columnLabel) throws SQLException { return call(() -> resultSet.getBoolean(columnLabel)); }
	public byte getByte(String columnLabel) throws SQLException { return call(() -> resultSet.getByte(columnLabel)); }
	public short getShort(String columnLabel) throws SQLException { return call(() -> resultSet.getShort(columnLabel)); }
	public int getInt(String columnLabel) throws SQLException { return call(() -> resultSet.getInt(columnLabel)); }
	public long getLong(String columnLabel) throws SQLException { return call(() -> resultSet.getLong(columnLabel)); }
	public float getFloat(String columnLabel) throws SQLException { return call(() -> resultSet.getFloat(columnLabel)); }
	public double getDouble(String columnLabel) throws SQLException { return call(() -> resultSet.getDouble(columnLabel)); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return call(() -> resultSet.getBigDecimal(columnLabel, scale)); }
	public byte[] getBytes(String columnLabel) throws SQLException { return call(() -> resultSet.getBytes(columnLabel)); }
	public java.sql.Date getDate(String columnLabel) throws SQLException { return call(() -> resultSet.getDate(columnLabel)); }
	public java.sql.Time getTime(String columnLabel) throws SQLException { return call(() -> resultSet.getTime(columnLabel)); }
	public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException { return call(() -> resultSet.getTimestamp(columnLabel)); }
	public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { return call(() -> resultSet.getAsciiStream(columnLabel)); }
	public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { return call(() -> resultSet.getUnicodeStream(columnLabel)); }
	public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { return call(() -> resultSet.getBinaryStream(columnLabel)); }
	public SQLWarning getWarnings() throws SQLException { return call(() -> resultSet.getWarnings()); }
	public void clearWarnings() throws SQLException { run(() -> resultSet.clearWarnings()); }
	public String getCursorName() throws SQLException { return call(() -> resultSet.getCursorName()); }
	public ResultSetMetaData getMetaData() throws SQLException { return call(() -> resultSet.getMetaData()); }
	public Object getObject(int columnIndex) throws SQLException { return call(() -> resultSet.getObject(columnIndex)); }
	public Object getObject(String columnLabel) throws SQLException { return call(() -> resultSet.getObject(columnLabel)); }
	public int findColumn(String columnLabel) throws SQLException { return call(() -> resultSet.findColumn(columnLabel)); }
	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { return call(() -> resultSet.getCharacterStream(columnIndex)); }
	public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { return call(() -> resultSet.getCharacterStream(columnLabel)); }
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return call(() -> resultSet.getBigDecimal(columnIndex)); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return call(() -> resultSet.getBigDecimal(columnLabel)); }
	public boolean isBeforeFirst() throws SQLException { return call(() -> resultSet.isBeforeFirst()); }
	public boolean isAfterLast() throws SQLException { return call(() -> resultSet.isAfterLast()); }
	public boolean isFirst() throws SQLException { return call(() -> resultSet.isFirst()); }
	public boolean isLast() throws SQLException { return call(() -> resultSet.isLast()); }
	public void beforeFirst() throws SQLException { run(() -> resultSet.beforeFirst()); }
	public void afterLast() throws SQLException { run(() -> resultSet.afterLast()); }
	public boolean first() throws SQLException { return call(() -> resultSet.first()); }
	public boolean last() throws SQLException { return call(() -> resultSet.last()); }
	public int getRow() throws SQLException { return call(() -> resultSet.getRow()); }
	public boolean absolute(int row) throws SQLException { return call(() -> resultSet.absolute(row)); }
	public boolean relative(int rows) throws SQLException { return call(() -> resultSet.relative(rows)); }
	public boolean previous() throws SQLException { return call(() -> resultSet.previous()); }
	public void setFetchDirection(int direction) throws SQLException { run(() -> resultSet.setFetchDirection(direction)); }
	public int getFetchDirection() throws SQLException { return call(() -> resultSet.getFetchDirection()); }
	public void setFetchSize(int rows) throws SQLException { run(() -> resultSet.setFetchSize(rows)); }
	public int getFetchSize() throws SQLException { return call(() -> resultSet.getFetchSize()); }
	public int getType() throws SQLException { return call(() -> resultSet.getType()); }
	public int getConcurrency() throws SQLException { return call(() -> resultSet.getConcurrency()); }
	public boolean rowUpdated() throws SQLException { return call(() -> resultSet.rowUpdated()); }
	public boolean rowInserted() throws SQLException { return call(() -> resultSet.rowInserted()); }
	public boolean rowDeleted() throws SQLException { return call(() -> resultSet.rowDeleted()); }
	public void updateNull(int columnIndex) throws SQLException { run(() -> resultSet.updateNull(columnIndex)); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { run(() -> resultSet.updateBoolean(columnIndex, x)); }
	public void updateByte(int columnIndex, byte x) throws SQLException { run(() -> resultSet.updateByte(columnIndex, x)); }
	public void updateShort(int columnIndex, short x) throws SQLException { run(() -> resultSet.updateShort(columnIndex, x)); }
	public void updateInt(int columnIndex, int x) throws SQLException { run(() -> resultSet.updateInt(columnIndex, x)); }
	public void updateLong(int columnIndex, long x) throws SQLException { run(() -> resultSet.updateLong(columnIndex, x)); }
	public void updateFloat(int columnIndex, float x) throws SQLException { run(() -> resultSet.updateFloat(columnIndex, x)); }
	public void updateDouble(int columnIndex, double x) throws SQLException { run(() -> resultSet.updateDouble(columnIndex, x)); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { run(() -> resultSet.updateBigDecimal(columnIndex, x)); }
	public void updateString(int columnIndex, String x) throws SQLException { run(() -> resultSet.updateString(columnIndex, x)); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { run(() -> resultSet.updateBytes(columnIndex, x)); }
	public void updateDate(int columnIndex, java.sql.Date x) throws SQLException { run(() -> resultSet.updateDate(columnIndex, x)); }
	public void updateTime(int columnIndex, java.sql.Time x) throws SQLException { run(() -> resultSet.updateTime(columnIndex, x)); }
	public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException { run(() -> resultSet.updateTimestamp(columnIndex, x)); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { run(() -> resultSet.updateAsciiStream(columnIndex, x, length)); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { run(() -> resultSet.updateBinaryStream(columnIndex, x, length)); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { run(() -> resultSet.updateCharacterStream(columnIndex, x, length)); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { run(() -> resultSet.updateObject(columnIndex, x, scaleOrLength)); }
	public void updateObject(int columnIndex, Object x) throws SQLException { run(() -> resultSet.updateObject(columnIndex, x)); }
	public void updateNull(String columnLabel) throws SQLException { run(() -> resultSet.updateNull(columnLabel)); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { run(() -> resultSet.updateBoolean(columnLabel, x)); }
	public void updateByte(String columnLabel, byte x) throws SQLException { run(() -> resultSet.updateByte(columnLabel, x)); }
	public void updateShort(String columnLabel, short x) throws SQLException { run(() -> resultSet.updateShort(columnLabel, x)); }
	public void updateInt(String columnLabel, int x) throws SQLException { run(() -> resultSet.updateInt(columnLabel, x)); }
	public void updateLong(String columnLabel, long x) throws SQLException { run(() -> resultSet.updateLong(columnLabel, x)); }
	public void updateFloat(String columnLabel, float x) throws SQLException { run(() -> resultSet.updateFloat(columnLabel, x)); }
	public void updateDouble(String columnLabel, double x) throws SQLException { run(() -> resultSet.updateDouble(columnLabel, x)); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { run(() -> resultSet.updateBigDecimal(columnLabel, x)); }
	public void updateString(String columnLabel, String x) throws SQLException { run(() -> resultSet.updateString(columnLabel, x)); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { run(() -> resultSet.updateBytes(columnLabel, x)); }
	public void updateDate(String columnLabel, java.sql.Date x) throws SQLException { run(() -> resultSet.updateDate(columnLabel, x)); }
	public void updateTime(String columnLabel, java.sql.Time x) throws SQLException { run(() -> resultSet.updateTime(columnLabel, x)); }
	public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException { run(() -> resultSet.updateTimestamp(columnLabel, x)); }
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { run(() -> resultSet.updateAsciiStream(columnLabel, x, length)); }
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { run(() -> resultSet.updateBinaryStream(columnLabel, x, length)); }
	public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException { run(() -> resultSet.updateCharacterStream(columnLabel, reader, length)); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { run(() -> resultSet.updateObject(columnLabel, x, scaleOrLength)); }
	public void updateObject(String columnLabel, Object x) throws SQLException { run(() -> resultSet.updateObject(columnLabel, x)); }
	public void insertRow() throws SQLException { run(() -> resultSet.insertRow()); }
	public void updateRow() throws SQLException { run(() -> resultSet.updateRow()); }
	public void deleteRow() throws SQLException { run(() -> resultSet.deleteRow()); }
	public void refreshRow() throws SQLException { run(() -> resultSet.refreshRow()); }
	public void cancelRowUpdates() throws SQLException { run(() -> resultSet.cancelRowUpdates()); }
	public void moveToInsertRow() throws SQLException { run(() -> resultSet.moveToInsertRow()); }
	public void moveToCurrentRow() throws SQLException { run(() -> resultSet.moveToCurrentRow()); }
	public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException { return call(() -> resultSet.getObject(columnIndex, map)); }
	public Ref getRef(int columnIndex) throws SQLException { return call(() -> resultSet.getRef(columnIndex)); }
	public Blob getBlob(int columnIndex) throws SQLException { return call(() -> resultSet.getBlob(columnIndex)); }
	public Clob getClob(int columnIndex) throws SQLException { return call(() -> resultSet.getClob(columnIndex)); }
	public Array getArray(int columnIndex) throws SQLException { return call(() -> resultSet.getArray(columnIndex)); }
	public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException { return call(() -> resultSet.getObject(columnLabel, map)); }
	public Ref getRef(String columnLabel) throws SQLException { return call(() -> resultSet.getRef(columnLabel)); }
	public Blob getBlob(String columnLabel) throws SQLException { return call(() -> resultSet.getBlob(columnLabel)); }
	public Clob getClob(String columnLabel) throws SQLException { return call(() -> resultSet.getClob(columnLabel)); }
	public Array getArray(String columnLabel) throws SQLException { return call(() -> resultSet.getArray(columnLabel)); }
	public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException { return call(() -> resultSet.getDate(columnIndex, cal)); }
	public java.sql.Date getDate(String columnLabel, Calendar cal) throws SQLException { return call(() -> resultSet.getDate(columnLabel, cal)); }
	public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException { return call(() -> resultSet.getTime(columnIndex, cal)); }
	public java.sql.Time getTime(String columnLabel, Calendar cal) throws SQLException { return call(() -> resultSet.getTime(columnLabel, cal)); }
	public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return call(() -> resultSet.getTimestamp(columnIndex, cal)); }
	public java.sql.Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return call(() -> resultSet.getTimestamp(columnLabel, cal)); }
	public java.net.URL getURL(int columnIndex) throws SQLException { return call(() -> resultSet.getURL(columnIndex)); }
	public java.net.URL getURL(String columnLabel) throws SQLException { return call(() -> resultSet.getURL(columnLabel)); }
	public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException { run(() -> resultSet.updateRef(columnIndex, x)); }
	public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException { run(() -> resultSet.updateRef(columnLabel, x)); }
	public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException { run(() -> resultSet.updateBlob(columnIndex, x)); }
	public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException { run(() -> resultSet.updateBlob(columnLabel, x)); }
	public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException { run(() -> resultSet.updateClob(columnIndex, x)); }
	public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException { run(() -> resultSet.updateClob(columnLabel, x)); }
	public void updateArray(int columnIndex, java.sql.Array x) throws SQLException { run(() -> resultSet.updateArray(columnIndex, x)); }
	public void updateArray(String columnLabel, java.sql.Array x) throws SQLException { run(() -> resultSet.updateArray(columnLabel, x)); }
	public RowId getRowId(int columnIndex) throws SQLException { return call(() -> resultSet.getRowId(columnIndex)); }
	public RowId getRowId(String columnLabel) throws SQLException { return call(() -> resultSet.getRowId(columnLabel)); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { run(() -> resultSet.updateRowId(columnIndex, x)); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { run(() -> resultSet.updateRowId(columnLabel, x)); }
	public int getHoldability() throws SQLException { return call(() -> resultSet.getHoldability()); }
	public void updateNString(int columnIndex, String nString) throws SQLException { run(() -> resultSet.updateNString(columnIndex, nString)); }
	public void updateNString(String columnLabel, String nString) throws SQLException { run(() -> resultSet.updateNString(columnLabel, nString)); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { run(() -> resultSet.updateNClob(columnIndex, nClob)); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { run(() -> resultSet.updateNClob(columnLabel, nClob)); }
	public NClob getNClob(int columnIndex) throws SQLException { return call(() -> resultSet.getNClob(columnIndex)); }
	public NClob getNClob(String columnLabel) throws SQLException { return call(() -> resultSet.getNClob(columnLabel)); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return call(() -> resultSet.getSQLXML(columnIndex)); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return call(() -> resultSet.getSQLXML(columnLabel)); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { run(() -> resultSet.updateSQLXML(columnIndex, xmlObject)); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { run(() -> resultSet.updateSQLXML(columnLabel, xmlObject)); }
	public String getNString(int columnIndex) throws SQLException { return call(() -> resultSet.getNString(columnIndex)); }
	public String getNString(String columnLabel) throws SQLException { return call(() -> resultSet.getNString(columnLabel)); }
	public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { return call(() -> resultSet.getNCharacterStream(columnIndex)); }
	public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { return call(() -> resultSet.getNCharacterStream(columnLabel)); }
	public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { run(() -> resultSet.updateNCharacterStream(columnIndex, x, length)); }
	public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { run(() -> resultSet.updateNCharacterStream(columnLabel, reader, length)); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { run(() -> resultSet.updateAsciiStream(columnIndex, x, length)); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { run(() -> resultSet.updateBinaryStream(columnIndex, x, length)); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { run(() -> resultSet.updateCharacterStream(columnIndex, x, length)); }
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { run(() -> resultSet.updateAsciiStream(columnLabel, x, length)); }
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { run(() -> resultSet.updateBinaryStream(columnLabel, x, length)); }
	public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { run(() -> resultSet.updateCharacterStream(columnLabel, reader, length)); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { run(() -> resultSet.updateBlob(columnIndex, inputStream, length)); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { run(() -> resultSet.updateBlob(columnLabel, inputStream, length)); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { run(() -> resultSet.updateClob(columnIndex, reader, length)); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { run(() -> resultSet.updateClob(columnLabel, reader, length)); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { run(() -> resultSet.updateNClob(columnIndex, reader, length)); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { run(() -> resultSet.updateNClob(columnLabel, reader, length)); }
	public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { run(() -> resultSet.updateNCharacterStream(columnIndex, x)); }
	public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { run(() -> resultSet.updateNCharacterStream(columnLabel, reader)); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { run(() -> resultSet.updateAsciiStream(columnIndex, x)); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { run(() -> resultSet.updateBinaryStream(columnIndex, x)); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { run(() -> resultSet.updateCharacterStream(columnIndex, x)); }
	public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { run(() -> resultSet.updateAsciiStream(columnLabel, x)); }
	public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { run(() -> resultSet.updateBinaryStream(columnLabel, x)); }
	public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { run(() -> resultSet.updateCharacterStream(columnLabel, reader)); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { run(() -> resultSet.updateBlob(columnIndex, inputStream)); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { run(() -> resultSet.updateBlob(columnLabel, inputStream)); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { run(() -> resultSet.updateClob(columnIndex, reader)); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { run(() -> resultSet.updateClob(columnLabel, reader)); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { run(() -> resultSet.updateNClob(columnIndex, reader)); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { run(() -> resultSet.updateNClob(columnLabel, reader)); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return call(() -> resultSet.getObject(columnIndex, type)); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return call(() -> resultSet.getObject(columnLabel, type)); }
}
