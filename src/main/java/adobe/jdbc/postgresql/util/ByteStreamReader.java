package adobe.jdbc.postgresql.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads back as text the UTF-16BE bytes a ReaderInputStream made.
 */
public class ByteStreamReader extends InputStreamReader
{
    public ByteStreamReader(InputStream in)
    {
        super(in, StandardCharsets.UTF_16BE);
    }
}
