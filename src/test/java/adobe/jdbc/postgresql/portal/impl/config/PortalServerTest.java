package adobe.jdbc.postgresql.portal.impl.config;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.postgresql.PostgreSQLDriver;
import adobe.jdbc.postgresql.TestDb;

import com.ellefen.portal.api.Caller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The standalone portal: PortalServer on a free loopback port, every route over HTTP. */
class PortalServerTest
{
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private int port;

    private HttpResponse<String> send(String path, String body) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        b = body == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET (body null) or POST; checks the status and returns the entity. */
    private String call(int status, String path, String body) throws Exception
    {
        HttpResponse<String> r = send(path, body);
        assertEquals(status, r.statusCode(), path + ": " + r.body());
        return r.body();
    }

    private JSONObject json(String path, String body) throws Exception
    {
        return new JSONObject(call(200, path, body));
    }

    static String form(String... kv) throws Exception
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return b.toString();
    }

    @Test
    void everyRouteOverHttp() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        PostgreSQLDriver driver = new PostgreSQLDriver();
        PortalServer server = new PortalServer(driver, Caller.JDBC);
        server.parseSettings(0, new char[0], "ServerName\0db.example\0LoginTimeout\0 7\0".toCharArray());
        port = server.startServer(0, 60, null);
        // Headless, openBrowser asks the server to stop after its next request; the accept loop has
        // not looked yet, so serving on is what a browser would have started.
        server.stopRequested = false;

        HttpResponse<String> page = send("/jdbc.html", null);
        assertEquals(200, page.statusCode());
        assertEquals("text/html; charset=UTF-8", page.headers().firstValue("Content-Type").orElse(null));
        assertEquals("adobe", page.headers().firstValue("X-Branded-Name").orElse(null));
        assertTrue(page.body().contains("fetch(\"form\")") && page.body().contains("post(\"connect\""));
        JSONObject form = json("/form", null);
        assertEquals(driver.getDriverFullName(), form.getString("prefix"));
        assertEquals("ServerName", form.getJSONArray("fields").getJSONObject(0).getString("name"));
        assertEquals("{\"LoginTimeout\":\" 7\",\"ServerName\":\"db.example\"}", json("/options", null).toString());
        assertTrue(call(200, "/help/ServerName.html", null).contains("host name"));
        assertTrue(call(200, "/help/index.html", null).contains("Connection options"));
        call(404, "/help/NoSuchOption.html", null);
        JSONObject about = json("/about", null);
        assertEquals("PostgreSQL", about.getString("Name"));
        assertTrue(about.getString("Version").matches("\\d+\\.\\d+\\.\\d+\\.1"), about.toString());
        JSONObject diags = json("/diags", null);
        assertTrue(diags.getJSONObject("Third-Party Components").has("gav://org.json:json:20231013"));
        assertEquals(System.getProperty("java.version"), diags.getJSONObject("System Properties").get("java.version"));
        assertTrue(json("/metadata", null).getBoolean("success"));
        assertEquals("No more data is available.", json("/connopts", null).getJSONObject("service").get("error"));
        assertEquals("PostgreSQL JDBC connection", json("/uibranding/uibranding.properties", null).get("title"));
        // Left to DriverAPI's defaults.
        assertEquals("Types JSON output not implemented for this driver", json("/types", null).get("error"));
        assertEquals("GET /oauth2 not implemented", call(400, "/oauth2", null));
        assertTrue(call(404, "/sessionrecordings", null).startsWith("No debug logs found"));
        call(404, "/favicon.ico", null);
        call(404, "/nosuch", null);

        String dv = TestDb.url() + ";User=" + TestDb.env("PGTEST_USER") + ";Password=" + TestDb.env("PGTEST_PASSWORD");
        JSONObject r = json("/connect", form("dv", dv, "sql", "select 1 as one, 'x'::text as two"));
        assertEquals("[\"one\",\"two\"]", r.getJSONArray("names").toString());
        assertEquals("[[\"1\",\"x\"]]", r.getJSONArray("rows").toString());
        assertEquals(2, r.getJSONArray("types").length());
        assertFalse(r.has("error"));
        // The driver's test query reads a catalog PostgreSQL lacks: the server's error comes back.
        for (String route : new String[] { "/connect", "/permOpen" }) {
            r = json(route, form("dv", dv));
            assertEquals(driver.getUITestConnectQuery(), r.getString("sql"));
            assertTrue(r.getString("error").contains("system_tables"), r.toString());
        }
        r = json("/permOpen", form("dv", dv, "sql", "values (1),(2),(3)", "top", "2"));
        assertEquals(2, r.getJSONArray("rows").length());
        r = json("/connect", form("dv", dv, "sql", "set search_path to public"));
        assertEquals("Statement executed successfully. The number of affected rows was 0.", r.get("information"));
        r = json("/connect", form("dv", TestDb.url() + ";User=nobody_t11;Password=x"));
        assertTrue(r.getString("error").contains("nobody_t11"), r.toString());
        assertEquals("not_used", json("/servicestatus", "").get("Status"));
        assertEquals("Connection Closed Successfully", json("/permclose", "").get("status"));

        // The standalone server's own routes.
        assertTrue(json("/ping", "").getBoolean("success"));
        assertEquals(dv, json("/save", form("dv", dv)).get("dv"));
        assertEquals(dv, json("/save", form("dv", dv) + "&flag").get("dv"));
        call(400, "/save", "");
        assertTrue(json("/changeTimeout", "safari=true").getBoolean("success"));
        assertEquals(PortalServer.MAX_EXPIRY_SECONDS * 1000, server.serverSocket.getSoTimeout());
        Path file = Files.createTempFile("portal", ".txt");
        try {
            Files.writeString(file, "line 1\nline 2");
            assertEquals("line 1\nline 2", json("/readFile", form("file", file.toString())).get("content"));
        } finally {
            Files.delete(file);
        }
        assertFalse(new JSONObject(call(404, "/readFile", form("file", file.toString()))).getBoolean("success"));
        assertEquals("The Configuration Manager is not yet supported for this driver", call(400, "/validate", form("dv", dv)));
        assertEquals("POST /execute not implemented", call(400, "/execute", form("dv", dv)));
        for (String route : new String[] { "/sample", "/entityDetails", "/entityRelations", "/oauth2" }) {
            assertEquals("POST " + route + " not implemented", call(400, route, ""));
        }
        call(400, "/nosuch", "");

        assertTrue(json("/quit", "").getBoolean("success"));
        assertTimeoutPreemptively(Duration.ofSeconds(10), server::awaitFinished);
        assertTrue(server.serverSocket.isClosed());
    }

    @Test
    void portInUseIsRefused() throws Exception
    {
        try (ServerSocket busy = new ServerSocket(0, 0, InetAddress.getByName(null))) {
            PortalServer server = new PortalServer(new PostgreSQLDriver(), Caller.JDBC);
            IllegalArgumentException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IllegalArgumentException.class, () -> server.startServer(busy.getLocalPort(), 5, null)));
            assertTrue(e.getMessage().contains(Integer.toString(busy.getLocalPort())), e.getMessage());
        }
    }
}
