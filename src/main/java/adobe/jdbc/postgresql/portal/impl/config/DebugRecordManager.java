/*
 * Routes portal HTTP requests to a reflectively created driver and gives each session a debug
 * record id and password. A servlet calls initialize once. It picks the driver, reads the size,
 * age and threshold limits from system properties, and starts a single-thread scheduler that runs
 * cleanupLogFiles at once and then every maxAgeMillis. For each GET or POST, handleRequest ensures
 * the session holds the record id and password, appends them to the query string and forwards the
 * call to the driver. It then copies the status, headers and body back. The request counter and
 * the scheduler are shared by all request threads, and destroy stops the scheduler.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.LogMessageBuilder;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.util.PathUtil;

import com.ellefen.portal.api.LoggerAPI;
import com.ellefen.portal.api.ResponseAPI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance belongs to each servlet. handleRequest uses driver, logBuilder and cleanupExecutor
 * without null checks, so initialize must have completed first.
 */
public class DebugRecordManager {

    /** Factory interface for creating session cleanup listeners */
    public interface SessionCleanupFactory {
        /**
         * Called only when a session on a debug path has no record id yet. The returned object is
         * stored as the session attribute debugRecordCleanup, which ties the end of the session to
         * that record id.
         */
        Object create(UUID debugRecordId, String loggerName);
    }

    /** Abstracts session operations for both Jakarta and Javax */
    public interface SessionWrapper {
        String getId();

        Object getAttribute(String name);

        void setAttribute(String name, Object value);

        void invalidate();
    }

    /** Abstracts request operations for both Jakarta and Javax */
    public interface RequestWrapper {
        /**
         * Both servlet implementations call the container's getSession, which creates a session
         * when none exists, so handleRequest can always read and write attributes.
         */
        SessionWrapper getSession();

        String getRequestUri();

        String getQueryString();

        int getContentLength();

        InputStream getInputStream() throws IOException;

        String getContextPath();
    }

    /** Abstracts response operations for both Jakarta and Javax */
    public interface ResponseWrapper {
        void setStatus(int status);

        void setHeader(String name, String value);

        void setContentType(String type);

        OutputStream getOutputStream() throws IOException;

        Writer getWriter() throws IOException;

        void flushBuffer() throws IOException;

        void sendRedirect(String location) throws IOException;
    }

    /**
     * The default builds the Javax-based listener. Each servlet's init replaces it after
     * initialize returns. A lambda, so the Javax class is linked only when it is called.
     */
    private SessionCleanupFactory sessionFactory = (id, name) -> new DebugRecordSessionCleanup(id, name); // default

    /**
     * Created by reflection in initialize; receives every forwarded GET and POST except POST
     * /ping.
     */
    private BaseDriver driver;
    private LoggerAPI logBuilder;
    /**
     * The prefix plus the driver's simple class name; it is handed to each cleanup listener so
     * that the listener logs under the same logger.
     */
    private String loggerName;
    /**
     * Serves as both the age limit for deleting files and the period of the scheduled cleanup. The
     * default is 24*60*60*1000 = 86,400,000 ms.
     */
    private long maxAgeMillis;
    /**
     * Files larger than this are deleted during cleanup. The default is 100*1024*1024 =
     * 104,857,600 bytes.
     */
    private long maxSizeBytes;
    /**
     * Counts debug-path requests since the last request-triggered cleanup; it is read and reset
     * only inside synchronized(this).
     */
    private int requestCount = 0;
    /**
     * A value of -1 turns off request-triggered cleanup but leaves the scheduled runs in place. 0
     * or any other negative value makes every debug request submit a cleanup, because the counter
     * is always at least 1 when compared.
     */
    private int cleanupThreshold;
    private final int defaultCleanupThreshold = 1000;
    /**
     * Has a single worker thread, so scheduled and request-triggered cleanups run one after
     * another, never at the same time.
     */
    private ScheduledExecutorService cleanupExecutor;
    /**
     * initialize appends the driver's simple class name to this prefix to form loggerName.
     */
    public static final String LOGGER_PREFIX = "datadirect.portal.servlet.";

    /**
     * Initializes the manager with property overrides and driver detection.
     */
    public void initialize(String driverClassName, Class<?> servletClazz)
        throws Exception {
        // A null or empty init parameter falls back to scanning the servlet's own JAR. If that
        // finds nothing, initialize throws, and the servlet's init wraps the exception in a
        // ServletException.
        if (driverClassName == null || driverClassName.isEmpty()) {
            driverClassName = findDriverClassName(servletClazz);
            if (driverClassName == null) {
                throw new IllegalStateException(
                    "Unable to automatically find the driver class and driverClassName was not specified in the servlet configuration.");
            }
        }

        // Create driver instance
        Class<?> clazz = Class.forName(driverClassName);
        // The class needs a no-argument constructor that can be called from here, and it must
        // extend BaseDriver, or the cast throws ClassCastException.
        Constructor<?> ctor = clazz.getDeclaredConstructor();
        driver = (BaseDriver) ctor.newInstance();

        // Initialize logger
        loggerName = LOGGER_PREFIX + driver.getClass().getSimpleName();
        // The logger name depends on the concrete driver, e.g. a driver class Foo logs under the
        // prefix followed by Foo.
        Logger baseLogger = Logger.getLogger(loggerName);
        logBuilder = new LogMessageBuilder(baseLogger);

        // Load configuration with property overrides
        maxSizeBytes = getLongProperty("ELLEFEN_RECORDING_FILESIZE_LIMIT",
                                       100 * 1024 * 1024);
        // Values that cannot be parsed fall back to the defaults, e.g. a size property set to abc
        // yields 104,857,600.
        maxAgeMillis = getLongProperty("ELLEFEN_RECORDING_FILEAGE_LIMIT",
                                       24 * 60 * 60 * 1000);
        cleanupThreshold = getIntProperty(
            "ELLEFEN_RECORDING_CLEANUP_AFTER_N_REQUESTS",
            defaultCleanupThreshold);

        if (logBuilder.isFinestLoggable())
            logBuilder.startLogMessage()
                .addLogPair("maxSizeBytes", maxSizeBytes)
                .addLogPair("maxAgeMillis", maxAgeMillis)
                .addLogPair("cleanupThreshold", cleanupThreshold)
                .log(Level.INFO, "Servlet Initialized");

        // Schedule cleanup task
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs a cleanup at once on the worker thread. The period equals
        // maxAgeMillis, so an age limit of zero or less makes scheduleAtFixedRate throw
        // IllegalArgumentException, and initialize fails.
        cleanupExecutor.scheduleAtFixedRate(this::cleanupLogFiles, 0,
            maxAgeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Affects only sessions created after the call; listeners already stored in sessions keep the
     * type they were built with.
     */
    public void setSessionFactory(SessionCleanupFactory factory) {
        this.sessionFactory = factory;
    }

    /**
     * Does nothing when initialize stopped before the scheduler was created, e.g. when loading the
     * driver failed. shutdownNow interrupts a running cleanup and drops any queued ones.
     */
    public void destroy() {
        if (cleanupExecutor != null)
            cleanupExecutor.shutdownNow();
    }

    /**
     * Common request handling logic for both GET and POST.
     */
    public void handleRequest(RequestWrapper request, ResponseWrapper response,
        boolean isPost) throws IOException {

        // The session is fetched first for every request, so even a ping creates a session through
        // the servlet wrappers.
        SessionWrapper session = request.getSession();
        UUID debugRecordId = null;
        UUID debugRecordPassword = null;
        String path = getRequestPath(request);
        // A POST to /ping returns a fixed JSON body and never reaches the driver or the record
        // attributes. A GET to /ping falls through to the driver like any other path.
        if (isPost && path.startsWith("/ping")) {
            response.setContentType("application/json");
            response.setStatus(200);
            response.getWriter().write("{\"success\":true}");
            response.flushBuffer();
            return;
        }

        // Handle DebugRecord logic
        // DebugRecord requests should have a debugRecordId parameter
        boolean needsDebugRecord = HttpRequestHandler
            .isDebugPath(path);

        // The id and password are created together, only when the session has no id yet, so later
        // requests in the same session reuse both. The cleanup listener is bound at the same
        // moment.
        if (needsDebugRecord) {
            debugRecordId = (UUID) session.getAttribute("DebugRecordId");
            // Both casts assume the attributes were stored by this method as UUIDs. The request
            // logs record only whether a password exists, as encrypted, never its value.
            debugRecordPassword = (UUID)session.getAttribute("_DebugRecordPassword");
            if (null == debugRecordId) {
                debugRecordId = UUID.randomUUID();
                session.setAttribute("DebugRecordId", debugRecordId);
                // Both servlet factories return an HttpSessionBindingListener, so the container
                // calls it when the session ends or this attribute is removed.
                session.setAttribute("debugRecordCleanup",
                    sessionFactory.create(debugRecordId, loggerName));
                debugRecordPassword = UUID.randomUUID();
                session.setAttribute("_DebugRecordPassword", debugRecordPassword);
            }
        }

        // General request log for non /ping requests
        if (logBuilder.isInfoLoggable())
            logBuilder.startLogMessage()
                .addLogPair("sessionId", session.getId())
                .addLogPair("uri", request.getRequestUri())
                .addLogPair("DebugRecordId",
                    debugRecordId != null ? debugRecordId.toString()
                        : null)
                .addLogPair("encrypted", debugRecordPassword != null)
                .log(Level.INFO,
                    (isPost ? "doPost" : "doGet") + " request received");

        // In FINE log more details about the request.
        if (logBuilder.isFineLoggable())
            logBuilder.startLogMessage()
                .addLogPair("driver", driver.getClass().getName())
                .log(Level.FINE, (isPost ? "doPost" : "doGet") + " details");

        // In FINER/FINE, log the payload length
        if (isPost && logBuilder.isFinerLoggable())
            logBuilder.startLogMessage()
                .addLogPair("payloadLength", request.getContentLength())
                .log(Level.FINER, "doPost payload");
        else if (!isPost && logBuilder.isFineLoggable())
            logBuilder.startLogMessage()
                .addLogPair("sessionId", session.getId())
                .addLogPair("DebugRecordId", debugRecordId)
                .addLogPair("driver", driver.getClass().getName())
                .log(Level.FINE, "doGet details");

        // Build target URI with DebugRecordId
        String targetUri = buildTargetUri(request, path, debugRecordId,debugRecordPassword);
        // Handle /endsession
        if (!isPost && targetUri.startsWith("/endsession")) {
            // Invalidation unbinds the cleanup listener, which deletes the record file. The client
            // is then redirected to arc.html under the context path, and the driver is never
            // called.
            session.invalidate();
            response.sendRedirect(request.getContextPath() + "/arc.html");
            return;
        }
        // Execute driver request
        ResponseAPI rs = isPost
            ? driver.executePostForUI(targetUri,
                ResponseBuilder.readAll(request.getInputStream()))
            : driver.executeGetForUI(targetUri);

        // Logs the text null when either the driver response or its entity is missing.
        if (logBuilder.isFineLoggable())
            logBuilder.startLogMessage()
                .addLogPair("sessionId", session.getId())
                .addLogPair("rs", rs != null ? rs.getClass().getSimpleName() : "null")
                .addLogPair("entity length", rs != null && rs.getEntity() != null ? rs.getEntity().length : "null")
                .log(Level.FINE, (isPost ? "doPost" : "doGet") + " more details");

        if (rs != null) {
            Map<String, String> headers = rs.getHeaders();
            // The driver's header map is changed in place: the MIME type is added as Content-Type,
            // replacing any existing entry.
            headers.put("Content-Type", rs.getMIME());

            int statusCode = rs.getStatus();
            if (logBuilder.isInfoLoggable())
                logBuilder.startLogMessage()
                    .addLogPair("sessionId", session.getId())
                    .addLogPair("Status code", statusCode)
                    .addLogPair("MIME type", rs.getMIME())
                    .log(Level.INFO,
                        (isPost ? "doPost" : "doGet") + " response");

            // Status and headers are set before the body is written and flushed, because
            // flushBuffer commits the response and later changes would be lost.
            response.setStatus(statusCode);
            copyHeaders(headers, response);
            ResponseBuilder.write(response.getOutputStream(), new Object[]{rs.getEntity()});
            response.flushBuffer();
        } else {
            if (logBuilder.isWarningLoggable())
                logBuilder.startLogMessage()
                    .addLogPair("sessionId", session.getId())
                    .addText("No response returned from driver.")
                    .log(Level.WARNING,
                        (isPost ? "doPost" : "doGet") + " response (400)");

            // A null driver response becomes status 400 with a plain-text message.
            response.setStatus(400);
            response.getWriter().write("No response from driver.\n");
        }

        // Trigger cleanup if needed
        if (needsDebugRecord && cleanupThreshold != -1) {
            // Runs only after a response was written. A driver exception ends the method earlier,
            // so that request is not counted. For example, with the default threshold of 1000, the
            // 1000th debug request submits one cleanup and resets the counter to 0.
            synchronized (this) {
                requestCount++;
                if (requestCount >= cleanupThreshold) {
                    // The submitted run shares the single worker thread with the scheduled one, so
                    // it waits if a cleanup is already running.
                    cleanupExecutor.submit(this::cleanupLogFiles);
                    requestCount = 0;
                }
            }
        }
    }

    /** Extracts path relative to servlet context. */
    private String getRequestPath(RequestWrapper request) {
        // Strips the context path by its length, e.g. URI /app/debug/x with context /app gives
        // /debug/x. In the root context the context path is empty and the URI is returned
        // unchanged.
        String uri = request.getRequestUri();
        String ctx = request.getContextPath();
        if (ctx != null && !ctx.isEmpty())
            uri = uri.substring(ctx.length());
        return uri;
    }

    /** Builds target URI with DebugRecordId parameter while preserving existing query params. */
    private String buildTargetUri(RequestWrapper request, String path,
        UUID debugRecordId, UUID debugRecordPassword) {
        // The container returns the raw, still URL-encoded query string, so parameters are
        // compared and copied without decoding.
        String qs = request.getQueryString();
        List<String> params = new ArrayList<>();

        // Add existing parameters except debugRecordId
        if (qs != null && !qs.isEmpty()) {
            // A client-supplied DebugRecordId, matched case-insensitively on its name plus '=', is
            // dropped and logged, so the driver sees only the session's id. E.g.
            // a=1&debugrecordid=X with id U and password P becomes
            // path?a=1&DebugRecordId=U&_DebugRecordPassword=P.
            for (String param : qs.split("&")) {
                if (!param
                    .toLowerCase().startsWith(("DebugRecordId").toLowerCase() + "=")) {
                    params.add(param);
                } else if (logBuilder.isWarningLoggable()) {
                    logBuilder.startLogMessage()
                        .addLogPair("sessionId", request.getSession().getId())
                        .addLogPair("queryString", qs)
                        .addText(
                            "Attempted to use custom debugRecordId parameter")
                        .log(Level.WARNING, "debugRecordId parameter removed");
                }
            }
        }

        // Add DebugRecordId parameter
        if (null != debugRecordId)
            params.add("DebugRecordId=" + debugRecordId);
        if (null != debugRecordPassword)
            params.add("_DebugRecordPassword=" + debugRecordPassword);
        // With no query string and no record id, as on non-debug paths, the path is returned with
        // no '?'.
        return params.isEmpty() ? path
            : path + "?" + String.join("&", params);
    }

    /** Copies response headers to the servlet response. */
    private void copyHeaders(Map<String, String> headers,
        ResponseWrapper response) throws IOException {
        // Entries with a null key are skipped because setHeader needs a name; values are passed
        // through as they are.
        for (var e : headers.entrySet()) {
            String k = e.getKey();
            if (k != null)
                response.setHeader(k, e.getValue());
        }
    }

    /** Auto-detects driver class by scanning the classes of the servlet's JAR. */
    private String findDriverClassName(Class<?> servletClazz) throws IOException {
        // Candidates are loaded through the thread context class loader, while the JAR to scan
        // comes from the servlet class's code source.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL loc = servletClazz.getProtectionDomain().getCodeSource()
            .getLocation();

        // Scanning happens only when the servlet class was loaded from a location ending in .jar.
        // A classes directory returns null, and initialize then throws.
        if (loc == null || !loc.getPath().endsWith(".jar"))
            return null;

        try (JarInputStream jar = new JarInputStream(loc.openStream())) {
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                // Entry names become class names by turning slashes into dots, e.g.
                // a/b/MyDriver.class becomes a.b.MyDriver. The first non-interface java.sql.Driver
                // implementation in JAR order is chosen.
                if (entry.getName().endsWith(".class")) {
                    String className = entry.getName().replace("/", ".")
                        .replace(".class", "");
                    try {
                        Class<?> clazz = loader.loadClass(className);
                        if (Driver.class.isAssignableFrom(clazz) && !clazz.isInterface())
                            return className;
                    } catch (NoClassDefFoundError | ClassNotFoundException ex) {
                        // Skip classes that can't be loaded - continue searching
                        continue;
                    }
                }
            }
            return null; // No driver class found
        }
    }

    /** Deletes log files that exceed age or size limits. */
    private void cleanupLogFiles() {
        try {
            // Only the top level of portal_logs under PathUtil's base directory is scanned. If the
            // folder is missing, the run does nothing.
            Path logDir = Paths.get(PathUtil.getBaseDirectory(), "portal_logs");
            if (Files.exists(logDir) && Files.isDirectory(logDir)) {
                // Files.list holds an open directory handle, which the try-with-resources closes.
                try (var files = Files.list(logDir)) {
                files.forEach(file -> {
                    // Each file has its own try, so a failure on one file is logged at SEVERE and
                    // the remaining files are still checked.
                    try (FileInputStream fis = new FileInputStream(
                        file.toFile())) {
                        BasicFileAttributes attrs = Files.readAttributes(file,
                            BasicFileAttributes.class);
                        // Age counts from the creation time the filesystem reports. E.g. with the
                        // default limit, a file created 25 hours ago is 90,000,000 ms old, which
                        // exceeds 86,400,000, so it is deleted.
                        long age = System.currentTimeMillis()
                            - attrs.creationTime().toMillis();
                        long size = Files.size(file);

                        // Either limit alone triggers deletion. When both apply, the log message
                        // gives the age reason.
                        boolean deleteByAge = age > maxAgeMillis;
                        boolean deleteBySize = size > maxSizeBytes;

                        if (deleteByAge || deleteBySize) {
                            // Atomic deletion: rename then delete
                            Path temp = file.resolveSibling(
                                file.getFileName().toString() + ".delete");
                            // The file is first renamed to its name plus .delete in the same
                            // folder, and that renamed file is then deleted. ATOMIC_MOVE throws if
                            // the filesystem cannot rename atomically, and that exception lands in
                            // the per-file catch.
                            Files.move(file, temp,
                                StandardCopyOption.ATOMIC_MOVE);
                            if (!Files.deleteIfExists(temp))
                                logBuilder.startLogMessage()
                                    .addLogPair("file", file.toString())
                                    .addText("Failed to delete log file")
                                    .log(Level.WARNING,
                                        "Log file deletion failed");

                            logBuilder.startLogMessage()
                                .addLogPair("file", file.toString())
                                .addText(deleteByAge
                                    ? "File is older than max allowed age of "
                                    + maxAgeMillis + " milliseconds"
                                    : "File is larger than max allowed size of "
                                    + maxSizeBytes + " bytes")
                                .log(Level.INFO, "File deleted automatically");
                        }
                    } catch (Exception e) {
                        logBuilder.startLogMessage()
                            .addLogPair("file", file.toString())
                            .addText("Error during file cleanup")
                            .addLogPair("exception", e.getMessage())
                            .log(Level.SEVERE, "File cleanup error");
                    }
                });
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-file loop, such as an unreadable folder. An
            // exception escaping a scheduleAtFixedRate task would cancel all later runs.
            logBuilder.startLogMessage()
                .addText("Error during log file cleanup")
                .addLogPair("exception", e.getMessage())
                .log(Level.SEVERE, "Log file cleanup failed");
        }
    }

    /** Gets long property with fallback to default value. */
    private long getLongProperty(String key, long defaultValue) {
        try {
            // When the property is absent, the default is turned into a string and parsed back. A
            // non-numeric value throws NumberFormatException, and the default is returned instead.
            return Long
                .parseLong(System.getProperty(key, String.valueOf(defaultValue)));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /** Gets int property with fallback to default value. */
    private int getIntProperty(String key, int defaultValue) {
        try {
            // Uses the same scheme as getLongProperty. Values outside the int range, such as
            // 3000000000, also fall back to the default.
            return Integer
                .parseInt(System.getProperty(key, String.valueOf(defaultValue)));
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
