package adobe.jdbc.postgresql.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A buffered reader that ends after at most limit chars of its source.
 */
public class BoundedReader extends Reader
{
    private final Reader in;
    private long left;

    public BoundedReader(Reader source, long limit)
    {
        this.in = new BufferedReader(source);
        this.left = limit;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (left <= 0) {
            return -1;
        }
        int n = in.read(cbuf, off, (int) Math.min(len, left));
        if (n > 0) {
            left -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
