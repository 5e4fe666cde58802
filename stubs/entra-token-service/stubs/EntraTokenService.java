// A stand-in for the Microsoft Entra ID token endpoint, used by the tests only (the real service cannot be reached here).
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * A stand-in for the Microsoft Entra ID token endpoint ({authority}{tenant}/oauth2/v2.0/token), for
 * the tests: the real service cannot be reached from here. It answers the two grants the driver's
 * AzureTokenProvider posts, password (a user's name and password, with a client id) and
 * client_credentials (a service principal's client id and secret), for the accounts it was given,
 * with an unsigned JWT whose claims name the tenant, the scope's resource and the account (upn, or
 * appid and app_displayname). The same request gets the same token, so a test can make it a
 * database user's password. Other requests get an OAuth error reply (HTTP 400).
 */
public final class EntraTokenService implements HttpHandler
{
    private final HttpServer server;
    /** User name or client id to {password or secret, display name}. */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();

    /** Starts on a free port of the loopback address. */
    public EntraTokenService() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The authority to give AzureTokenProvider.AUTHORITY_PROPERTY. */
    public String authority()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a user (displayName null) or a service principal. */
    public EntraTokenService account(String id, String secret, String displayName)
    {
        accounts.put(id, new String[] {secret, displayName});
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        String grant = form.get("grant_type");
        boolean password = "password".equals(grant);
        String id = form.get(password ? "username" : "client_id");
        String[] account = id == null ? null : accounts.get(id);
        String scope = form.getOrDefault("scope", "");
        JSONObject reply = new JSONObject();
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 5
            || !exchange.getRequestURI().getPath().endsWith("/oauth2/v2.0/token")) {
            reply.put("error", "invalid_request").put("error_description", "not a token endpoint");
        } else if (!password && !"client_credentials".equals(grant) || form.get("client_id") == null) {
            reply.put("error", "unsupported_grant_type").put("error_description", "grant " + grant);
        } else if (!scope.endsWith("/.default")) {
            reply.put("error", "invalid_scope").put("error_description", "scope " + scope);
        } else if (account == null || !account[0].equals(form.get(password ? "password" : "client_secret"))
            || password == (account[1] != null)) {
            reply.put("error", password ? "invalid_grant" : "invalid_client")
                .put("error_description", "invalid credentials for " + id);
        } else {
            JSONObject claims = new JSONObject().put("tid", path[1])
                .put("aud", scope.substring(0, scope.length() - "/.default".length()));
            if (password) {
                claims.put("upn", id);
            } else {
                claims.put("appid", id).put("app_displayname", account[1]);
            }
            reply.put("token_type", "Bearer").put("expires_in", 3599)
                .put("access_token", encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.has("error") ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String encode(String json)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
