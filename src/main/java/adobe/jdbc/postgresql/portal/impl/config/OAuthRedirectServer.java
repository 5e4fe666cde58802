package adobe.jdbc.postgresql.portal.impl.config;

import com.ellefen.portal.api.OAuthHandlerAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Receives OAuth 2.0 authorization codes from authorization servers.
 *
 * <p>The OAuth redirect server listens on a local port and receives the authorization
 * code redirect from the OAuth provider. Once received, it passes the request URL to the
 * OAuth handler to complete the token exchange.
 *
 * <p>The server sends a plain text response to the browser indicating that token fetching is
 * in progress, shuts down its output, hands the request URL to the OAuth handler, and then closes.
 */
public class OAuthRedirectServer extends Thread {
    /**
     * Server socket listening for the OAuth redirect.
     */
    private ServerSocket serverSocket;
    
    /**
     * Client socket for the OAuth redirect connection.
     */
    private Socket clientSocket;
    
    /**
     * Handler for processing OAuth tokens and exchanging authorization codes.
     */
    private OAuthHandlerAPI oauthHandler;
    
    /**
     * Port number the server listens on.
     */
    private int port;

    /**
     * Initializes the OAuth redirect server with an OAuth handler and port.
     *
     * @param handler the OAuth handler for token exchange
     * @param port the port number to listen on
     * @throws IOException if the server socket cannot be created
     */
    public OAuthRedirectServer(OAuthHandlerAPI handler, int port) throws IOException {
        this.oauthHandler = handler;
        this.port = port;
        init();
     }

    /**
     * Initializes the server socket bound to localhost.
     *
     * @throws IOException if the socket cannot be bound
     */
    private void init() throws IOException  {
        InetAddress localhost = InetAddress.getByName(null);
        serverSocket = new ServerSocket(port, 0, localhost);
     }

    /**
     * Main server loop for receiving OAuth redirects.
     *
     * <p>Accepts a single incoming connection, reads the request line, sends a response to the
     * browser, and passes the request URL to the OAuth handler to complete the flow. Errors are
     * reported back to the client.
     */
    @Override
    public void run() {
        try (ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            clientSocket = serverSocket.accept();
            InputStream in = clientSocket.getInputStream();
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
            String rawRequest = buf.toString("UTF-8");

            if (rawRequest.startsWith("GET")) {
                // parse request url parameters
                String url = rawRequest.split(" ")[1];
                // return response
                String msg = "Fetching OAuth Tokens...";
                writeResponse(clientSocket.getOutputStream(), "HTTP/1.1 200 OK\r\n\r\n", msg);
                clientSocket.shutdownOutput();
                // exchange codes for tokens
                PortalServer.sleepUninterruptibly(1000);
                oauthHandler.doOAuth2Token(url);
            }

        } catch (Exception e) {
            try {
                // return error response
                if (clientSocket != null) {
                    String err = (e.getMessage() != null) ? e.getMessage() : e.toString();
                    writeResponse(clientSocket.getOutputStream(), "HTTP/1.1 400 Bad Request\r\n\r\n", err);
                    clientSocket.shutdownOutput();
                }
            } catch (IOException e1) {
                e1.printStackTrace(System.err);
            }
        } finally {
            close();
        }
    }

    /**
     * Closes the client and server sockets.
     */
    public void close() {
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Writes byte arrays as they are and other objects as UTF-8 text to the output stream.
     *
     * @param out the OutputStream
     * @param objects the byte arrays or objects to write
     * @throws IOException if writing to the OutputStream fails
     */
    private void writeResponse(OutputStream out, Object... objects) throws IOException {
        for (Object o : objects) {
            if (o instanceof byte[]) {
                out.write((byte[]) o);
            } else {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
