package adobe.jdbc.postgresql.util;

import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 converter, used when the server's encoding has no Java charset and the session is
 * switched to UTF8, and wherever text needs bytes without a connection.
 */
public class FallbackCharsetConverter extends CharsetConverter
{
    public FallbackCharsetConverter()
    {
        super(StandardCharsets.UTF_8);
    }
}
