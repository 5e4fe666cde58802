package adobe.jdbc.postgresql.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A growing byte buffer that takes text in the encoding of a CharsetConverter (UTF-8 when none
 * is given), as SQL text is written into a message.
 */
public class UtilStringStream extends ByteArrayOutputStream
{
  public UtilStringStream()
  {
  }

  public UtilStringStream(int size)
  {
    super(size);
  }

  /** Appends the encoded text. */
  public void writeString(String s, CharsetConverter converter) throws PgDriverException
  {
    byte[] bytes = converter == null ? s.getBytes(StandardCharsets.UTF_8) : converter.encode(s);
    write(bytes, 0, bytes.length);
  }
}
