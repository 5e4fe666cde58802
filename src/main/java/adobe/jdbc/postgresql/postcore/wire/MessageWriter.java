package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.base.DateTimeValue;
import adobe.jdbc.postgresql.util.ChunkedByteBuffer;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Builds the frontend messages of one connection in a byte buffer and sends them through the
 * WriteStrategy of the current WriteMode. A batch starts with begin; each message is a type byte
 * and an Int32 length that counts itself, filled in when the message ends. Type '\0' writes no
 * type byte (startup, SSLRequest, CancelRequest) and type '\1' writes no header at all (a batch of
 * messages built elsewhere). When the buffer is full its bytes go to the strategy, which keeps
 * them in chunkedBuffer (DEFAULT) or sends them at once (PARALLEL). Strings are written in the
 * connection's charset; bind values are an Int32 length and the value, binary for int2, int4,
 * int8, float4, float8 and bytea and text otherwise, as PostgresConnectionImpl.getFormatCode
 * chooses.
 */
public class MessageWriter {
    ProtocolConnection protocolConnection;
    OutputStream outputStream;

    byte[] buffer;
    int position;
    int limit;

    /**
     * Offset of the open message's length field: in buffer when not negative, or at -lengthOffset
     * in the chunked data once DirectWriteStrategy has moved it there.
     */
    int lengthOffset;
    private boolean lengthPending;
    private long messageStart;
    private char firstType;

    ChunkedByteBuffer chunkedBuffer;
    long chunkedLength;

    private WriteStrategy strategy;

    public MessageWriter(ProtocolConnection connection) {
        this.protocolConnection = connection;
        try {
            this.outputStream = connection.socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            // A closed socket fails on the first write, where the strategies report it.
        }
        this.buffer = new byte[connection.bufferSizeKb * 1024];
        this.limit = buffer.length;
        this.strategy = WriteMode.DEFAULT.getStrategy(this);
    }

    /**
     * Drops anything not yet sent and starts a batch whose first message has the given type. The
     * extended flag of the callers does not change the framing.
     */
    public void begin(char type, WriteMode mode, boolean extended) throws SQLException {
        this.strategy = mode.getStrategy(this);
        clear();
        this.firstType = type;
        startMessage(type);
    }

    public void clear() {
        position = 0;
        chunkedLength = 0;
        lengthOffset = 0;
        lengthPending = false;
        messageStart = 0;
    }

    /** Sends the batch through the strategy; the writer is empty afterwards. */
    public void flush() throws SQLException {
        strategy.flushMessage(this);
        clear();
    }

    /** Fills in the length of the open message; the strategies call it before sending. */
    void prepareFlush() throws SQLException {
        endMessage();
    }

    /** Makes room in the buffer by handing its bytes to the strategy. */
    void ensureCapacity() throws SQLException {
        strategy.bufferMessage(this);
    }

    private void ensure(int size) throws SQLException {
        if (position + size > limit) {
            ensureCapacity();
        }
    }

    private void startMessage(char type) throws SQLException {
        if (type == '\1') {
            messageStart = chunkedLength + position;
            lengthPending = false;
            return;
        }
        ensure(5);
        messageStart = chunkedLength + position;
        if (type != '\0') {
            buffer[position++] = (byte) type;
        }
        lengthOffset = position;
        position += 4;
        lengthPending = true;
    }

    /** Ends the open message, filling in its length. */
    public void endMessage() throws SQLException {
        if (!lengthPending) {
            return;
        }
        lengthPending = false;
        long at = lengthOffset >= 0 ? chunkedLength + lengthOffset : -(long) lengthOffset;
        int length = (int) (chunkedLength + position - at);
        if (at >= chunkedLength) {
            putInt(buffer, (int) (at - chunkedLength), length);
        } else {
            byte[] field = new byte[4];
            putInt(field, 0, length);
            try {
                chunkedBuffer.write(at, field, 0, 4);
            } catch (Exception e) {
                throw protocolConnection.exceptions.createExceptionWithArgs(6001, new String[] { e.getMessage() });
            }
        }
    }

    /** Ends the open message and starts the next one in the same batch. */
    public void beginMessage(char type) throws SQLException {
        endMessage();
        startMessage(type);
    }

    public void nextMessage(char type) throws SQLException {
        beginMessage(type);
    }

    public void finishWith(char type) throws SQLException {
        beginMessage(type);
        endMessage();
    }

    /** Drops the open message, keeping the messages before it. */
    public void discard() {
        if (messageStart >= chunkedLength) {
            position = (int) (messageStart - chunkedLength);
        } else {
            chunkedLength = messageStart;
            position = 0;
        }
        lengthPending = false;
    }

    /** Drops the whole batch and starts it again with its first message type. */
    public void restart() throws SQLException {
        clear();
        startMessage(firstType);
    }

    /** The bytes written so far. */
    public byte[] toByteArray() throws SQLException {
        byte[] bytes = new byte[(int) (chunkedLength + position)];
        int at = 0;
        try {
            while (at < chunkedLength) {
                byte[] segment = chunkedBuffer.getSegment(at);
                int n = (int) Math.min(segment.length, chunkedLength - at);
                System.arraycopy(segment, 0, bytes, at, n);
                at += n;
            }
        } catch (PgDriverException e) {
            throw protocolConnection.exceptions.fromDriverException(e);
        }
        System.arraycopy(buffer, 0, bytes, at, position);
        return bytes;
    }

    // raw values

    public void writeByte(byte value) throws SQLException {
        ensure(1);
        buffer[position++] = value;
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws SQLException {
        while (length > 0) {
            if (position == limit) {
                ensureCapacity();
            }
            int n = Math.min(length, limit - position);
            System.arraycopy(bytes, offset, buffer, position, n);
            position += n;
            offset += n;
            length -= n;
        }
    }

    public void write(byte[] bytes, int offset, int length) throws SQLException {
        writeBytes(bytes, offset, length);
    }

    public void writeInt(int value) throws SQLException {
        ensure(4);
        putInt(buffer, position, value);
        position += 4;
    }

    public void writeInt32(int value) throws SQLException {
        writeInt(value);
    }

    public void writeInt16(int value) throws SQLException {
        ensure(2);
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    private void writeLong(long value) throws SQLException {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public void writeZeroShort() throws SQLException {
        writeInt16(0);
    }

    /** An empty list: its Int16 count 0. */
    public void writeEmptyList() throws SQLException {
        writeInt16(0);
    }

    public void writeTerminator() throws SQLException {
        writeByte((byte) 0);
    }

    public void writeEmptyCString() throws SQLException {
        writeByte((byte) 0);
    }

    /** One byte per char, without a terminator. */
    public void writeAscii(String s) throws SQLException {
        for (int i = 0; i < s.length(); i++) {
            writeByte((byte) s.charAt(i));
        }
    }

    // strings in the connection's charset

    private byte[] encode(String s) throws SQLException {
        try {
            return protocolConnection.getServerInfo().encode(s);
        } catch (PgDriverException e) {
            throw protocolConnection.exceptions.fromDriverException(e);
        }
    }

    /** The string in the connection's charset, without a terminator. */
    void writeEncoded(String s) throws SQLException {
        byte[] bytes = encode(s);
        writeBytes(bytes, 0, bytes.length);
    }

    /** A protocol string: the connection's charset and a 0 terminator. */
    public void writeString(String s) throws SQLException {
        writeEncoded(s);
        writeByte((byte) 0);
    }

    public void writeCString(String s) throws SQLException {
        writeString(s);
    }

    public void writeChars(char[] chars) throws SQLException {
        writeString(new String(chars));
    }

    // UTF-8 text for ProtocolWriter, whose COPY declares ENCODING 'UTF8'

    public void writeRaw(char[] chars, int offset, int length) throws SQLException {
        writeRawString(new String(chars, offset, length));
    }

    public void writeRawString(String s) throws SQLException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeBytes(bytes, 0, bytes.length);
    }

    /** The reader's text as UTF-8 between 0x7F quotes, 0x7F doubled; nothing when it is empty. */
    public void writeReader(Reader reader) throws SQLException, IOException {
        writeQuoted(reader, true);
    }

    /**
     * Writes the reader's text between 0x7F quotes, each 0x7F doubled, as UTF-8 or in the
     * connection's charset. A high surrogate at the end of a read waits for its low half.
     */
    void writeQuoted(Reader reader, boolean utf8) throws SQLException, IOException {
        char[] chars = new char[8192];
        int kept = 0;
        boolean started = false;
        while (true) {
            int n = reader.read(chars, kept, chars.length - kept);
            int end = kept + Math.max(n, 0);
            if (end == 0) {
                break;
            }
            kept = 0;
            if (n > 0 && Character.isHighSurrogate(chars[end - 1])) {
                kept = 1;
                end--;
            }
            if (end > 0) {
                if (!started) {
                    writeByte((byte) 0x7F);
                    started = true;
                }
                String text = new String(chars, 0, end).replace("\u007f", "\u007f\u007f");
                if (utf8) {
                    writeRawString(text);
                } else {
                    writeEncoded(text);
                }
            }
            if (kept == 1) {
                chars[0] = chars[end];
            }
            if (n <= 0) {
                break;
            }
        }
        if (started) {
            writeByte((byte) 0x7F);
        }
    }

    // bind values: Int32 length, then the value

    public void writeNull() throws SQLException {
        writeInt(-1);
    }

    public void writeText(String s) throws SQLException {
        byte[] bytes = encode(s);
        writeInt(bytes.length);
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes) throws SQLException {
        writeInt(bytes.length);
        writeBytes(bytes, 0, bytes.length);
    }

    /** Exactly length bytes of the stream; a stream that ends early fails with 6031. */
    public void writeStream(InputStream stream, long length) throws SQLException {
        writeInt((int) length);
        byte[] chunk = new byte[8192];
        try {
            while (length > 0) {
                int n = stream.read(chunk, 0, (int) Math.min(chunk.length, length));
                if (n < 0) {
                    throw protocolConnection.exceptions.createException(6031);
                }
                writeBytes(chunk, 0, n);
                length -= n;
            }
        } catch (IOException e) {
            throw protocolConnection.exceptions.wrapException(e);
        }
    }

    public void writeInt2(short value) throws SQLException {
        writeInt(2);
        writeInt16(value);
    }

    public void writeInt4(int value) throws SQLException {
        writeInt(4);
        writeInt(value);
    }

    public void writeInt8(long value) throws SQLException {
        writeInt(8);
        writeLong(value);
    }

    public void writeFloat4(float value) throws SQLException {
        writeInt(4);
        writeInt(Float.floatToIntBits(value));
    }

    public void writeFloat8(double value) throws SQLException {
        writeInt(8);
        writeLong(Double.doubleToLongBits(value));
    }

    public void writeBoolean(boolean value) throws SQLException {
        writeText(value ? "t" : "f");
    }

    public void writeNumeric(long value) throws SQLException {
        writeText(Long.toString(value));
    }

    /** Each byte as eight '0'/'1' digits, the high bit first. */
    public void writeBits(byte[] bits) throws SQLException {
        StringBuilder sb = new StringBuilder(bits.length * 8);
        for (byte b : bits) {
            for (int i = 7; i >= 0; i--) {
                sb.append((b >> i & 1) == 0 ? '0' : '1');
            }
        }
        writeText(sb.toString());
    }

    public void writeBitFromBoolean(boolean value) throws SQLException {
        writeText(value ? "1" : "0");
    }

    public void writeDate(java.sql.Date date) throws SQLException {
        writeText(formatMillis(date.getTime(), true, false, 0));
    }

    public void writeTime(java.sql.Time time) throws SQLException {
        writeText(formatMillis(time.getTime(), false, true, (int) Math.floorMod(time.getTime(), 1000L) * 1000000));
    }

    public void writeTimestampFromDate(java.sql.Date date) throws SQLException {
        writeText(formatMillis(date.getTime(), true, true, 0));
    }

    public void writeTimestampFromTime(java.sql.Time time) throws SQLException {
        writeText(formatMillis(time.getTime(), true, true, (int) Math.floorMod(time.getTime(), 1000L) * 1000000));
    }

    public void writeTimestamp(DateTimeValue value) throws SQLException {
        writeText(format(value.getYear(), value.getMonth(), value.getDay(), value.getHour(), value.getMinute(),
            value.getSecond(), value.getNanos(), true, true));
    }

    public void writeDateFromTimestamp(DateTimeValue value) throws SQLException {
        writeText(format(value.getYear(), value.getMonth(), value.getDay(), 0, 0, 0, 0, true, false));
    }

    public void writeTimeFromTimestamp(DateTimeValue value) throws SQLException {
        writeText(format(0, 0, 0, value.getHour(), value.getMinute(), value.getSecond(), value.getNanos(), false, true));
    }

    /** The local date and time of a millisecond instant, as the server reads them in the session time zone. */
    private static String formatMillis(long millis, boolean date, boolean time, int nanos) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - c.get(Calendar.YEAR) : c.get(Calendar.YEAR);
        return format(year, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE), c.get(Calendar.SECOND), nanos, date, time);
    }

    /** yyyy-mm-dd hh:mi:ss.fraction (month from 0), with " BC" for years before 1. */
    private static String format(int year, int month0, int day, int hour, int minute, int second, int nanos,
                                 boolean date, boolean time) {
        StringBuilder sb = new StringBuilder(32);
        if (date) {
            pad(sb, year > 0 ? year : 1 - year, 4).append('-');
            pad(sb, month0 + 1, 2).append('-');
            pad(sb, day, 2);
        }
        if (time) {
            if (date) {
                sb.append(' ');
            }
            pad(sb, hour, 2).append(':');
            pad(sb, minute, 2).append(':');
            pad(sb, second, 2);
            if (nanos > 0) {
                int end = sb.length() + 10;
                pad(sb.append('.'), nanos, 9);
                while (sb.charAt(end - 1) == '0') {
                    end--;
                }
                sb.setLength(end);
            }
        }
        if (date && year <= 0) {
            sb.append(" BC");
        }
        return sb.toString();
    }

    private static StringBuilder pad(StringBuilder sb, int value, int digits) {
        String s = Integer.toString(value);
        for (int i = s.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(s);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >> 24);
        target[offset + 1] = (byte) (value >> 16);
        target[offset + 2] = (byte) (value >> 8);
        target[offset + 3] = (byte) value;
    }
}
