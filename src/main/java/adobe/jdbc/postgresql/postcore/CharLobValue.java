/*
 * Holds a character column value in one of two forms chosen by length: encoded bytes kept in data
 * when the length is below inlineThreshold, or characters decoded by the connection's converter
 * into a PagedLob. Every getter branches on inMemory, and the numeric, boolean and date getters
 * parse the trimmed result of getString. The PagedLob can be shared with ClobImpl objects through
 * its open count, so flushBuffer must run before a new value is loaded to close or detach the old
 * buffer. writeTo and readFrom serialize either form in a matching field order.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ClobImpl;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.LengthLimitedReader;
import adobe.jdbc.postgresql.base.ValueSink;
import adobe.jdbc.postgresql.base.ValueSource;
import adobe.jdbc.postgresql.base.PagedLob;
import adobe.jdbc.postgresql.base.LengthAwareStream;
import adobe.jdbc.postgresql.base.LargeObjectStream;
import adobe.jdbc.postgresql.base.DateTimeValue;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.ReaderInputStream;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public class CharLobValue extends ColumnValue implements
    LargeObjectStream,
    ServerMessage
{
    /**
     * Decoded characters for paged values, and for in-memory values once ensureLoaded has copied
     * them; it may also be held by ClobImpl objects created by getClob or getObject.
     */
    protected PagedLob buffer;
    /**
     * True while this object holds an open reference to buffer; release and flushBuffer close the
     * buffer only when it is set.
     */
    protected boolean bufferLoaded;
    protected boolean wrapCharReader = true;
    protected final int longDataCacheSize;
    private static final char[] EMPTY_CHARS = new char[0];
    /**
     * Largest charBuffer kept between getString calls; anything larger is dropped after use.
     */
    private static final int MAX_CACHED_CHARS = 65536;
    private char[] charBuffer;
    /**
     * Still-encoded bytes of an in-memory value; only the first dataLength bytes are valid, and
     * readBytes grows the array but never shrinks it.
     */
    protected byte[] data;
    protected int dataLength;
    /**
     * Values shorter than this stay in data: with the default 16384, a 16383-byte value stays in
     * memory while a 16384-byte value is paged.
     */
    public int inlineThreshold;
    private boolean inMemory;
    protected CharsetConverter converter;
    
    public CharLobValue(PostgresConnectionImpl connectionImpl, int type) {
        this.charBuffer = CharLobValue.EMPTY_CHARS;
        this.data = new byte[1];
        this.inlineThreshold = 16384;
        this.inMemory = false;
        this.connection = connectionImpl.connection;
        this.type = type;
        // Used by readFrom as the page size of a newly built buffer, with -1 meaning 2048.
        this.longDataCacheSize = connectionImpl.connection.getLongDataCacheSize();
        this.converter = connectionImpl.protocolConnection.createConverter();
    }
    
    public void read(final InputBuffer input) throws SQLException {
        try {
            // The previous buffer is closed or detached before the new value overwrites any state.
            this.flushBuffer();
            // The length prefix is kept as dataLength; a negative value marks NULL and no payload
            // is read.
            this.isNull = ((this.dataLength = input.readInt()) < 0);
            if (!this.isNull) {
                // small values stay in memory, larger ones go to the paged buffer
                if (this.dataLength < this.inlineThreshold) {
                    this.inMemory = true;
                    this.readBytes(input, this.dataLength);
                }
                else {
                    this.inMemory = false;
                    this.readStream(input, this.dataLength);
                }
            }
        }
        catch (PgDriverException ex) {
            throw this.connection.getExceptions().wrap(ex);
        }
    }
    
    private void readBytes(final InputBuffer input, final int length) throws SQLException {
        // Reallocates only when too small, so data may be longer than dataLength afterwards.
        if (length > this.data.length) {
            this.data = new byte[length];
        }
        input.readBytes(this.data, 0, length);
    }
    
    private void readStream(final InputBuffer input, final int length) throws SQLException, PgDriverException {
        if (this.buffer == null) {
            this.buffer = new PagedLob(2048, this.connection.getExceptions());
        }
        else {
            // A reused buffer is counted open again before it is refilled.
            this.buffer.incrementOpenCount();
        }
        this.bufferLoaded = true;
        final InputStream rawStream = input.getRawStream(length);
        // The raw bytes are decoded by the connection's converter, so the buffer holds characters,
        // not bytes.
        final Reader reader = this.converter.toReader(rawStream);
        this.buffer.readFrom(reader);
    }
    
    public void markNull(final int n) throws SQLException {
        this.isNull = true;
    }
    
    /**
     * Clears the NULL state and cached value only; buffer and data are left for flushBuffer to
     * handle.
     */
    public void reset() {
        this.isNull = true;
        this.valueCached = false;
        this.cachedValue = null;
    }
    
    public void copyFrom(final ColumnValue columnValue) throws SQLException {
        super.copyFrom(columnValue);
        this.flushBuffer();
        if (!this.isNull) {
            // The source must be a CharLobValue; any other ColumnValue fails the cast with
            // ClassCastException.
            final CharLobValue charLobValue = (CharLobValue)columnValue;
            if (charLobValue.inMemory) {
                this.inMemory = true;
                // The array grows to the source's full capacity, but only dataLength bytes are
                // copied.
                if (this.data.length < charLobValue.data.length) {
                    this.data = new byte[charLobValue.data.length];
                }
                this.dataLength = charLobValue.dataLength;
                System.arraycopy(charLobValue.data, 0, this.data, 0, this.dataLength);
            }
            else {
                this.inMemory = false;
                if (this.buffer == null) {
                    this.buffer = new PagedLob(Integer.MAX_VALUE, this.connection.getExceptions());
                }
                else {
                    this.buffer.truncate(0L);
                    this.buffer.incrementOpenCount();
                }
                // The source is read through its own character stream with -1, so no length limit
                // is applied.
                this.buffer.loadFromReader(0L, columnValue.getCharacterStream(-1, this.connection, this.connection.getExceptions(), false));
                this.bufferLoaded = true;
            }
            // The source's converter is taken so that copied in-memory bytes decode exactly as
            // they did in the source.
            this.converter = charLobValue.converter;
        }
    }
    
    /**
     * In-memory values get a fresh reader over data on each call; paged values get the buffer's
     * reader, wrapped in a LengthLimitedReader unless wrapCharReader is false.
     */
    public Reader getCharacterStream(final int n, final BaseConnection baseConnection, final BaseExceptions baseExceptions, final boolean b) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.inMemory) {
            try {
                final InputStream stream = new ByteArrayInputStream(this.data, 0, this.dataLength);
                return this.converter.toReader(stream);
            }
            catch (PgDriverException ex) {
                final SQLException sqlException = baseExceptions.newException(6024);
                sqlException.initCause(ex);
                throw sqlException;
            }
        }
        try {
            final int length = -1;
            Reader reader = this.buffer.getReader();
            if (this.wrapCharReader) {
                if (!(reader instanceof LengthLimitedReader)) {
                    reader = new LengthLimitedReader(reader, length, baseConnection, baseExceptions);
                }
                // With n = -1 no limit is set; otherwise the limit is half of n, so n = 100 gives
                // a limit of 50.
                if (n != -1) {
                    ((LengthLimitedReader)reader).limit = n / 2;
                }
            }
            return reader;
        }
        catch (Exception ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    /**
     * Characters from either form are re-encoded as US-ASCII by a ReaderInputStream, and limit,
     * unless -1, becomes the stream's read limit.
     */
    public InputStream getAsciiStream(final int limit, final BaseConnection baseConnection, final BaseExceptions baseExceptions, final boolean b) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            Reader reader;
            if (this.inMemory) {
                final InputStream inputStream = new ByteArrayInputStream(this.data, 0, this.dataLength);
                reader = this.converter.toReader(inputStream);
            }
            else {
                reader = this.buffer.getReader();
            }
            InputStream inputStream = new ReaderInputStream(reader, java.nio.charset.StandardCharsets.US_ASCII);
            if (!(inputStream instanceof LengthAwareStream)) {
                inputStream = new LengthAwareStream(inputStream, -1L, baseConnection, baseExceptions);
            }
            if (limit != -1) {
                ((LengthAwareStream)inputStream).readLimit = limit;
            }
            return inputStream;
        }
        catch (PgDriverException ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    /**
     * n caps the number of characters returned, and -1 means no cap; in-memory values are decoded
     * directly, paged values are copied out of the buffer.
     */
    public String getString(final int n, final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.inMemory) {
            return this.decodeString(n, baseExceptions);
        }
        try {
            long length = this.buffer.length();
            if (n != -1 && length > n) {
                length = n;
            }
            // A length that does not fit an int array cannot be returned and is reported as error
            // 6024.
            if (length >= Integer.MAX_VALUE) {
                throw baseExceptions.newException(6024);
            }
            if (this.charBuffer.length < (int)length) {
                this.charBuffer = new char[(int)length];
            }
            this.buffer.read2(this.charBuffer, 0, 1L, this.charBuffer.length);
            final String s = new String(this.charBuffer, 0, (int)length);
            // do not keep very large buffers around
            if (this.charBuffer.length > MAX_CACHED_CHARS) {
                this.charBuffer = CharLobValue.EMPTY_CHARS;
            }
            return s;
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    private String decodeString(final int n, final BaseExceptions baseExceptions) throws SQLException {
        // Masking the sign bit turns -1 into Integer.MAX_VALUE, meaning no limit; with n = 5 and
        // the decoded text "abcdefg" the result is "abcde".
        final int n2 = n & Integer.MAX_VALUE;
        if (n2 == Integer.MAX_VALUE) {
            try {
                return this.converter.decode(this.data, 0, this.dataLength);
            }
            catch (PgDriverException ex) {
                throw baseExceptions.wrap(ex);
            }
        }
        try {
            String substring = this.converter.decode(this.data, 0, this.dataLength);
            if (n2 < substring.length()) {
                substring = substring.substring(0, n2);
            }
            return substring;
        }
        catch (PgDriverException ex2) {
            throw baseExceptions.wrap(ex2);
        }
    }
    
    public Object getObject() throws SQLException {
        // For types 164 and 165 the value is returned as a Clob over the shared buffer; every
        // other type returns its string.
        if (this.type == 164 || this.type == 165) {
            if (this.isNull) {
                return null;
            }
            try {
                this.ensureLoaded();
                // The extra open count records the ClobImpl's hold, so a later flushBuffer
                // detaches the buffer instead of reusing it.
                this.buffer.incrementOpenCount();
                return new ClobImpl(this.buffer, this.connection, this.connection.getExceptions());
            }
            catch (PgDriverException ex) {
                throw new SQLException("Can't get Object", ex);
            }
        }
        return this.getString(-1, this.connection.getExceptions());
    }
    
    /**
     * Only in-memory values need this, since paged values were loaded by read; the bytes are
     * decoded into buffer once, and bufferLoaded prevents a second copy.
     */
    private void ensureLoaded() throws PgDriverException, SQLException {
        if (this.inMemory && !this.bufferLoaded) {
            if (this.buffer == null) {
                this.buffer = new PagedLob(2048, this.connection.getExceptions());
            }
            else {
                this.buffer.incrementOpenCount();
            }
            this.bufferLoaded = true;
            final InputStream inputStream = new ByteArrayInputStream(this.data, 0, this.dataLength);
            final Reader reader = this.converter.toReader(inputStream);
            this.buffer.readFrom(reader);
        }
    }
    
    public Clob getClob(final BaseConnection baseConnection, final BaseExceptions baseExceptions) throws SQLException {
        if (this.type == 164 || this.type == 165) {
            if (this.isNull) {
                return null;
            }
            try {
                this.ensureLoaded();
                this.buffer.incrementOpenCount();
                return new ClobImpl(this.buffer, baseConnection, baseExceptions);
            }
            catch (PgDriverException ex) {
                final SQLException sqlException = baseExceptions.newException(6024);
                sqlException.initCause(ex);
                throw sqlException;
            }
        }
        // Types other than 164 and 165 cannot be read as a Clob.
        throw this.invalidConversion(baseExceptions);
    }
    
    /**
     * Layout is a NULL flag, then, if not NULL, an in-memory flag. In-memory values follow as a
     * length and their still-encoded bytes. Paged values follow as decoded characters.
     * readFrom must read the same order.
     */
    public void writeTo(final ValueSource valueSource) throws SQLException {
        valueSource.writeBoolean(this.isNull);
        if (!this.isNull) {
            if (this.inMemory) {
                valueSource.writeBoolean(true);
                valueSource.writeInt(this.dataLength);
                valueSource.writeBytes(this.data, 0, this.dataLength);
            }
            else {
                valueSource.writeBoolean(false);
                valueSource.writeCharStream(this.buffer.getReader());
            }
        }
    }
    
    /**
     * Mirrors writeTo field for field. The in-memory flag decides whether bytes or a character
     * reader follow. The cached value is cleared because it belonged to the previous contents.
     */
    public void readFrom(final ValueSink valueSink) throws SQLException {
        this.isNull = valueSink.readBoolean();
        if (!this.isNull) {
            if (valueSink.readBoolean()) {
                this.flushBuffer();
                this.inMemory = true;
                final int size = valueSink.readInt();
                // Unlike readBytes, the array is reallocated whenever its length differs from
                // size, so afterwards it is exactly size bytes.
                if (this.data == null || this.data.length != size) {
                    this.data = new byte[size];
                }
                valueSink.readBytes(this.data, 0, size);
                this.dataLength = size;
            }
            else {
                this.inMemory = false;
                this.flushBuffer();
                final Reader reader = valueSink.readCharStream();
                if (this.buffer == null) {
                    // A page size of -1 means no cache size was configured, and 2048 is used
                    // instead.
                    final int n = (this.longDataCacheSize == -1) ? 2048 : this.longDataCacheSize;
                    this.buffer = new PagedLob(n, this.connection.getExceptions());
                }
                else {
                    this.buffer.incrementOpenCount();
                }
                this.bufferLoaded = true;
                this.buffer.readFrom(reader);
            }
            this.valueCached = false;
            this.cachedValue = null;
        }
    }
    
    /**
     * Always reports that a length is available for this value.
     */
    public boolean supportsLength() {
        return true;
    }
    
    /**
     * When set to false, getCharacterStream returns the buffer's reader unwrapped, and no limit is
     * applied to paged values.
     */
    public void setWrapCharReader(final boolean wrapCharReader) {
        this.wrapCharReader = wrapCharReader;
    }
    
    /**
     * The trimmed text is parsed, so " 12 " gives 12; NULL reads as 0, and any parse failure
     * becomes error 6024 with the original as cause.
     */
    public byte getByte(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        try {
            return Byte.parseByte(this.getString(-1, baseExceptions).trim());
        }
        catch (Exception ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    public BigDecimal getBigDecimal(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            return new BigDecimal(this.getString(-1, baseExceptions).trim());
        }
        catch (Exception ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    public boolean getBoolean(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return false;
        }
        try {
            final String trim = this.getString(-1, baseExceptions).trim();
            // Accepts true, t and 1, or false, f and 0, in any case. Any other text throws 6024
            // inside the try, which the catch below wraps in a second 6024.
            if (!trim.equalsIgnoreCase("true") && !trim.equalsIgnoreCase("t") && !trim.equalsIgnoreCase("1")) {
                if (trim.equalsIgnoreCase("false") || trim.equalsIgnoreCase("f") || trim.equalsIgnoreCase("0")) {
                    return false;
                }
                throw baseExceptions.newException(6024);
            }
            else {
                return true;
            }
        }
        catch (Exception ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    /**
     * The whole string is encoded with the given converter and then cut to n bytes unless n is -1;
     * with n = 3 and 5 encoded bytes, the first 3 are returned.
     */
    public byte[] getBytes(final int n, final CharsetConverter charsetConverter, final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            final byte[] bytes = stringToBytes(this.getString(-1, baseExceptions), charsetConverter, baseExceptions);
            if (n == -1 || bytes.length <= n) {
                return bytes;
            }
            final byte[] array = new byte[n];
            System.arraycopy(bytes, 0, array, 0, n);
            return array;
        }
        catch (SQLException ex) {
            // SQLExceptions from getString pass through unchanged, while other failures are
            // wrapped as 6024.
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    /**
     * Date.valueOf requires yyyy-[m]m-[d]d text after trimming; n is not used.
     */
    public Date getDate(final int n, final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            return Date.valueOf(this.getString(-1, baseExceptions).trim());
        }
        catch (Exception ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    /**
     * Time.valueOf requires hh:mm:ss text after trimming; n is not used.
     */
    public Time getTime(final int n, final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            return Time.valueOf(this.getString(-1, baseExceptions).trim());
        }
        catch (Exception ex) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex);
            throw sqlException;
        }
    }
    
    /**
     * The trimmed text is parsed by DateTimeValue.parseTimestampString; flag is not used.
     */
    public DateTimeValue getObjectValue(final int flag, final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        try {
            return DateTimeValue.parseTimestampString(this.getString(-1, baseExceptions).trim());
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    /**
     * As with the other numeric getters, NULL reads as 0 and text that is not a number becomes
     * error 6024.
     */
    public short getShort(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        try {
            return Short.parseShort(this.getString(-1, baseExceptions).trim());
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    public int getInt(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return 0;
        }
        try {
            return Integer.parseInt(this.getString(-1, baseExceptions).trim());
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    public long getLong(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return 0L;
        }
        try {
            return Long.parseLong(this.getString(-1, baseExceptions).trim());
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    public float getFloat(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(this.getString(-1, baseExceptions).trim());
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    /**
     * In-memory values go to parseDouble untrimmed. Paged values are trimmed and passed to
     * Double.parseDouble. NULL reads as 0.0.
     */
    public double getDouble(final BaseExceptions baseExceptions) throws SQLException {
        if (this.isNull) {
            return 0.0;
        }
        try {
            final String string = this.getString(-1, baseExceptions);
            if (this.inMemory) {
                return parseDouble(string);
            }
            return Double.parseDouble(string.trim());
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            final SQLException sqlException = baseExceptions.newException(6024);
            sqlException.initCause(ex2);
            throw sqlException;
        }
    }
    
    /**
     * Only a paged buffer this object holds open is closed; a buffer filled by ensureLoaded for an
     * in-memory value is left for flushBuffer.
     */
    public void release() throws SQLException {
        if (!this.inMemory && this.bufferLoaded) {
            this.buffer.close();
            this.bufferLoaded = false;
        }
    }
    
    /**
     * Intentionally does nothing; buffers are released through release and flushBuffer.
     */
    public void close() throws IOException {
    }
    
    protected void flushBuffer() throws SQLException {
        if (this.buffer != null) {
            // The count is read before close. If the buffer was loaded and more than one holder
            // was counted, such as a ClobImpl, the reference is dropped so the next load builds a
            // fresh buffer. An unloaded buffer with any open count is dropped as well, and
            // otherwise it is kept for reuse.
            final int openCount = this.buffer.getOpenCount();
            if (this.bufferLoaded) {
                this.buffer.close();
                this.bufferLoaded = false;
                if (openCount > 1) {
                    this.buffer = null;
                }
            }
            else if (openCount > 0) {
                this.buffer = null;
            }
        }
    }
}
