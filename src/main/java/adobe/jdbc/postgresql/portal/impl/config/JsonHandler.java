package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONObject;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import java.net.HttpURLConnection;

// Wraps a JSON object in a JSON response.
public class JsonHandler
{
    private final BaseDriver driver;
    private final Caller caller;

    JsonHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder toResponse(JSONObject json)    {
        return new ResponseBuilder()
            .setContentType(MIME.JSON)
            .setJson(json)
            .setStatus(HttpURLConnection.HTTP_OK);
    }
}
