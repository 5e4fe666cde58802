package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbcx.postgresql.base.BaseDataSource;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.OAuthHandlerAPI;
import com.ellefen.portal.api.ResponseAPI;
import com.ellefen.portal.api.SchemaHandlerAPI;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PortalRouter
{
    private final BaseDriver driver;
    private final Caller caller;

    public PortalRouter(BaseDriver driver, Caller caller)
    {
        this.driver = driver;
        this.caller = caller;
    }

    // API Handlers

    private final Object lock = new Object();
    private OAuthHandlerAPI oauthHandler = null;
    private SchemaHandlerAPI schemaHandler = null;
    private int oauthMode = 0;

    // Dispatch a request: /cmd...
    // body is null for an HTTP GET, else it's an HTTP POST.
    public ResponseBuilder handleRequest(String path, byte[] body)
    {
        ResponseBuilder response = null;
        try {
            response = (ResponseBuilder) (body == null  // if GET...
                ? routeGet(path) : routePost(path, body));
        } catch(Exception ex) {
            // If anything goes wrong - return the exception with a STATUS 500.
            try(ByteArrayOutputStream bout = new ByteArrayOutputStream();
                PrintStream pout = new PrintStream(bout)) {
                ex.printStackTrace(pout);
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR)
                    .setContentType(MIME.TEXT)
                    .writeBody(bout.toByteArray());
            } catch(IOException ignored) {
            }
        }

        if (response != null) {  // Show branded driver name.
            response.setHeader("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
            response.setHeader("Access-Control-Expose-Headers", "X-Branded-Name");
        }

        return response;
    }

    // Parse HTTP GET
    private ResponseAPI routeGet(String path) throws IOException
    {
        ResponseAPI response = null;
        String route = path.split("\\?")[0];

        String launchPath = PortalServer.resolveLaunchPath(driver, caller, null);

        if (route.startsWith("/form"))  // load form/config from JSON file.
        {
            // GET FORM
            response = new ConfigHandler(driver, caller).serve(path);
        }
        else if (route.startsWith("/metadata")) {
            response = new ResponseBuilder()
                .setStatus(HttpURLConnection.HTTP_OK)
                .setContentType(MIME.JSON)
                .setBody("{\"success\": true}");
        }
        else if (route.startsWith("/connopts"))
        {
        	response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_OK)
                    .setContentType(MIME.JSON)
                    .setBody("{\"success\": true, \"service\": {\"error\": \"No more data is available.\"}, \"dv\": {}}");
        }
        else if (route.startsWith("/oauth2"))
        {
            OAuthHandlerAPI oauth_handler = getOAuthHandler();
            if (oauth_handler == null) {
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_BAD_REQUEST)
                    .setContentType(MIME.TEXT)
                    .setBody("GET /oauth2 not implemented");
            } else {
                response = oauth_handler.doOAuthRedirect(path);
            }
        }
        else if (route.startsWith("/diags")) {
            // GET diagnostics
            response = new DiagnosticsHandler(driver, caller).serve(path);
        }
        else if (route.startsWith("/help/"))  // load help page.
        {
            // GET HELP
            response = new HelpHandler(driver, caller).serve(path);
        }
        else if (route.startsWith("/about"))
        {
            // GET ABOUT
            response = new AboutHandler(driver, caller).buildAboutResponse();
        }
        else if (route.startsWith("/types"))
        {
            // GET TYPES
            response = new MetadataHandler(driver, caller).typeMetadata();
        }
        else if (route.startsWith("/relay") && path.contains("url="))
        {
            // GET RELAY
            // relays the http content at url= to the caller.
            response = new RelayHandler(driver, caller).serve(path);
        }
        else if (route.startsWith("/jdbc") || route.startsWith("/odbc"))
        {
            // Root page for /jdbc or /odbc.
        	response = new HtmlPageHandler(driver, caller).serve(path);
        }
        else if (route.contains(launchPath)) {
            response = new HtmlPageHandler(driver, caller).serve(launchPath);
        }
        else if (route.startsWith("/uibranding"))
        {
            response = new UiBrandingHandler(driver).brandingResource(path);
        }
        else if (route.endsWith("/sessionrecordings"))  // GET sessionrecordings
        {
            response = new DebugRecordHandler(driver).debugLogResponse(path);
        }
        else if (route.endsWith("/favicon.ico"))
        {
            response = new UiResourceHandler(driver, caller).findResource(path);
        }
        else if (route.endsWith(".svg") || route.endsWith(".png"))
        {
            response = new UiResourceHandler(driver, caller).findResource(path);
        }

        if (response == null) {
            OAuthHandlerAPI handler = getOAuthHandler();
            if (handler != null) {
                response = handler.doOAuth2Token(path);
            }
        }

        return response;
    }

    public String resolveLaunchPath(String path) {
        if (path == null) {
            path = driver.getUILaunchPath(); // default launch path from the driver.
        }
        if (path == null) {
            return caller == Caller.ODBC ? "odbc.html" : "jdbc.html";
        }
        return path;
    }

    // Parse HTTP POST
    public ResponseAPI routePost(String path, byte[] body) throws IOException
    {
        ResponseAPI response = null;
        Map<String, String> props = parseParams(body, driver);

        if (path.startsWith("/validate"))
        {
            response = new ValidateHandler(driver, caller).validate(props);
        }
        else if (path.startsWith("/connect") || path.startsWith("/permOpen"))
        {
            SqlQueryHandler handler = new SqlQueryHandler(driver, caller);
            response = handler.executeSql(props, path);
        }
        else if (path.startsWith("/servicestatus"))
        {
            response = new ResponseBuilder()
                .setStatus(HttpURLConnection.HTTP_OK)
                .setContentType(MIME.JSON)
                .setBody("{\"Name\": \"\",\"Status\": \"not_used\"}");
        }
        else if (path.startsWith("/permclose"))
            response = new ResponseBuilder()
                .setStatus(HttpURLConnection.HTTP_OK)
                .setContentType(MIME.JSON)
                .setBody("{\"status\":\"Connection Closed Successfully\"}");
        else if (path.startsWith("/execute"))
        {
            response = new ExecuteHandler(driver, caller).execute(props, path);
        }
        else if (path.startsWith("/oauth2"))
        {
            OAuthHandlerAPI oauth_handler = getOAuthHandler();
            if (oauth_handler == null) {
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_BAD_REQUEST)
                    .setContentType(MIME.TEXT)
                    .setBody("POST /oauth2 not implemented");
            } else {
                response = oauth_handler.doOAuth2Authorize(props);
            }
        }
        else if (path.startsWith("/sample")) {
            SchemaHandlerAPI handler = getSchemaHandler();
            if (handler == null) {
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_BAD_REQUEST)
                    .setContentType(MIME.TEXT)
                    .setBody("POST /sample not implemented");
            } else {
                String json = handler.getJSONResponse(props, path, "SAMPLE");
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_OK)
                    .setContentType(MIME.JSON)
                    .setBody(json);
            }
        }
        else if (path.startsWith("/entityDetails")) {
            SchemaHandlerAPI handler = getSchemaHandler();
            if (handler == null) {
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_BAD_REQUEST)
                    .setContentType(MIME.TEXT)
                    .setBody("POST /entityDetails not implemented");
            } else {
                String json = handler.getJSONResponse(props, path, "ENTITYDETAILS");
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_OK)
                    .setContentType(MIME.JSON)
                    .setBody(json);
            }
        }
        else if (path.startsWith("/entityRelations")) {
            SchemaHandlerAPI handler = getSchemaHandler();
            if (handler == null) {
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_BAD_REQUEST)
                    .setContentType(MIME.TEXT)
                    .setBody("POST /entityRelations not implemented");
            } else {
                String json = handler.getJSONResponse(props, path, "ENTITYRELATIONS");
                response = new ResponseBuilder()
                    .setStatus(HttpURLConnection.HTTP_OK)
                    .setContentType(MIME.JSON)
                    .setBody(json);
            }
        }
        return response;
    }

    // OAuth HANDLING

    private OAuthHandlerAPI getOAuthHandler() {
        if (oauthMode == 0) return null;
        synchronized (lock) {
            if (oauthHandler == null) {
                String driverName = driver.getDriverRootName();
                oauthHandler = driver.newOAuthHandler(driverName, oauthMode);
            }
        }
        return oauthHandler;
    }

    private SchemaHandlerAPI getSchemaHandler() {
        synchronized (lock) {
            if (schemaHandler == null) {
                schemaHandler = driver.newSchemaHandler();
            }
        }
        return schemaHandler;
    }

    // Parse query params from the body into a Map
    // For ODBC, the dv value is prefixed with the driver's full name.
    public static Map<String, String> parseParams(byte[] body, BaseDriver driver)
    {
        Map<String, String> map = new HashMap<>();
        try {
            if (body.length > 0) {
                String[] kvs = new String(body, StandardCharsets.UTF_8).split("\\&");
                for (String kv : kvs) {
                    int idx = kv.indexOf('=');
                    if (idx < 0) continue;
                    // special handling for dv
                    if (driver.isODBC() && URLDecoder.decode(kv.substring(0, idx),"UTF-8").equals("dv")) {
                        String dvalue = driver.getDriverFullName() + URLDecoder.decode(kv.substring(idx+1), "UTF-8");
                        map.put(URLDecoder.decode(kv.substring(0, idx),"UTF-8"), dvalue);
                    } else {
                        map.put(URLDecoder.decode(kv.substring(0, idx),"UTF-8"), URLDecoder.decode(kv.substring(idx+1),"UTF-8"));
                    }
                }
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return map;
    }

    public void setOAuthMode(int oauth) {
        oauthMode = oauth;
    }
}
