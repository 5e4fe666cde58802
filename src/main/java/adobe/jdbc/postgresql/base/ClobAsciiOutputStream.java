package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes into a clob from a 1-based position, one character per byte (ISO-8859-1),
 * replacing the characters there.
 */
class ClobAsciiOutputStream extends OutputStream
{
    private final ClobCharacterWriter writer;

    ClobAsciiOutputStream(ClobImpl owner, ClobBase clob, long pos, Object lock, BaseExceptions exceptions)
    {
        this.writer = new ClobCharacterWriter(owner, clob, pos, lock, exceptions);
    }

    @Override
    public void write(int b) throws IOException
    {
        writer.write(new char[] { (char) (b & 0xFF) }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (b[off + i] & 0xFF);
        }
        writer.write(chars, 0, len);
    }

    @Override
    public void close()
    {
        writer.close();
    }
}
