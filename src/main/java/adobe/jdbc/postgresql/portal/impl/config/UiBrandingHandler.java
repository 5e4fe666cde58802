package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONObject;
import adobe.jdbc.postgresql.portal.impl.util.ResourceInputStream;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.MIME;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Serves whitelabeled UI assets from the branding directory.
 *
 * <p>The UI branding handler validates requested paths within the branding directory (to prevent
 * directory traversal attacks), reads the requested resources, and returns them with appropriate
 * MIME type headers. The uibranding.properties file is converted to JSON for browser consumption.
 *
 * <p>If path validation fails, status 400 (Bad Request) is returned.
 */
public class UiBrandingHandler {
    private BaseDriver driver;

    /**
     * Initializes the handler with a driver instance.
     *
     * @param driver the driver instance providing UI branding resources
     */
    public UiBrandingHandler(BaseDriver driver) {
        this.driver = driver;
    }

    /**
     * Returns a UI branding resource or file from the branding directory.
     *
     * <p>Validates the resource path to prevent directory traversal attacks (requires resource path
     * to start with the branding directory). Reads the file and determines its MIME type, converting
     * the uibranding.properties file to JSON format. Returns the resource content with HTTP 200 on success,
     * or 400 (Bad Request) if the path is invalid.
     *
     * @param resourcePath the HTTP GET request path
     * @return a ResponseBuilder with the resource content and appropriate headers
     * @throws IOException if reading the resource fails
     */
    public ResponseBuilder brandingResource(String resourcePath) throws IOException {
        String base = "/uibranding";

        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        URI uri = URI.create(resourcePath);
        Path requestedPath = basePath.resolve(Paths.get(uri.getPath())).normalize();

        if (!requestedPath.startsWith(basePath)) {
            return new ResponseBuilder().status(400);
        }

        String relativePathStr = basePath.relativize(requestedPath).toString();
        String relativePath = relativePathStr.replace("\\", "/");

        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (relativePath.equals("uibranding.properties")) {
            String filePath = "uibranding/" + relativePath;
            try (ResourceInputStream resInputStream = new ResourceInputStream(driver, filePath)) {
                Properties props = new Properties();
                try {
                    props.load(resInputStream);
                } catch (IOException e) {
                    throw new IOException("Error reading properties file: " + relativePath, e);
                }
                responseBuilder.json(new JSONObject(props));
            }
        } else {
            String filePath = "uibranding/" + relativePath;
            responseBuilder.resource(driver, filePath);
        }

        return responseBuilder.contentType(MIME.fromFile(relativePath, MIME.TEXT)).status(200);
    }
}
