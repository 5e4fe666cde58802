package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.portal.impl.util.LogMessageBuilder;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbcx.postgresql.base.BaseDataSource;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.ConstantsAPI;
import com.ellefen.portal.api.LoggerAPI;
import com.ellefen.portal.api.MIME;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Handles individual HTTP requests from accepted client connections.
*
* <p>The request handler reads the HTTP request from the client socket, parses headers and body,
* routes requests to appropriate handler methods (GET/POST), and manages response writing.
* Debug paths automatically include debug record parameters.
*
* <p>GET requests (static resources, status) are routed to the driver's executeGetForUI method.
* POST requests (commands) are routed to the driver's executePostForUI method. Unknown requests
* return appropriate error codes (e.g., 400 for malformed requests, 500 for server errors).
*
* <p>Errors during request processing result in HTTP 500 responses with diagnostic messages.
*/
class HttpRequestHandler extends Thread implements ConstantsAPI
{
    /**
     * Server instance providing configuration and shared state.
     */
    private final PortalServer server;
    
    /**
     * Client socket for this request.
     */
    private final Socket socket;
    
    /**
     * Logger instance for this handler.
     */
    private final LoggerAPI logger;
    
    /**
     * Driver name for logging purposes.
     */
    private final String driverName;

    /**
     * Logger namespace prefix.
     */
    public static final String LOGGER_PREFIX = "datadirect.cloud.drivercommunication.";
    
    /**
     * HTTP paths that should include debug record parameters.
     */
    public static final String[] DEBUG_PATHS = {
            "/sample",
            "/entityDetails",
            "/entityRelations",
            "/connect",
            "/execute",
            "/sessionrecordings"
    };

    /**
     * Initializes the HTTP request handler with server context and client socket.
     *
     * @param server the server instance
     * @param socket the client socket
     */
    HttpRequestHandler(PortalServer server, Socket socket)
    {
        this.server = server;
        this.socket = socket;
        this.driverName = server.driver.getClass().getSimpleName();
        Logger javaLogger = Logger.getLogger(LOGGER_PREFIX + driverName);
        this.logger = new LogMessageBuilder(javaLogger);
    }

    /**
     * Main request handler thread.
     *
     * <p>Reads HTTP request from socket, determines method (POST or GET), extracts path and body,
     * routes to appropriate handler method, and writes response.
     */
    @Override public void run()
    {
        server.extendExpiry(server.getTimeout());
        String rawRequest = "";
        try {
            socket.setSoTimeout(server.getTimeout() * 1000);
            InputStream in = socket.getInputStream();

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int c = 0;
            while (c >= 0) {
                c = in.read();
                switch (c) {
                case -1:
                case '\r':
                    continue;
                case '\n':
                    c = -2; // to break outer loop
                    break;
                default:
                    buf.write((byte) c);
                    break;
                }
            }

            rawRequest = buf.toString("UTF-8");
            
            Level logLevel;
            if (rawRequest.startsWith("POST /ping")) {
                logLevel = Level.FINEST;
            } else {
                logLevel = Level.CONFIG;
            }
            if (logger.isLoggable(logLevel)) {
                logger.startLogMessage(rawRequest).log(logLevel, getClass().toString() +".run");
            }
            if (rawRequest.startsWith("POST")) {
            	byte[] body = readBody(in);
                String url = rawRequest.split(" ")[1];
                handlePost(url, body);
                socket.shutdownOutput();
            }
            else if (rawRequest.startsWith("GET")) {
                String url = rawRequest.split(" ")[1];
                handleGet(url);
                socket.shutdownOutput();
            }
            else if (!rawRequest.isEmpty()) {
                new ResponseBuilder()
                        .status(400)
                        .writeTo(socket.getOutputStream());
                socket.shutdownOutput();
            }
        } catch (Exception e) {
            try {
                if (logger.isSevereLoggable()) {
                    logger.log(Level.SEVERE,
                            buildLogMessage(" HANDLER ERROR ", rawRequest, " ERROR: "), e);
                }
                new ResponseBuilder()
                        .status(500)
                        .contentType(MIME.TEXT)
                        .text(e.getMessage())
                        .writeTo(socket.getOutputStream());
                socket.shutdownOutput();
            } catch (Exception e2) {
                try {
                    if (logger.isSevereLoggable()) {
                        logger.log(Level.SEVERE,
                                buildLogMessage(" HANDLER EXCEPTION HANDLER ERROR ", rawRequest, " ERROR: "), e2);
                    }
                } catch (Exception e3) {
                    // Give up
                }
            }
        }
        // wait a second to give client the opportunity to read before tearing down the socket
        PortalServer.sleepUninterruptibly(1000);
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Handles GET requests for UI resources and static assets.
     *
     * <p>Routes the request to the driver's executeGetForUI method. Handles /options requests specially
     * and answers 404 if no response was produced.
     *
     * @param url the request URL/path
     * @throws IOException if writing the response fails
     */
    private void handleGet(String url) throws IOException
    {
        url = appendDebugParams(url, null);
        ResponseBuilder responseBuilder = (ResponseBuilder) server.driver.executeGetForUI(url);
        if (url.startsWith("/options")) {
            responseBuilder = new JsonHandler(server.driver, server.caller).toResponse(server.settings);
            responseBuilder.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
            responseBuilder.header("Access-Control-Expose-Headers", "X-Branded-Name");
        }
        if(responseBuilder == null) {
            responseBuilder = new ResponseBuilder().status(404);
            responseBuilder.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
            responseBuilder.header("Access-Control-Expose-Headers", "X-Branded-Name");
        }
        responseBuilder.writeTo(socket.getOutputStream());
    }

    /**
     * Handles POST requests for command execution and operations.
     *
     * <p>Routes the request to the driver's executePostForUI method. Falls back to built-in handlers for
     * standard operations (ping, save, changeTimeout, readFile, quit). Applies debug record parameters
     * for debug paths.
     *
     * @param url the request URL/path
     * @param body the HTTP request body as a byte array
     * @throws IOException if writing the response fails
     */
    private void handlePost(String url, byte[] body) throws IOException
    {
        url = appendDebugParams(url, PortalRouter.parseParams(body, server.driver));
        ResponseBuilder responseBuilder = (ResponseBuilder) server.driver.executePostForUI(url, body);
        if(responseBuilder == null) {
            Map<String, String> params = PortalRouter.parseParams(body, server.driver);
            if (url.startsWith("/ping")) {
                if ("true".equals(params.get("safari"))) {
                    server.extendExpiry(3600); // extend 1hour to not idle time out
                } else {
                    server.extendExpiry(server.getTimeout());
                }
                responseBuilder = new PingHandler(server.driver, server.caller).handleRequest(params);
            } else if (url.startsWith("/save")) {
                responseBuilder = new SaveHandler(server.driver, server.caller).handleRequest(params);
            } else if (url.startsWith("/changeTimeout")) {
                params.put("timeout", Integer.toString(server.getTimeout()));
                responseBuilder = new ConfigRequestHandler(server.driver, server.caller).handleRequest(params);
                server.applySoTimeout(Integer.parseInt(params.get("timeout")), 5);
            } else if (url.startsWith("/readFile")) {
                responseBuilder = new ReadFileHandler(server.driver, server.caller).handleRequest(params);
            } else if (url.startsWith("/quit")) {
                responseBuilder = new QuitHandler(server.driver, server.caller).handleRequest(params);
                server.stopRequested = true;
                server.serverSocket.close(); // ends the accept loop now, not at the next request
            }
        }
        
        if(responseBuilder == null) {
            responseBuilder = new ResponseBuilder().status(400);
            responseBuilder.header("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
            responseBuilder.header("Access-Control-Expose-Headers", "X-Branded-Name");
        }
        responseBuilder.writeTo(socket.getOutputStream());
    }

    /**
     * Builds a formatted log message for error reporting.
     *
     * @param suffix the message suffix (type of error)
     * @param rawRequest the raw HTTP request string
     * @param prefix the message prefix
     * @return a formatted log message
     */
    private String buildLogMessage(String suffix, String rawRequest, String prefix) {
        return new StringBuilder(driverName)
                .append(server.caller == Caller.ODBC ? ":odbc" : ":jdbc")
                .append(":portal-ui:")
                .append(server.serverSocket.getLocalPort())
                .append("\r\n")
                .append(" Request: ")
                .append(rawRequest)
                .append("\r\n")
                .append(prefix)
                .append(suffix)
                .toString();
    }

    /**
     * Reads the Content-Length header value from the HTTP request headers.
     *
     * <p>Parses header lines until the "Content-Length:" header is found or the stream ends, and
     * extracts the numeric value from that header.
     *
     * @param in the input stream to read from
     * @return the Content-Length value in bytes, or 0 if header is not found
     * @throws IOException if stream reading fails
     */
    private int readContentLength(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		String str = "";
		while (true) {
			int c = in.read();
            if (c == -1) {
            	return 0;
			} else if (c == '\r') {
				// ignore
			} else if (c == '\n') {
				str = line.toString().toLowerCase();
				if (str.startsWith("content-length:")) {
					int len = 0;
					for (int j=str.indexOf(':') + 1; j < str.length(); j++) {
						char c2 = str.charAt(j);
						if (c2 >= '0' && c2 <= '9') {
							len = len * 10 + c2 - '0';
						}
					}
					return len;
				}
				line.setLength(0);
			} else {
				line.append((char)c);
			}
		}
	}

    /**
     * Reads and returns the request body based on Content-Length header.
     *
     * @param in the input stream to read from
     * @return the request body as a byte array
     * @throws IOException if stream reading fails
     */
    private byte[] readBody(InputStream in) throws IOException {
        int c, nl = 1, len = readContentLength(in);
        while (nl != 2) {
            switch (c = in.read()) {
            case '\n':
                ++nl; // only need 2 nl's to exit loop
                break;
            case '\r':
                continue;
            case -1:
                throw new java.io.EOFException("The request ended before its body");
            default:
                nl = 0; // on first non \r|\n char, clear count and keep going
                break;
            }
        }
    	byte[] body = new byte[len];
    	int read = 0;
    	while (read < len) {
    		int n = in.read(body, read, body.length - read);
        	if (n > 0)
        		read += n;
        	else if (n < 0)
        		throw new java.io.EOFException("The request ended before its body");
    	}
    	return body;
    }

    /**
     * Checks if a URL path should include debug record parameters.
     *
     * @param url the URL path to check
     * @return true if the path starts with one of DEBUG_PATHS, false otherwise
     */
    public static boolean isDebugPath(String url) {
        for (String prefix : DEBUG_PATHS) {
            if (url.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Appends default debug record parameters to the URL if it's a debug path.
     *
     * @param url the original URL
     * @param params the request parameters (used to check logging settings)
     * @return the URL with debug record parameters appended, or the original URL if not applicable
     */
    private String appendDebugParams(String url, Map<String, String> params) {
        // Check if we should append parameters
        if (!isDebugPath(url)) {
            return url;
        }

        if (params != null
                && params.containsKey("dv")
                && !params.get("dv").toLowerCase().contains("enablelogging=true")) {
            return url;
        }

        StringBuilder debugParams = new StringBuilder();

        // Append DebugRecordId
        debugParams.append("DebugRecordId").append("=defaultDebugRecordId");

        // Append _DebugRecordPassword
        debugParams.append("&").append("_DebugRecordPassword").append("=defaultDebugRecordPassword");

        // Check if URL already has query parameters
        if (url.contains("?")) {
            return url + "&" + debugParams;
        } else {
            return url + "?" + debugParams;
        }
    }
}
