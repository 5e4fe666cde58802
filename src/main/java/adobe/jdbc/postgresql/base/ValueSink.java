package adobe.jdbc.postgresql.base;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Where a spooled value reads itself back (ColumnValue.readFrom), in the order ValueSource took
 * it; TempFileResultSet implements it.
 */
public interface ValueSink
{
    boolean readBoolean() throws SQLException;

    byte readByte() throws SQLException;

    char readChar() throws SQLException;

    void readBytes(byte[] bytes, int offset, int length) throws SQLException;

    int readInt() throws SQLException;

    long readLong() throws SQLException;

    short readShort() throws SQLException;

    String readString() throws SQLException;

    void readChars(char[] chars, int offset, int length) throws SQLException;

    InputStream readBinaryStream() throws SQLException;

    Reader readCharStream() throws SQLException;

    ClobBase readClob() throws SQLException;

    BlobBase readBlob() throws SQLException;

    double readDouble() throws SQLException;

    float readFloat() throws SQLException;
}
