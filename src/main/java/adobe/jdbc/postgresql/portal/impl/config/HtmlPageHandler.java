package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HtmlPageHandler
{
    private final BaseDriver driver;
    private final Caller caller;

    HtmlPageHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder serve(String path) throws IOException {
        // Always serves the portal's main page.
        return new ResponseBuilder()
            .setStatus(HttpURLConnection.HTTP_OK)
            .setContentType(MIME.HTML)
            .setResource(driver, "portal-web.html.gz");
    }
}
