package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;

/**
* Serves static resources bundled with the driver (UI pages, assets).
*
* <p>The UI resource handler iterates through a list of known resources (obtained from the driver)
* and determines whether the request path matches any of them. A trailing .gz extension is stripped
* from resource names before matching. The response includes the MIME type derived from the resource
* name and the resource content.
*
* <p>If the requested resource is not found, returns null and allows the caller to handle the 404.
*/
public class UiResourceHandler {
    private final BaseDriver driver;
    private final Caller caller;

    /**
     * Initializes the handler with driver and caller context.
     *
     * @param driver the driver instance providing UI resources
     * @param caller the caller type (ODBC or JDBC)
     */
    UiResourceHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Finds and returns a UI resource matching the request path, if it exists.
     *
     * <p>Iterates through all resources available from the driver and checks whether the request path
     * ends with the resource name, with any .gz extension stripped from the resource name first.
     * Returns a ResponseBuilder with the resource content or null if no match is found.
     *
     * @param path the HTTP GET request path
     * @return a ResponseBuilder with the resource content, or null if not found
     * @throws IOException if reading the resource fails
     */
    public ResponseBuilder findResource(String path) throws IOException {
        for (String resource : driver.getUIResources()) {
            if (resource.endsWith(".gz")) {
                resource = resource.substring(0, resource.length() - 3);
            }
            if (path.endsWith(resource)) {
                return new ResponseBuilder().contentType(MIME.fromFile(resource)).resource(driver, resource).status(200);
            }
        }
        return null;
    }
}
