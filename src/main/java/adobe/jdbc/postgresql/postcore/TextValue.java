/*
 * Holds a text column value as raw server bytes and decodes them with the CharsetConverter taken
 * from the connection's server info; copies share that converter by reference. Most typed getters
 * call getString(-1) to decode the whole text, trim it and pass it to a standard Java parser.
 * SQLExceptions from decoding pass through unchanged, while any other failure, such as a
 * NumberFormatException, becomes exception 6024 with the original as its cause. A null value
 * yields null from object getters and false or zero from primitive ones. The stream getters and
 * the raw-byte object form read the buffer without decoding it to a String.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.DateTimeValue;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;

public class TextValue extends AbstractServerMessage
{
	private static String footprint = "$Revision$";
	/**
	 * Decodes data into text and backs the ASCII and character streams; copies hold the same
	 * instance.
	 */
	CharsetConverter converter;

	/**
	 * Buffer capacity and type come from the source, only the first dataLength bytes are copied,
	 * and the converter reference is shared.
	 */
	public TextValue(TextValue value) {
		super(value.connection, value.type, value.data.length);
		this.dataLength = value.dataLength;
		if (this.dataLength > 0) {
			System.arraycopy(value.data, 0, this.data, 0, value.dataLength);
		}
		this.isNull = value.isNull;
		this.converter = value.converter;
	}

	public TextValue(PostgresConnectionImpl connection, int initialCapacity) {
		super(connection.connection, 168, initialCapacity);
		this.converter = connection.protocolConnection.getServerInfo();
	}

	public TextValue(PostgresConnectionImpl connection, int type, int initialCapacity)
	{
		super(connection.connection, type, initialCapacity);
		this.converter = connection.protocolConnection.getServerInfo();
	}

	@Override
	public void copyFrom(ColumnValue other) throws SQLException
	{
		// The cast means copyFrom accepts only another TextValue; any other ColumnValue fails with
		// a ClassCastException after the superclass copy has run.
		super.copyFrom(other);
		this.converter = ((TextValue)other).converter;
	}

	@Override
	public ColumnValue copy() throws SQLException
	{
		// A subclass (time or timestamp with zone) is rebuilt as itself through the value factory.
		return getClass() == TextValue.class ? new TextValue(this) : super.copy();
	}

	@Override
	public String getString(int maxLength, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		// Clearing the sign bit turns the -1 "no limit" request into Integer.MAX_VALUE. The full
		// text is then returned with no truncation check.
		maxLength &= Integer.MAX_VALUE;
		if (maxLength == Integer.MAX_VALUE) {
			try {
				return this.converter.decode(this.data, 0, this.dataLength);
			}
			catch (PgDriverException exception) {
				throw exceptionHandler.wrap(exception);
			}
		}
		// The limit counts decoded characters, not bytes: a limit of 5 on "abcdefgh" returns
		// "abcde", and a limit of 0 returns an empty string.
		try {
			String str = this.converter.decode(this.data, 0, this.dataLength);
			if (maxLength < str.length()) {
				str = str.substring(0, maxLength);
			}
			return str;
		}
		catch (PgDriverException exception) {
			throw exceptionHandler.wrap(exception);
		}
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		try {
			// Decoding errors from getString are already SQLExceptions and are rethrown as they
			// are; only parse failures such as "12x" are wrapped. The same pattern is used by the
			// numeric, date and time getters below.
			String str = getString(-1, exceptionHandler);
			return new BigDecimal(str.trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public boolean getBoolean(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return false;
		}
		String str = getString(-1, exceptionHandler).trim();
		// Matching ignores case and surrounding spaces, so " T " is true and "0" is false; any
		// other text, such as "yes", throws 6024 instead of defaulting.
		if ((str.equalsIgnoreCase("true")) || (str.equalsIgnoreCase("t")) ||
				(str.equalsIgnoreCase("1"))) {
			return true;
		}
		if ((str.equalsIgnoreCase("false")) || (str.equalsIgnoreCase("f")) ||
				(str.equalsIgnoreCase("0"))) {
			return false;
		}
		throw exceptionHandler.createException(6024);
	}

	@Override
	public byte getByte(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return 0;
		}
		try
		{
			// Byte.parseByte rejects text outside -128 to 127, so "200" ends as exception 6024.
			return Byte.parseByte(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public byte[] getBytes(int maxLength, CharsetConverter converter,
			BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		// The text is decoded and then re-encoded by stringToBytes with a null converter, ignoring
		// the converter argument. The limit then cuts the re-encoded bytes, not characters.
		String str = getString(-1, exceptionHandler);
		byte[] arr = stringToBytes(str, null, exceptionHandler);
		if ((maxLength != -1) && (arr.length > maxLength)) {
			byte[] truncated = new byte[maxLength];
			System.arraycopy(arr, 0, truncated, 0, maxLength);
			arr = truncated;
		}
		return arr;
	}

	@Override
	public short getShort(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return 0;
		}
		try
		{
			return Short.parseShort(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public int getInt(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return 0;
		}
		try
		{
			return Integer.parseInt(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public long getLong(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return 0L;
		}
		try
		{
			return parseLong(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public float getFloat(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return 0.0F;
		}
		try
		{
			return Float.parseFloat(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public double getDouble(BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return 0.0D;
		}
		try
		{
			// Unlike the other numeric getters, the text is passed to parseDouble without
			// trimming.
			return parseDouble(getString(-1, exceptionHandler));
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public java.sql.Date getDate(int maxLength, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		try
		{
			// Date.valueOf accepts only the yyyy-[m]m-[d]d form, so any other layout throws
			// IllegalArgumentException and becomes 6024.
			return java.sql.Date.valueOf(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException  e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public Time getTime(int maxLength, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		try
		{
			// Time.valueOf accepts only hh:mm:ss, so fractional seconds or a zone suffix make it
			// throw and end as 6024.
			return Time.valueOf(getString(-1, exceptionHandler).trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public DateTimeValue getObjectValue(int flag, BaseExceptions exceptionHandler)
			throws SQLException
	{
		if (this.isNull) {
			return null;
		}
		String str = getString(-1, exceptionHandler);
		// Any flag other than -9999 uses the connection-aware parse. It runs outside the try, so
		// its exceptions are not converted to 6024.
		if (flag != -9999) {
			return DateTimeValue.parseWithConnection(str, this.connection);
		}
		try
		{
			return DateTimeValue.parseTimestampString(str.trim());
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public InputStream getAsciiStream(int maxAsciiLength,
			BaseConnection connectionProxy,
			BaseExceptions exceptionHandler, boolean closeable)
			throws SQLException {
		if (this.isNull) {
			return null;
		}
		try
		{
			// The stream reads this value's own buffer, limited to dataLength, and the converter
			// wraps it so bytes are decoded as they are read; the length limits and the closeable
			// flag are not consulted.
			ByteArrayInputStream byteStream = new ByteArrayInputStream(this.data, 0, this.dataLength);
			return this.converter.createAsciiStream(byteStream);
		}
		catch (PgDriverException exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public Reader getCharacterStream(int maxCharLength,
			BaseConnection connectionProxy, BaseExceptions exceptionHandler, boolean closeable)
			throws SQLException {
		if (this.isNull) {
			return null;
		}
		try
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(this.data, 0, this.dataLength);
			// Same buffer view as the ASCII stream, but the converter turns it into a Reader of
			// decoded characters.
			return this.converter.createReader(byteStream);
		}
		catch (PgDriverException exception) {
			SQLException e = exceptionHandler.createException(6024);
			e.initCause(exception);
			throw e;
		}
	}

	@Override
	public Object getObject(int maxLength, int sqlType, int scale,
			BaseConnection connectionProxy,
			BaseExceptions exceptionHandler)
			throws SQLException
	{
		// -999 asks for a copy of the raw bytes
		if (maxLength == -999) {
			byte[] arr = new byte[this.dataLength];
			System.arraycopy(this.data, 0, arr, 0, this.dataLength);
			return arr;
		}
		// Every other maxLength, including -1, goes to the superclass, which may in turn call the
		// getters above.
		return super.getObject(maxLength, sqlType, scale, connectionProxy, exceptionHandler);
	}
}
