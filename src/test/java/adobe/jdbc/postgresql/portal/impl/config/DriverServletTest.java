package adobe.jdbc.postgresql.portal.impl.config;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.postgresql.TestDb;

import org.json.JSONObject;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The portal servlets in real containers, each in a child JVM whose class path has only its own
 * servlet API: DriverServlet (javax) in Tomcat 9, DriverServletJk (jakarta 5.0) in Jetty 11, each
 * mapped by a web.xml with driverClassName.
 */
class DriverServletTest
{
    @ParameterizedTest
    @CsvSource({
        "Tomcat9, DriverServlet, http://xmlns.jcp.org/xml/ns/javaee, 4.0, /jakarta/|/org/eclipse/jetty/",
        "Jetty11, DriverServletJk, https://jakarta.ee/xml/ns/jakartaee, 5.0, /javax/servlet/|/org/apache/tomcat/" })
    void servletInContainer(String container, String servlet, String xmlns, String version, String otherApi,
        @TempDir Path dir) throws Exception
    {
        Path webInf = Files.createDirectories(dir.resolve("webapp/WEB-INF"));
        Files.writeString(webInf.resolve("web.xml"), "<web-app xmlns=\"" + xmlns + "\" version=\"" + version + "\">"
            + "<servlet><servlet-name>portal</servlet-name><servlet-class>" + getClass().getPackageName() + '.' + servlet
            + "</servlet-class><init-param><param-name>driverClassName</param-name>"
            + "<param-value>adobe.jdbc.postgresql.PostgreSQLDriver</param-value></init-param>"
            + "<load-on-startup>1</load-on-startup></servlet>"
            + "<servlet-mapping><servlet-name>portal</servlet-name><url-pattern>/*</url-pattern></servlet-mapping>"
            + "<servlet-mapping><servlet-name>default</servlet-name><url-pattern>/arc.html</url-pattern></servlet-mapping>"
            + "</web-app>");
        try (InputStream arc = getClass().getResourceAsStream("/META-INF/resources/arc.html")) {
            Files.copy(arc, dir.resolve("webapp/arc.html"));
        }
        String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(e -> !e.matches(".*(" + otherApi + ").*")).collect(Collectors.joining(File.pathSeparator));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
            getClass().getName() + '$' + container, dir.toString()).directory(dir.toFile())
            .redirectError(dir.resolve("container.log").toFile()).start();
        try {
            String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertNotNull(line, () -> log(dir));
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .cookieHandler(new CookieManager()).build();
            String base = "http://127.0.0.1:" + line + "/portal/";
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(base + "jdbc.html")).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode(), () -> log(dir));
            assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
            assertTrue(page.body().contains("post(\"connect\""));
            assertEquals("PostgreSQL", new JSONObject(get(http, base + "about", 200)).get("Name"));
            String dv = TestDb.url() + ";User=" + TestDb.env("PGTEST_USER") + ";Password=" + TestDb.env("PGTEST_PASSWORD");
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "connect"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(PortalServerTest.form("dv", dv, "sql", "select 'ok' as status")))
                .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("[[\"ok\"]]", new JSONObject(r.body()).getJSONArray("rows").toString(), r.body());

            // The session's recording: its id is the one sessionrecordings names; ending the session deletes it.
            Files.createDirectories(dir.resolve("portal_logs"));
            String none = get(http, base + "sessionrecordings", 404);
            String id = none.substring(none.lastIndexOf(' ') + 1);
            assertEquals("No debug logs found for session: " + id, none);
            Path rec = Files.createFile(dir.resolve("portal_logs/" + id + ".rec"));
            HttpResponse<String> end = http.send(HttpRequest.newBuilder(URI.create(base + "endsession")).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(302, end.statusCode());
            assertTrue(end.headers().firstValue("Location").orElse("").endsWith("/portal/arc.html"));
            assertFalse(Files.exists(rec), () -> log(dir));
            assertTrue(get(http, base + "arc.html", 200).contains("session has ended"));
            assertNotEquals(none, get(http, base + "sessionrecordings", 404), "a new session, a new id");
        } finally {
            p.getOutputStream().close();
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        }
    }

    private static String get(HttpClient http, String url, int status) throws Exception
    {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, r.statusCode(), url + ": " + r.body());
        return r.body();
    }

    private static String log(Path dir)
    {
        try {
            return Files.readString(dir.resolve("container.log"));
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** The child's end: prints the port, serves until its standard input closes. */
    static void serveUntilStdinCloses(int port) throws Exception
    {
        System.out.println(port);
        System.out.flush();
        System.in.readAllBytes();
        System.exit(0);
    }

    /** javax.servlet 4.0: embedded Tomcat 9 on a free loopback port, context /portal. */
    static final class Tomcat9
    {
        public static void main(String[] args) throws Exception
        {
            org.apache.catalina.startup.Tomcat t = new org.apache.catalina.startup.Tomcat();
            t.setBaseDir(args[0]);
            t.getConnector().setPort(0);
            t.getConnector().setProperty("address", "127.0.0.1");
            t.addWebapp("/portal", args[0] + "/webapp");
            t.start();
            serveUntilStdinCloses(t.getConnector().getLocalPort());
        }
    }

    /** jakarta.servlet 5.0: Jetty 11 on a free loopback port, context /portal. */
    static final class Jetty11
    {
        public static void main(String[] args) throws Exception
        {
            org.eclipse.jetty.server.Server s = new org.eclipse.jetty.server.Server(new InetSocketAddress("127.0.0.1", 0));
            s.setHandler(new org.eclipse.jetty.webapp.WebAppContext(args[0] + "/webapp", "/portal"));
            s.start();
            serveUntilStdinCloses(((org.eclipse.jetty.server.ServerConnector) s.getConnectors()[0]).getLocalPort());
        }
    }
}
