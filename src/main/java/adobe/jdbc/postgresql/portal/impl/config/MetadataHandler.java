package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONObject;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

/**
 * Handles type metadata requests.
 *
 * <p>Retrieves driver type metadata via the driver and formats it as a JSON response.
 *
 * <p>Returns HTTP 200 with metadata JSON.
 */
public class MetadataHandler
{
    private final BaseDriver driver;
    private final Caller caller;

    /**
     * Initializes the handler with driver and caller context.
     *
     * @param driver the driver instance
     * @param caller the caller type
     */
    MetadataHandler(BaseDriver driver, Caller caller)
    {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Returns type metadata from the driver as a JSON response.
     *
     * @return a ResponseBuilder with HTTP 200 and the type metadata as JSON content
     */
    ResponseBuilder typeMetadata()
    {
        JSONObject metadata = (JSONObject) driver.commandTypeMetadata();
        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.JSON)
                .json(metadata);
    }
}
