package adobe.jdbc.postgresql.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * The bytes of a Reader's text in a charset: UTF-16BE (two bytes per char, as ByteStreamReader
 * reads them back) unless another charset is given. Unmappable chars become the charset's
 * replacement.
 */
public class ReaderInputStream extends InputStream
{
    private final Reader reader;
    private final CharsetEncoder encoder;
    private final CharBuffer chars = CharBuffer.allocate(4096);
    private final ByteBuffer bytes = ByteBuffer.allocate(4096 * 4 + 16);
    private boolean eof;
    private boolean done;

    public ReaderInputStream(Reader reader)
    {
        this(reader, StandardCharsets.UTF_16BE);
    }

    public ReaderInputStream(Reader reader, Charset charset)
    {
        this.reader = reader;
        this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        chars.flip();
        bytes.flip();
    }

    private boolean fill() throws IOException
    {
        if (done) {
            return false;
        }
        bytes.clear();
        if (!eof) {
            chars.compact();
            eof = reader.read(chars) < 0;
            chars.flip();
        }
        CoderResult result = encoder.encode(chars, bytes, eof);
        if (eof && result.isUnderflow()) {
            encoder.flush(bytes);
            done = true;
        }
        bytes.flip();
        return true;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) {
            return 0;
        }
        while (!bytes.hasRemaining()) {
            if (!fill()) {
                return -1;
            }
        }
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
