package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

// Serves the configuration form/fields as JSON from the driver's .json resource.
// The HTML page requests them from /form.
public class ConfigHandler
{
    private final BaseDriver driver;
    private final Caller caller;

    ConfigHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder serve(String path) throws IOException {
        return new ResponseBuilder()
            .setStatus(HttpURLConnection.HTTP_OK)
            .setContentType(MIME.JSON)
            .setResource(driver, caller == Caller.ODBC ? "odbcConfig.json" : "jdbcConfig.json");
    }
}
