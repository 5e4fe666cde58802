package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.postcore.DataWriter;
import adobe.jdbc.postgresql.util.HexEncoder;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The COPY data view of a connection's MessageWriter: CSV fields in the connection's charset,
 * quoted with 0x7F, written into the open CopyData message. ProtocolWriter writes the same
 * message in UTF-8 instead.
 */
public class FragmentWriter implements DataWriter, adobe.jdbc.postgresql.postcore.MessageWriter {
    public final MessageWriter message;

    public FragmentWriter(MessageWriter message) {
        this.message = message;
    }

    @Override
    public void writeByte(byte value) throws SQLException {
        message.writeByte(value);
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int length) throws SQLException {
        message.writeBytes(bytes, offset, length);
    }

    @Override
    public void writeType(byte value) throws SQLException {
        message.writeByte(value);
    }

    /** A backslash, 'x' and two hex digits per byte; nothing for an empty array. */
    @Override
    public void writeArray(byte[] value) throws SQLException {
        if (value.length == 0) {
            return;
        }
        byte[] hex = new byte[value.length * 2];
        HexEncoder.encode(value, hex);
        message.writeByte((byte) '\\');
        message.writeByte((byte) 'x');
        message.writeBytes(hex, 0, hex.length);
    }

    /** One byte per char, for numbers, dates and other ASCII text. */
    @Override
    public void writeString(String s) throws SQLException {
        message.writeAscii(s);
    }

    /**
     * Text in the connection's charset. Over 100 chars, or holding 0x7F, 0x1F, 0x01, \n or \r,
     * it goes between 0x7F quotes with each 0x7F doubled.
     */
    @Override
    public void writeCString(String s) throws SQLException {
        boolean quote = s.length() > 100;
        for (int i = 0; i < s.length() && !quote; i++) {
            char c = s.charAt(i);
            quote = c == 0x7F || c == 0x1F || c == 0x01 || c == '\n' || c == '\r';
        }
        message.writeEncoded(quote ? '\u007f' + s.replace("\u007f", "\u007f\u007f") + '\u007f' : s);
    }

    @Override
    public void writeReader(Reader reader) throws SQLException, IOException {
        message.writeQuoted(reader, false);
    }
}
