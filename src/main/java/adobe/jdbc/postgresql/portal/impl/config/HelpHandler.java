package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HelpHandler
{
    private static final Map<Driver, Map<String, byte[]>> helpCache = new HashMap<>();

    private final BaseDriver driver;
    private final Caller caller;

    HelpHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder serve(String path)
        throws IOException
    {
        Map<String, byte[]> cache;
        synchronized (helpCache) {
            loadHelpPages();
            cache = helpCache.get(driver);
        }
        if (cache == null) {
            return null;
        }

        String section = path.substring(path.lastIndexOf('/') + 1);
        if (section.endsWith(".html")) {
            // Strip the .html suffix.
            section = section.substring(0, section.length() - 5);
        }

        byte[] body = cache.get(section.replace(".", "").toLowerCase());
        if (body == null) {
            return null;
        }
        return new ResponseBuilder()
            .setStatus(HttpURLConnection.HTTP_OK)
            .setContentType(MIME.HTML)
            .setBody(body);
    }

    private synchronized void loadHelpPages()
        throws IOException
    {
        if (helpCache.containsKey(driver)) {
            // Already loaded.
            return;
        }

        Map<String, byte[]> cache = new HashMap<>();  // Create a new map.

        // Help pages are packed in one .bin resource next to the driver's package.
        byte[] buf = new byte[100];
        int i = 0;
        String path = String.format("/%s/portal/%s",
                                    driver.getClass().getPackage().getName().replace('.', '/'),
                                    caller == Caller.ODBC ? "odbchelp.bin" : "jdbchelp.bin");

        try (BufferedInputStream in
             = new BufferedInputStream(driver.getClass().getResourceAsStream(path));
             ) {
            while (true) {
                // Zero byte terminates a section heading, EOF terminates the file.
                int b;
                while ((b = in.read()) != 0 && b != -1) {
                    if (i == buf.length) {
                        buf = Arrays.copyOf(buf, buf.length << 1);
                    }
                    buf[i++] = (byte) b;
                }
                if (b == -1) {
                    break;
                }
                String section = new String(buf, 0, i, StandardCharsets.UTF_8);
                i = 0;
                // Three-byte big-endian content length.
                int blen = (in.read() & 0xff) * 65536
                    + (in.read() & 0xff) * 256
                    + (in.read() & 0xff);
                byte[] buff = new byte[blen];
                int j = 0;
                while (j < blen) {
                    j += in.read(buff, j, blen - j);
                }
                cache.put(section, buff);  // have this content
            }
        }
        helpCache.put(driver, cache);  // Publish the loaded pages.
    }
}
