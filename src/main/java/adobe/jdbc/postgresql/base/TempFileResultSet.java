/*
 * Buffers the rows of rowCursor in a binary store so they can be revisited. Each fetched row is
 * serialized into mainBuffer, and offsetBuffer records the 8-byte start position of every row.
 * Values write themselves through the ValueSource methods and read back through the ValueSink
 * methods, in big-endian layouts. These methods share the scratch array and the readPosition
 * cursor. Streams and large objects go to a temporary file opened on first need; mainBuffer holds
 * only their file offsets. nextRow fetches up to the requested row plus one, and loadRow then
 * decodes that row into cachedValues for getValueAt.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.util.PathUtil;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

public final class TempFileResultSet extends BaseResultSet implements ValueSink, ValueSource {
    private static String footprint = "$Revision$";
    private boolean fileOpened;
    private File tempFile;
    private RandomAccessFile tempFileAccess;
    /**
     * Holds the serialized rows: for each column, a 2-byte type code followed by whatever that
     * value writes.
     */
    private final ChunkedByteBuffer mainBuffer;
    /**
     * One 8-byte entry per stored row, giving that row's start in mainBuffer; the entry for
     * 0-based row i sits at byte i*8.
     */
    private final ChunkedByteBuffer offsetBuffer;
    /**
     * Number of rows serialized so far, and therefore the number of entries in offsetBuffer.
     */
    private int rowCount;
    /**
     * Decoded values of the row last loaded. The array and its handlers are reused from row to
     * row, and a handler is replaced only when a column's type code changes.
     */
    private ColumnValue[] cachedValues;
    private boolean exhausted;
    /**
     * When zero, streams are copied in full; otherwise it caps how much of each stream is stored,
     * as traced in writeStream.
     */
    private int chunkSize;
    /**
     * Shared workspace for encoding and decoding. Each helper fills and consumes it within one
     * call, and bytesToLong reads whatever was last placed in it.
     */
    private final byte[] scratch;
    static int defaultChunkSize;
    private final int initialBufferSize;
    private final BaseConnection connection;
    /**
     * The next byte of mainBuffer to decode. loadRow sets it to the row's start, and every read
     * method advances it past the bytes it consumed.
     */
    private long readPosition;
    private final StringBuilder charBuffer;

    public TempFileResultSet(final int initialSize, final BaseConnection connection) {
        this.fileOpened = false;
        this.rowCount = 0;
        this.exhausted = false;
        this.charBuffer = new StringBuilder(64);
        // A size of zero means a 2097152-byte initial buffer. The one-argument constructor passes
        // 2048 instead.
        this.initialBufferSize = ((initialSize == 0) ? 2097152 : initialSize);
        this.connection = connection;
        this.connectionImpl = connection.implConnection;
        this.mainBuffer = new ChunkedByteBuffer(this.initialBufferSize);
        // Starts small because each row adds only 8 bytes here.
        this.offsetBuffer = new ChunkedByteBuffer(16);
        this.scratch = new byte[8];
    }

    public TempFileResultSet(final BaseConnection baseConnection) {
        this(2048, baseConnection);
    }

    @Override
    public void rewind() throws SQLException {
        // The temp file stays open: the rows already stored point into it. nextRow(1) then
        // reloads the first row into cachedValues.
        super.rewind();
        this.nextRow(1);
    }

    @Override
    void setChunkSize(final int chunkSize) {
        this.chunkSize = chunkSize;
    }

    private void openTempFile() throws SQLException {
        // fileOpened makes this a no-op after the first success, so every stream and LOB of the
        // result set shares one file.
        if (this.fileOpened) {
            return;
        }
        try {
            this.tempFile = PathUtil.createTempFile("scb_");
            try {
                // The file is opened for reading and writing, because streams are appended at its
                // end and later read back through file segments.
                this.tempFileAccess = (RandomAccessFile)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws IOException {
                        return new RandomAccessFile(TempFileResultSet.this.tempFile, "rw");
                    }
                });
            }
            catch (PrivilegedActionException ex) {
                // The cast holds because run() declares only IOException.
                throw (IOException)ex.getException();
            }
            this.fileOpened = true;
        }
        catch (IOException e) {
            // A failure to create or open the file becomes an SQLException annotated with code
            // 6038 and "TMPDIR".
            final SQLException exception = this.owner.implConnection.exceptions.toSQLException(e);
            throw this.owner.implConnection.exceptions.annotate(exception, 6038, "TMPDIR");
        }
    }

    @Override
    public void close() throws SQLException {
        super.close();
        try {
            // the values give up their LOB buffers (and temporary files), as ResultCursor's do
            for (int i = 0; this.cachedValues != null && i < this.cachedValues.length; i++) {
                if (this.cachedValues[i] instanceof LargeObjectStream) {
                    ((LargeObjectStream) this.cachedValues[i]).release();
                }
            }
            this.mainBuffer.release();
            this.offsetBuffer.release();
            if (this.tempFileAccess != null) {
                this.tempFileAccess.close();
            }
            // The temporary file is deleted after its handle is closed. Exceptions from any step
            // are swallowed, so close does not fail on cleanup.
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    if (TempFileResultSet.this.tempFile != null) {
                        TempFileResultSet.this.tempFile.delete();
                    }
                    return null;
                }
            });
        }
        catch (Exception ex) {}
    }

    @Override
    public void releaseStorage() throws SQLException {
        // Any exception is swallowed, and it skips the cleanup steps that follow the failing one.
        this.rowCursor.releaseStorage();
        try {
            this.mainBuffer.release();
            this.offsetBuffer.release();
            this.tempFileAccess.close();
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    TempFileResultSet.this.tempFile.delete();
                    return null;
                }
            });
        }
        catch (Exception ex) {}
    }

    @Override
    public int getResultSetType() {
        // Equal to java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE.
        return 1004;
    }

    @Override
    public int getHoldability() {
        // Equal to java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT.
        return 2;
    }

    @Override
    public boolean nextRow(final int row) throws SQLException {
        // row is 1-based. Row row+1 is fetched too, so the end of the data is known while the last
        // row is current; that look-ahead's result is ignored.
        boolean ensureLoaded = this.ensureLoaded(row);
        if (ensureLoaded) {
            this.ensureLoaded(row + 1);
        }
        if (ensureLoaded) {
            // A row beyond rowCount does not exist even if fetching succeeded, so false is
            // returned and cachedValues keeps the previous row.
            if (row > this.rowCount) {
                ensureLoaded = false;
            }
            else {
                ensureLoaded = this.loadRow(row - 1);
            }
        }
        return ensureLoaded;
    }

    private boolean ensureLoaded(final int row) throws SQLException {
        boolean fetchRows = true;
        if (row > this.rowCount) {
            // Fetches only the shortfall: with 4 rows stored, ensureLoaded(6) asks fetchRows for 2
            // more.
            fetchRows = this.fetchRows(row - this.rowCount, false, 0);
        }
        return fetchRows;
    }

    // when cursorOnRow is set, the cursor already stands on the first row to store
    private boolean fetchRows(final int count, boolean cursorOnRow, int startColumn) throws SQLException {
        boolean nextOne = true;
        // With the cursor already on a row but reporting no rows at all, nothing is stored and the
        // result set counts as finished.
        if (cursorOnRow && this.rowCursor.totalRows == 0) {
            this.exhausted = true;
        }
        for (int i = 0; nextOne && i < count; ++i) {
            if (this.exhausted) {
                nextOne = false;
            }
            else if (!cursorOnRow) {
                nextOne = this.rowCursor.next(0);
            }
            if (nextOne) {
                ++this.rowCount;
                this.storeRow(startColumn);
                cursorOnRow = false;
                startColumn = 0;
            }
            else {
                // Once the cursor runs out, later calls stop without reading it again, and
                // totalRows becomes the count of stored rows.
                this.exhausted = true;
                this.totalRows = this.rowCount;
            }
        }
        return nextOne;
    }

    private void storeRow(final int startColumn) throws SQLException {
        // record where this row starts in the main buffer
        try {
            // The row's start is mainBuffer's size before any of its columns are appended.
            this.longToBytes(this.mainBuffer.size());
            this.offsetBuffer.append(this.scratch, 0, 8);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
        for (int i = startColumn, columnCount = this.fieldDescriptors.getColumnCount(0); i < columnCount; ++i) {
            final FieldMetadata field = this.fieldDescriptors.getField(i + 1);
            final ColumnValue value = this.rowCursor.getValue(i + 1, field.typeCode);
            // The type code goes first so loadRow can pick a suitable handler before the value's
            // own bytes are read.
            this.writeShort((short)value.getType());
            value.writeTo((ValueSource)this);
        }
    }

    private boolean loadRow(final int rowIndex) throws SQLException {
        // For example, 0-based row 2 has its start offset at bytes 16 to 23 of offsetBuffer.
        final long offsetPosition = rowIndex * 8;
        try {
            this.offsetBuffer.read(offsetPosition, this.scratch, 0, 8);
            this.readPosition = this.bytesToLong();
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
        if (this.cachedValues == null) {
            this.cachedValues = new ColumnValue[this.fieldDescriptors.getColumnCount(0)];
        }
        for (int i = 0, columnCount = this.fieldDescriptors.getColumnCount(0); i < columnCount; ++i) {
            final short typeCode = this.readShort();
            ColumnValue value = this.cachedValues[i];
            // A cached handler is reused only while it accepts the stored type code; otherwise the
            // connection builds a new one for this column.
            if (value == null || !value.acceptsType(typeCode)) {
                final FieldMetadata field = this.fieldDescriptors.getField(i + 1);
                value = (this.cachedValues[i] = this.connection.implConnection.createValueHandler(typeCode, field));
                // These two type codes get handlers that need the column's character converter for
                // the connection's encoding; the other handlers are used as created.
                if (typeCode == 116) {
                    final CharsetConverter converter = field.getConverter(this.connection.getEncoding());
                    ((CharsetValue)value).setConverter(converter);
                }
                else if (typeCode == 117) {
                    final CharsetConverter converter = field.getConverter(this.connection.getEncoding());
                    ((CharsetStreamValue)value).setConverter(converter);
                }
            }
            // readFrom pulls the value's bytes through the read methods below, advancing
            // readPosition to the next column.
            value.readFrom((ValueSink)this);
        }
        return true;
    }

    @Override
    public ColumnValue getValueAt(final int column, final int type) throws SQLException {
        // column is 1-based, and the type argument is not used.
        final ColumnValue columnValue = this.cachedValues[column - 1];
        if (columnValue.holdsStream()) {
            // hand out a fresh stream over the same file segment
            final Object storedValue = columnValue.getStoredValue();
            if (storedValue instanceof FileSegmentInputStream) {
                final FileSegmentInputStream previousStream = (FileSegmentInputStream)storedValue;
                // A new stream over the same file offset and length replaces the stored one. Each
                // call therefore gets a stream that starts at the segment's beginning, even if an
                // earlier stream was read.
                columnValue.setStoredValue(columnValue.getType(), new FileSegmentInputStream(previousStream.file, previousStream.offset, previousStream.length));
            }
            else if (storedValue instanceof FileSegmentReader) {
                final FileSegmentReader previousSegment = (FileSegmentReader)storedValue;
                columnValue.setStoredValue(columnValue.getType(), new FileSegmentReader(previousSegment.file, previousSegment.offset, previousSegment.length));
            }
        }
        return columnValue;
    }

    @Override
    public boolean positionAt(int startColumn) throws SQLException {
        // A startColumn of -1 means no row is in progress: rows are read with next() from column
        // 0.
        final boolean bufferEmpty = this.mainBuffer.size() == 0L;
        final boolean noColumn = startColumn == -1;
        boolean cursorOnRow = false;
        if (noColumn) {
            startColumn = 0;
        }
        if (bufferEmpty) {
            // With nothing stored yet, fileOpened is cleared, so the next stream written opens a
            // temporary file afresh.
            this.fileOpened = false;
            if (!noColumn) {
                // Only when nothing is stored and a column is given does the cursor already stand
                // on a row; that row is stored from startColumn onward.
                cursorOnRow = true;
            }
        }
        this.fetchRows(Integer.MAX_VALUE, cursorOnRow, startColumn);
        // In that same case, the first stored row is decoded and made current, so the result set
        // stands on row 1 after draining.
        if (bufferEmpty && !noColumn && this.rowCount > 0) {
            this.loadRow(0);
            this.currentRow = 1;
        }
        return true;
    }

    @Override
    public void writeShort(final short value) throws SQLException {
        try {
            // Big-endian: 0x1234 is stored as bytes 0x12, 0x34. writeInt, writeChar and
            // longToBytes use the same order, and the read methods reverse it.
            this.scratch[0] = (byte)(value >>> 8 & 0xFF);
            this.scratch[1] = (byte)(value >>> 0 & 0xFF);
            this.mainBuffer.append(this.scratch, 0, 2);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeInt(final int value) throws SQLException {
        try {
            this.scratch[0] = (byte)(value >>> 24 & 0xFF);
            this.scratch[1] = (byte)(value >>> 16 & 0xFF);
            this.scratch[2] = (byte)(value >>> 8 & 0xFF);
            this.scratch[3] = (byte)(value >>> 0 & 0xFF);
            this.mainBuffer.append(this.scratch, 0, 4);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeLong(final long value) throws SQLException {
        try {
            this.longToBytes(value);
            this.mainBuffer.append(this.scratch, 0, 8);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeByte(final byte value) throws SQLException {
        try {
            this.scratch[0] = value;
            this.mainBuffer.append(this.scratch, 0, 1);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeBytes(final byte[] bytes, final int offset, final int length) throws SQLException {
        try {
            this.mainBuffer.append(bytes, offset, length);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeBoolean(final boolean value) throws SQLException {
        try {
            this.scratch[0] = (byte)(value ? 1 : 0);
            this.mainBuffer.append(this.scratch, 0, 1);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeChar(final char c) throws SQLException {
        try {
            this.scratch[0] = (byte)(c >>> 8 & 0xFF);
            this.scratch[1] = (byte)(c >>> 0 & 0xFF);
            this.mainBuffer.append(this.scratch, 0, 2);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeString(final String s) throws SQLException {
        try {
            // Layout: a 4-byte length, with -1 meaning null, then 2 bytes per char. For example,
            // "ab" becomes 00 00 00 02 00 61 00 62, and null becomes FF FF FF FF with no
            // characters.
            int length = -1;
            if (s == null) {
                length = -1;
            }
            else {
                length = s.length();
            }
            this.scratch[0] = (byte)(length >>> 24 & 0xFF);
            this.scratch[1] = (byte)(length >>> 16 & 0xFF);
            this.scratch[2] = (byte)(length >>> 8 & 0xFF);
            this.scratch[3] = (byte)(length >>> 0 & 0xFF);
            this.mainBuffer.append(this.scratch, 0, 4);
            for (int i = 0; i < length; ++i) {
                final char ch = s.charAt(i);
                this.scratch[0] = (byte)(ch >>> 8 & 0xFF);
                this.scratch[1] = (byte)(ch >>> 0 & 0xFF);
                this.mainBuffer.append(this.scratch, 0, 2);
            }
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeDouble(final double value) throws SQLException {
        // Doubles and floats are stored as their raw bit patterns, so NaN payloads and signed
        // zeros survive the round trip.
        this.writeLong(Double.doubleToLongBits(value));
    }

    @Override
    public void writeFloat(final float value) throws SQLException {
        this.writeInt(Float.floatToIntBits(value));
    }

    @Override
    public void writeChars(final char[] chars, final int offset, final int length) throws SQLException {
        try {
            for (int i = 0; i < length; ++i) {
                final char c = chars[offset + i];
                this.scratch[0] = (byte)(c >>> 8 & 0xFF);
                this.scratch[1] = (byte)(c >>> 0 & 0xFF);
                this.mainBuffer.append(this.scratch, 0, 2);
            }
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeStream(final InputStream inputStream, final boolean doubled) throws SQLException {
        this.openTempFile();
        try {
            // mainBuffer records the stream's start in the file (the current file length), then
            // the stream is appended at the end, and its byte length is recorded after it.
            // readBinaryStream reads these two longs back.
            this.writeLong(this.tempFileAccess.length());
            long length = 0L;
            this.tempFileAccess.seek(this.tempFileAccess.length());
            int chunkSize;
            if (doubled) {
                // With a doubled stream, the cap is twice chunkSize; when chunkSize is zero, only
                // the buffer size changes and the whole stream is copied.
                chunkSize = ((this.chunkSize != 0) ? (this.chunkSize * 2) : 2048);
            }
            else {
                chunkSize = ((this.chunkSize != 0) ? this.chunkSize : 1024);
            }
            final byte[] buffer = new byte[chunkSize];
            final int limit = chunkSize;
            int read;
            for (read = inputStream.read(buffer, 0, chunkSize); read != -1; read = inputStream.read(buffer, 0, chunkSize)) {
                this.tempFileAccess.write(buffer, 0, read);
                length += read;
                if (this.chunkSize != 0) {
                    // When capped, each read asks only for what is left of the limit, and a read
                    // that fills that request ends the copy. With chunkSize 1000: a read of 600
                    // leaves 400 to ask for, a read of 400 stops the loop, and 1000 bytes are
                    // stored.
                    if (read >= chunkSize) {
                        break;
                    }
                    chunkSize = limit - (int)length;
                }
            }
            this.writeLong(length);
        }
        catch (IOException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeBlob(final BlobBase blobBase) throws SQLException {
        this.openTempFile();
        try {
            // Only the start offset goes into mainBuffer here; rowCursor writes the LOB content to
            // the file, and readBlob reads it back from that same offset.
            this.writeLong(this.tempFileAccess.length());
            this.tempFileAccess.seek(this.tempFileAccess.length());
            this.rowCursor.writeBlob(this.tempFileAccess, blobBase);
        }
        catch (IOException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeCharStream(final Reader reader) throws SQLException {
        this.openTempFile();
        try {
            this.writeLong(this.tempFileAccess.length());
            long byteCount = 0L;
            this.tempFileAccess.seek(this.tempFileAccess.length());
            // Characters go to the file as 2-byte big-endian values through
            // RandomAccessFile.writeChar. The recorded length counts bytes, so 10 chars are
            // recorded as 20.
            int bufferSize = (this.chunkSize != 0) ? this.chunkSize : 1024;
            final char[] buffer = new char[bufferSize];
            int read;
            for (read = reader.read(buffer, 0, bufferSize); read != -1; read = reader.read(buffer, 0, bufferSize)) {
                for (int i = 0; i < read; ++i) {
                    this.tempFileAccess.writeChar(buffer[i]);
                }
                byteCount += read * 2;
                if (this.chunkSize != 0) {
                    if (read >= bufferSize) {
                        break;
                    }
                    // The cap here counts characters: after 300 chars with chunkSize 1000, the
                    // next read asks for 700.
                    bufferSize = this.chunkSize - (int)(byteCount / 2L);
                }
            }
            this.writeLong(byteCount);
        }
        catch (IOException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void writeClob(final ClobBase clobBase) throws SQLException {
        this.openTempFile();
        try {
            // Like writeBlob, only the start offset is buffered, and rowCursor handles the content
            // in the file.
            this.writeLong(this.tempFileAccess.length());
            this.tempFileAccess.seek(this.tempFileAccess.length());
            this.rowCursor.writeClob(this.tempFileAccess, clobBase);
        }
        catch (IOException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public boolean readBoolean() throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition++, this.scratch, 0, 1);
            // Only a stored byte of 1 reads as true, matching writeBoolean's 1 and 0.
            return this.scratch[0] == 1;
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public byte readByte() throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition++, this.scratch, 0, 1);
            return this.scratch[0];
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public char readChar() throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition, this.scratch, 0, 2);
            this.readPosition += 2L;
            return (char)(((this.scratch[0] & 0xFF) << 8) + ((this.scratch[1] & 0xFF) << 0));
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void readBytes(final byte[] bytes, final int offset, final int length) throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition, bytes, offset, length);
            this.readPosition += length;
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public int readInt() throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition, this.scratch, 0, 4);
            this.readPosition += 4L;
            return ((this.scratch[0] & 0xFF) << 24) + ((this.scratch[1] & 0xFF) << 16) + ((this.scratch[2] & 0xFF) << 8) + ((this.scratch[3] & 0xFF) << 0);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public long readLong() throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition, this.scratch, 0, 8);
            this.readPosition += 8L;
            return this.bytesToLong();
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public short readShort() throws SQLException {
        try {
            this.mainBuffer.read(this.readPosition, this.scratch, 0, 2);
            this.readPosition += 2L;
            return (short)(((this.scratch[0] & 0xFF) << 8) + ((this.scratch[1] & 0xFF) << 0));
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public String readString() throws SQLException {
        try {
            // Reverses writeString: a length of -1 gives null; otherwise the characters are
            // rebuilt two bytes each in the reused charBuffer.
            this.mainBuffer.read(this.readPosition, this.scratch, 0, 4);
            this.readPosition += 4L;
            final int length = ((this.scratch[0] & 0xFF) << 24) + ((this.scratch[1] & 0xFF) << 16) + ((this.scratch[2] & 0xFF) << 8) + ((this.scratch[3] & 0xFF) << 0);
            if (length == -1) {
                return null;
            }
            this.charBuffer.setLength(0);
            for (int i = 0; i < length; ++i) {
                this.mainBuffer.read(this.readPosition, this.scratch, 0, 2);
                this.readPosition += 2L;
                final char c = (char)(((this.scratch[0] & 0xFF) << 8) + ((this.scratch[1] & 0xFF) << 0));
                this.charBuffer.append(c);
            }
            return this.charBuffer.toString();
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public void readChars(final char[] chars, final int offset, final int length) throws SQLException {
        try {
            this.charBuffer.setLength(0);
            for (int i = 0; i < length; ++i) {
                this.mainBuffer.read(this.readPosition, this.scratch, 0, 2);
                this.readPosition += 2L;
                final char c = (char)(((this.scratch[0] & 0xFF) << 8) + ((this.scratch[1] & 0xFF) << 0));
                chars[i + offset] = c;
            }
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public InputStream readBinaryStream() throws SQLException {
        try {
            // Reads the start and length recorded by writeStream and returns a stream limited to
            // that segment of the temporary file.
            final long start = this.mainBuffer.readLong(this.readPosition);
            this.readPosition += 8L;
            final long length = this.mainBuffer.readLong(this.readPosition);
            this.readPosition += 8L;
            return new FileSegmentInputStream(this.tempFileAccess, start, length);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public Reader readCharStream() throws SQLException {
        try {
            // Reads the pair recorded by writeCharStream; the length is in bytes, two per
            // character.
            final long start = this.mainBuffer.readLong(this.readPosition);
            this.readPosition += 8L;
            final long length = this.mainBuffer.readLong(this.readPosition);
            this.readPosition += 8L;
            return new FileSegmentReader(this.tempFileAccess, start, length);
        }
        catch (PgDriverException ex) {
            throw this.wrapException(ex);
        }
    }

    @Override
    public ClobBase readClob() throws SQLException {
        try {
            // Reads only the 8-byte start offset, matching writeClob, then seeks there so
            // rowCursor reads the LOB from that offset.
            final long start = this.mainBuffer.readLong(this.readPosition);
            this.readPosition += 8L;
            this.tempFileAccess.seek(start);
            return this.rowCursor.readClob(this.tempFileAccess);
        }
        catch (IOException ex) {
            throw this.wrapException(ex);
        }
        catch (PgDriverException ex2) {
            throw this.wrapException(ex2);
        }
    }

    @Override
    public BlobBase readBlob() throws SQLException {
        try {
            // Matches writeBlob: one 8-byte offset in mainBuffer, with the content read from the
            // file by rowCursor.
            final long start = this.mainBuffer.readLong(this.readPosition);
            this.readPosition += 8L;
            this.tempFileAccess.seek(start);
            return this.rowCursor.readBlob(this.tempFileAccess);
        }
        catch (IOException ex) {
            throw this.wrapException(ex);
        }
        catch (PgDriverException ex2) {
            throw this.wrapException(ex2);
        }
    }

    @Override
    public double readDouble() throws SQLException {
        return Double.longBitsToDouble(this.readLong());
    }

    @Override
    public float readFloat() throws SQLException {
        return Float.intBitsToFloat(this.readInt());
    }

    private SQLException wrapException(final Exception ex) {
        // Buffer and file failures become SQLExceptions annotated with flags 0, code 6039 and
        // "TMPDIR".
        final SQLException sqlException = this.connection.getExceptions().toSQLException(ex);
        return this.connection.getExceptions().annotateWithFlags(sqlException, 0, 6039, "TMPDIR");
    }

    private long bytesToLong() {
        // Masking with 0xFFL stops negative bytes from sign-extending: bytes 00 00 00 00 00 00 01
        // FF give 511, not a negative number.
        return ((this.scratch[0] & 0xFFL) << 56) + ((this.scratch[1] & 0xFFL) << 48) + ((this.scratch[2] & 0xFFL) << 40) + ((this.scratch[3] & 0xFFL) << 32) + ((this.scratch[4] & 0xFFL) << 24) + ((this.scratch[5] & 0xFFL) << 16) + ((this.scratch[6] & 0xFFL) << 8) + ((this.scratch[7] & 0xFFL) << 0);
    }

    private void longToBytes(final long value) {
        // For example, 258 fills scratch with six zero bytes, then 01 and 02.
        this.scratch[0] = (byte)(value >>> 56 & 0xFFL);
        this.scratch[1] = (byte)(value >>> 48 & 0xFFL);
        this.scratch[2] = (byte)(value >>> 40 & 0xFFL);
        this.scratch[3] = (byte)(value >>> 32 & 0xFFL);
        this.scratch[4] = (byte)(value >>> 24 & 0xFFL);
        this.scratch[5] = (byte)(value >>> 16 & 0xFFL);
        this.scratch[6] = (byte)(value >>> 8 & 0xFFL);
        this.scratch[7] = (byte)(value >>> 0 & 0xFFL);
    }

    static {
        // Set to 1024 when the class loads.
        TempFileResultSet.defaultChunkSize = 1024;
    }
}
