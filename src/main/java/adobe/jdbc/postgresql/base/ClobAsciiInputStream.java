package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * A clob's characters as bytes, one byte per character (ISO-8859-1; a character above 0xFF reads
 * as '?'), from the first character to the clob's end.
 */
class ClobAsciiInputStream extends InputStream
{
    private final ClobCharacterReader reader;
    private final char[] one = new char[1];
    private char[] chars = new char[0];
    boolean checkLength;

    ClobAsciiInputStream(ClobImpl owner, ClobBase clob, BaseExceptions exceptions)
    {
        this.reader = new ClobCharacterReader(owner, clob, exceptions);
    }

    @Override
    public int read() throws IOException
    {
        reader.checkLength = checkLength;
        return reader.read(one, 0, 1) == -1 ? -1 : toByte(one[0]) & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        reader.checkLength = checkLength;
        if (chars.length < len) {
            chars = new char[len];
        }
        int n = reader.read(chars, 0, len);
        for (int i = 0; i < n; i++) {
            b[off + i] = toByte(chars[i]);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        return reader.skip(n);
    }

    @Override
    public void close()
    {
        reader.close();
    }

    private static byte toByte(char c)
    {
        return (byte) (c <= 0xFF ? c : '?');
    }
}
