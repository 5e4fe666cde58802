package adobe.jdbc.postgresql.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes readers for XML documents given as bytes: the charset comes from a byte order mark, from
 * the encoding of the XML declaration, or is UTF-8.
 */
public class CharsetReaderFactory
{
    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    private Charset defaultCharset;

    public CharsetReaderFactory()
    {
    }

    /** Readies the factory; createReader needs it. */
    public void initialize() throws PgDriverException
    {
        defaultCharset = StandardCharsets.UTF_8;
    }

    public Reader createReader(InputStream in) throws PgDriverException
    {
        if (defaultCharset == null) {
            throw new PgDriverException(6195);
        }
        try {
            BufferedInputStream stream = new BufferedInputStream(in);
            stream.mark(512);
            byte[] head = new byte[512];
            int n = 0;
            for (int r; n < head.length && (r = stream.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
            stream.reset();
            Charset charset = defaultCharset;
            int skip = 0;
            if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
                skip = 3;
            } else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
                charset = StandardCharsets.UTF_16BE;
                skip = 2;
            } else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
                charset = StandardCharsets.UTF_16LE;
                skip = 2;
            } else if (n >= 2 && head[0] == 0 && head[1] == '<') {
                charset = StandardCharsets.UTF_16BE;
            } else if (n >= 2 && head[0] == '<' && head[1] == 0) {
                charset = StandardCharsets.UTF_16LE;
            } else {
                Matcher m = ENCODING.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
                if (m.find() && Charset.isSupported(m.group(1))) {
                    charset = Charset.forName(m.group(1));
                }
            }
            stream.skip(skip);
            return new InputStreamReader(stream, charset);
        } catch (IOException e) {
            throw new PgDriverException(e, 6001, e.getMessage());
        }
    }
}
