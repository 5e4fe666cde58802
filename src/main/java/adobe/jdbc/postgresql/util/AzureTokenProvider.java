package adobe.jdbc.postgresql.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Obtains Microsoft Entra ID access tokens for Azure Database for PostgreSQL from the tenant's
 * OAuth 2.0 token endpoint: with a user's name and password, or with a service principal's client
 * id and secret.
 */
public class AzureTokenProvider
{
    /** The public client that signs users in when no client id is given. */
    private static final String PUBLIC_CLIENT_ID = "04b07795-8ddb-461a-bbee-02f9e1bf7b46";
    private static final String AUTHORITY = "https://login.microsoftonline.com/";
    private static final String DB_SCOPE = "https://ossrdbms-aad.database.windows.net";
    /** System property that replaces AUTHORITY (a URL ending in '/'), e.g. with a local stand-in. */
    public static final String AUTHORITY_PROPERTY = "adobe.jdbc.postgresql.entraIdAuthority";

    /** The Entra ID authentication methods, by their authenticationMethod value. */
    public enum AzureAuthType
    {
        ENTRA_ID_PASSWORD("EntraIDPassword"),
        ENTRA_ID_SERVICE_PRINCIPAL("EntraIDServicePrincipal");

        private final String method;

        AzureAuthType(String method)
        {
            this.method = method;
        }

        /** The type of an authenticationMethod value, null for a method that is not Entra ID. */
        public static AzureAuthType fromString(String method)
        {
            for (AzureAuthType t : values()) {
                if (t.method.equalsIgnoreCase(method)) {
                    return t;
                }
            }
            return null;
        }
    }

    public AzureTokenProvider()
    {
    }

    /**
     * An access token for scope. For ENTRA_ID_PASSWORD user and password are the user's
     * (clientId null: the public client); for ENTRA_ID_SERVICE_PRINCIPAL they are the client id
     * and secret. A null tenant means any organisation.
     */
    public String getAccessToken(String clientId, String scope, String user, String password, String tenant,
                                 AzureAuthType type) throws PgDriverException
    {
        StringBuilder form = new StringBuilder();
        if (type == AzureAuthType.ENTRA_ID_SERVICE_PRINCIPAL) {
            append(form, "grant_type", "client_credentials");
            append(form, "client_id", user);
            append(form, "client_secret", password);
        } else {
            append(form, "grant_type", "password");
            append(form, "client_id", clientId != null ? clientId : PUBLIC_CLIENT_ID);
            append(form, "username", user);
            append(form, "password", password);
        }
        append(form, "scope", scope + "/.default");
        String url = System.getProperty(AUTHORITY_PROPERTY, AUTHORITY)
            + (tenant == null || tenant.isEmpty() ? "organizations" : tenant) + "/oauth2/v2.0/token";
        try {
            JSONObject reply = post(url, form.toString());
            if (!reply.has("access_token")) {
                throw new PgDriverException(1006, reply.optString("error_description", reply.optString("error")));
            }
            return reply.getString("access_token");
        } catch (IOException | JSONException e) {
            throw new PgDriverException(e, 1006, String.valueOf(e.getMessage()));
        }
    }

    /**
     * The database user name of a service principal: the application display name its token
     * carries, else its client id.
     */
    public String getServicePrincipalUser(String clientId, String secret, String tenant)
        throws IOException, PgDriverException
    {
        String token = getAccessToken(null, DB_SCOPE, clientId, secret, tenant, AzureAuthType.ENTRA_ID_SERVICE_PRINCIPAL);
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return clientId;
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.optString("app_displayname", clientId);
        } catch (IllegalArgumentException | JSONException e) {
            throw new PgDriverException(e, 1006, String.valueOf(e.getMessage()));
        }
    }

    private static void append(StringBuilder form, String name, String value)
    {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }

    private static JSONObject post(String url, String body) throws IOException
    {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout(30000);
            http.setReadTimeout(30000);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    s.transferTo(bytes);
                }
            }
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } finally {
            http.disconnect();
        }
    }
}
