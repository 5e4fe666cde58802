package adobe.jdbc.postgresql.util;

import adobe.jdbc.postgresql.base.PgEncodingMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Converts between the bytes of one charset, the connection's, and Java text. Made by create from
 * a PostgreSQL encoding name, a Java charset name or a Windows code page number ("1252").
 */
public class CharsetConverter
{
    private final Charset charset;
    private final int maxBytesPerChar;

    protected CharsetConverter(Charset charset)
    {
        this.charset = charset;
        this.maxBytesPerChar = StandardCharsets.UTF_8.equals(charset)
            ? 4 : (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
    }

    /**
     * The converter for name, kept in cache (may be null) under that name. A name no charset
     * answers to fails with 1009.
     */
    public static CharsetConverter create(String name, Map<String, Object> cache) throws PgDriverException
    {
        Object cached = cache == null ? null : cache.get(name);
        if (cached instanceof CharsetConverter) {
            return (CharsetConverter) cached;
        }
        CharsetConverter converter = new CharsetConverter(forName(name));
        if (cache != null) {
            cache.put(name, converter);
        }
        return converter;
    }

    private static Charset forName(String name) throws PgDriverException
    {
        String mapped = PgEncodingMap.getJavaEncoding(name);
        String[] candidates = name.matches("\\d+")
            ? new String[] { "windows-" + name, "Cp" + name, "IBM" + name }
            : new String[] { mapped != null ? mapped : name };
        for (String candidate : candidates) {
            try {
                return Charset.forName(candidate);
            } catch (IllegalArgumentException e) {
                // try the next form
            }
        }
        throw new PgDriverException(1009, name);
    }

    /** A converter of its own for the same charset. */
    public CharsetConverter copy()
    {
        return new CharsetConverter(charset);
    }

    /** The Java name of the charset. */
    public String getEncoding()
    {
        return charset.name();
    }

    /** The most bytes one character takes (4 for UTF-8). */
    public int getServerVersionNumber()
    {
        return maxBytesPerChar;
    }

    public String decode(byte[] bytes, int offset, int length) throws PgDriverException
    {
        return new String(bytes, offset, length, charset);
    }

    public byte[] encode(String s) throws PgDriverException
    {
        return s.getBytes(charset);
    }

    /** Encodes up to length chars of reader (all when length is negative) into out. */
    public void writeEncoded(Reader reader, long length, OutputStream out) throws PgDriverException
    {
        try {
            out.write(encode(readChars(reader, length)));
        } catch (IOException e) {
            throw new PgDriverException(e, 6001, e.getMessage());
        }
    }

    /** Up to length chars of reader (all when length is negative). */
    public static String readChars(Reader reader, long length) throws IOException
    {
        char[] chars = new char[8192];
        StringBuilder text = new StringBuilder();
        long left = length < 0 ? Long.MAX_VALUE : length;
        for (int n; left > 0 && (n = reader.read(chars, 0, (int) Math.min(chars.length, left))) > 0; left -= n) {
            text.append(chars, 0, n);
        }
        return text.toString();
    }

    public Reader toReader(InputStream in) throws PgDriverException
    {
        return new InputStreamReader(in, charset);
    }

    public Reader createReader(InputStream in) throws PgDriverException
    {
        return toReader(in);
    }

    /** The stream's text as ASCII bytes, '?' for other characters. */
    public InputStream createAsciiStream(InputStream in) throws PgDriverException
    {
        return new ReaderInputStream(toReader(in), StandardCharsets.US_ASCII);
    }

    public boolean isValid()
    {
        return true;
    }

    /** The bytes per character transliterate reads: 2 for UTF-16, else 1. */
    public int getCharWidth()
    {
        return charset.name().startsWith("UTF-16") ? 2 : 1;
    }

    /** Decodes length bytes of src into dest at destOffset; returns the number of chars. */
    public int transliterate(byte[] src, int srcOffset, int length, char[] dest, int destOffset)
        throws PgDriverException
    {
        String s = decode(src, srcOffset, length);
        s.getChars(0, s.length(), dest, destOffset);
        return s.length();
    }
}
