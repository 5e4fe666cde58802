package adobe.jdbc.postgresql.base;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Where a value writes itself when rows are spooled (ColumnValue.writeTo); TempFileResultSet
 * implements it.
 */
public interface ValueSource
{
    void writeShort(short value) throws SQLException;

    void writeInt(int value) throws SQLException;

    void writeLong(long value) throws SQLException;

    void writeByte(byte value) throws SQLException;

    void writeBytes(byte[] bytes, int offset, int length) throws SQLException;

    void writeBoolean(boolean value) throws SQLException;

    void writeChar(char c) throws SQLException;

    void writeString(String s) throws SQLException;

    void writeDouble(double value) throws SQLException;

    void writeFloat(float value) throws SQLException;

    void writeChars(char[] chars, int offset, int length) throws SQLException;

    void writeStream(InputStream in, boolean doubled) throws SQLException;

    void writeBlob(BlobBase blob) throws SQLException;

    void writeCharStream(Reader reader) throws SQLException;

    void writeClob(ClobBase clob) throws SQLException;
}
