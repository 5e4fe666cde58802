package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseConnectionProperties;
import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.base.BaseURLParser;
import adobe.jdbc.postgresql.base.ConnectionFactory;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.util.PathUtil;

import com.ellefen.portal.api.MIME;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
* Manages debug recording sessions and handles session recording lifecycle and export.
*
* <p>The debug record handler parses debug record IDs and passwords from HTTP query parameters, injects
* debug recording settings into driver connection strings, and packages recorded debug data as a ZIP download
* for clients.
*
* <p>Debug recordings capture driver communication for troubleshooting and diagnostics. When a recording
* session is enabled, the handler builds proper file paths and credentials in the connection string.
* Recordings are exported as ZIP archives and cleaned up after download.
*/
public class DebugRecordHandler {
    /**
     * Query parameter key for the debug record session ID.
     */
    public static final String RECORD_ID_KEY = "DebugRecordId";

    /**
     * Query parameter key for the debug record password.
     */
    public static final String RECORD_PASSWORD_KEY = "_DebugRecordPassword";

    /**
     * One day in milliseconds.
     */
    public static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * 100 MB in bytes.
     */
    public static final long MAX_ZIP_BYTES = 1024 * 1024 * 100;

    private BaseDriver driver;

    /**
     * Initializes the debug record handler with a driver instance.
     *
     * @param driver the driver instance
     */
    public DebugRecordHandler(BaseDriver driver) {
        this.driver = driver;
    }

    /**
     * Converts the current debug record to a ZIP archive and returns it as a download response.
     *
     * <p>Extracts the record ID from the URI query parameter, locates the corresponding .rec file,
     * invokes the driver to convert it to ZIP format, and returns the resulting archive as a binary
     * download (200 OK). If the log directory or record file is missing, returns 404 Not Found; if
     * conversion fails, returns 500 Internal Server Error.
     *
     * @param uri the portal-encoded HTTP GET request URI with query parameters
     * @return a ResponseBuilder containing the ZIP archive or an error message
     */
    public ResponseBuilder debugLogResponse(String uri) {
        File logDir = new File(PathUtil.getBaseDirectory(), "portal_logs");
        if (logDir.exists() && logDir.isDirectory()) {
            String recordId;
            String pw = null;
            try {
                Map<String,String> params = parseQuery(uri);
                recordId = params.get(RECORD_ID_KEY);
                pw = params.get(RECORD_PASSWORD_KEY);
            } catch (URISyntaxException ex) {
                recordId = "";
            }
            File recordFile = new File(logDir, recordId + ".rec");

            if (isWithin(logDir, recordFile) && recordFile.exists() && recordFile.isFile()) {
                File out = new File(logDir, "debugRecordLogs.zip");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                driver.commandRecToZip(recordFile.getAbsolutePath(), out.getAbsolutePath(), pw, ps);

                if (out.exists() && (out.length() != 0)) {
                    try {
                        byte[] zipData = Files.readAllBytes(out.toPath());

                        ResponseBuilder response = new ResponseBuilder()
                                .status(200)
                                .contentType(MIME.ZIP)
                                .bytes(zipData);

                        response.header("Content-Disposition", "attachment; filename=\"" + out.getName() + "\"");

                        try {
                            Files.delete(out.toPath());
                        } catch (Exception e) {
                            System.err.println("Failed to delete zip file: " + e.getMessage());
                        }

                        return response;
                    } catch (Exception e) {
                        return new ResponseBuilder()
                                .status(500)
                                .contentType(MIME.TEXT)
                                .text("Error processing ZIP archive: " + e.getMessage());
                    }
                } else {
                    return new ResponseBuilder()
                            .status(500)
                            .contentType(MIME.TEXT)
                            .text("Failed to create ZIP archive: " + baos.toString());
                }
            } else {
                return new ResponseBuilder()
                        .status(404)
                        .contentType(MIME.TEXT)
                        .text("No debug logs found for session: " + recordId);
            }
        } else {
            return new ResponseBuilder().status(404).contentType(MIME.TEXT).text("No debug logs found");
        }
    }

    /**
     * Parses the query parameters from a URI string for debug record session ID and password.
     *
     * <p>Uses TreeMap with case-insensitive ordering to allow flexible parameter naming. Only extracts
     * the debug record ID (`DebugRecordId`) and password (`_DebugRecordPassword`) parameters.
     *
     * @param uri the HTTP URI string with query parameters
     * @return a map containing the extracted debug record parameters
     * @throws URISyntaxException if the URI is malformed
     */
    public static Map<String,String> parseQuery(String uri) throws URISyntaxException {
        String query = new URI(uri).getQuery(); // null if no query string

        // Case-insensitive map so "Email" == "email" == "EMAIL"
        Map<String,String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        if (query != null) {
            for (String param : query.split("&")) {
                // split("=",2) keeps any extra '=' inside the value
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {       // ignore flags like ?flag
                    String k = kv[0];
                    String v = kv[1];
                    if (RECORD_ID_KEY.equalsIgnoreCase(k) ||
                            RECORD_PASSWORD_KEY.equalsIgnoreCase(k))
                        result.put(k, v);   // last one wins for duplicates
                }
            }
        }
        return result;
    }

    /**
     * Enables debug recording in a driver connection string by injecting debug record path and password.
     *
     * <p>Extracts the debug record session ID from the URI query parameters. If logging is enabled in
     * the driver connection settings and a session ID is provided, creates the debug logs directory and
     * appends debug record-related parameters to the connection string.
     *
     * @param driver the driver instance
     * @param uri the HTTP request URI containing debug record parameters
     * @param connStr the base driver connection string
     * @return the modified connection string with debug recording enabled, or unchanged if recording is disabled
     * @throws IOException if creating the logs directory fails
     */
    public static String enableDebugRecord(BaseDriver driver, String uri, String connStr) throws IOException {
        try {
            Map<String, String> headers = parseQuery(uri);
            String recordId = headers.get(RECORD_ID_KEY);
            String connPropsClass = driver.getDriverRootName();
            BaseURLParser parser = ConnectionFactory.loadUrlParser(connPropsClass);

            BaseConnectionProperties props = new BaseConnectionProperties();
            parser.parseURL(driver.getDriverRootName(), connStr, props); // fills props from connStr
            boolean loggingEnabled = props.getBoolean("EnableLogging");

            if (recordId == null || !loggingEnabled) {
                return connStr;
            }

            File logDir = new File(PathUtil.getBaseDirectory(), "portal_logs");
            if (!logDir.exists() && !logDir.mkdirs()) {
                throw new IOException("Failed to create log directory: " + logDir.getAbsolutePath());
            }

            File recordFile = new File(logDir, recordId + ".rec");
            if (!isWithin(logDir, recordFile)) {
                return connStr;
            }
            String recordPath = recordFile.getAbsolutePath();

            StringBuilder sb = new StringBuilder(connStr);
            sb.append(";")
                    .append("DebugRecord")
                    .append("=")
                    .append(recordPath);

            String recordPassword = headers.get("_DebugRecordPassword");
            if (recordPassword != null) {
                sb.append(";")
                        .append("_DebugRecordPassword")
                        .append("=")
                        .append(recordPassword);
            }
            return sb.toString();

        } catch (URISyntaxException | SQLException e) {
            e.printStackTrace();
        }
        return connStr;
    }

    /**
     * Checks whether a file resolves to a location inside the given directory.
     *
     * @param dir the directory
     * @param file the file to check
     * @return true if the file lies inside the directory, false otherwise
     */
    private static boolean isWithin(File dir, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
