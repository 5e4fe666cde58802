package adobe.jdbc.postgresql.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream of UTF-8 bytes as text.
 */
public class Utf8Reader extends InputStreamReader
{
    public Utf8Reader(InputStream in)
    {
        super(in, StandardCharsets.UTF_8);
    }
}
