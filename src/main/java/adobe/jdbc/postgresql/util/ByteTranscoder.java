package adobe.jdbc.postgresql.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes of one charset into a char array piece by piece, reporting after each call how
 * many bytes it consumed.
 */
public class ByteTranscoder
{
    private final CharsetDecoder decoder;
    private int consumed;

    public ByteTranscoder(Charset charset)
    {
        this.decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Decodes up to srcLength bytes into at most destLength chars; returns the chars made. A
     * partial character at the end of the bytes counts as malformed, so every call moves on.
     */
    public int transcode(byte[] src, int srcOffset, int srcLength, char[] dest, int destOffset, int destLength,
                         boolean endOfInput) throws PgDriverException
    {
        ByteBuffer in = ByteBuffer.wrap(src, srcOffset, srcLength);
        CharBuffer out = CharBuffer.wrap(dest, destOffset, destLength);
        CoderResult result = decoder.decode(in, out, endOfInput);
        if (result.isUnderflow() && in.hasRemaining() && out.hasRemaining()) {
            decoder.decode(in, out, true);
            decoder.reset();
        } else if (endOfInput && !in.hasRemaining()) {
            decoder.reset();
        }
        consumed = in.position() - srcOffset;
        return out.position() - destOffset;
    }

    /** The bytes the last transcode consumed. */
    public int getConsumed()
    {
        return consumed;
    }
}
