/*
 * Deletes the recording file of one debug record when the session that owns it goes away. Each
 * servlet-API-specific listener builds one of these with the record id and logger name and
 * forwards its unbind event to onUnbound with the session id. The file is looked up as the id plus
 * .rec in the portal_logs folder under PathUtil's base directory, the same folder the manager's
 * periodic cleanup scans.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.portal.impl.util.LogMessageBuilder;
import adobe.jdbc.postgresql.util.PathUtil;

import com.ellefen.portal.api.DriverServletListener;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Core session cleanup logic shared by Jakarta (Jk) and Javax (Jx) session listeners.
 */
public class DebugRecordSessionCleanupCore implements DriverServletListener, Serializable {
  private final String loggerName;
  private final UUID debugRecordId;

  public DebugRecordSessionCleanupCore(UUID debugRecordId, String loggerName) {
    this.loggerName = loggerName;
    this.debugRecordId = debugRecordId;
  }

  /**
   * Called when session ends - deletes debug record log file.
   */
  public void onUnbound(String sessionId) {
    // The logger is looked up by name on each call rather than kept in a field, so a session that
    // stores this object carries only a String and a UUID.
    LogMessageBuilder logBuilder = new LogMessageBuilder(Logger.getLogger(loggerName));

    if (logBuilder.isInfoLoggable()) {
      logBuilder.startLogMessage()
          .addLogPair("sessionId", sessionId)
          .log(Level.INFO, "sessionDestroyed");
    }

    Path logsRoot = Paths.get(PathUtil.getBaseDirectory(), "portal_logs");

    try {
      // A missing file is not an error: nothing is deleted and nothing further is logged.
      Path logFile = logsRoot.resolve(debugRecordId + ".rec");
      if (Files.exists(logFile)) {
        Files.delete(logFile);
        if (logBuilder.isInfoLoggable()) {
          logBuilder.startLogMessage()
              .addLogPair("sessionId", sessionId)
              .addLogPair("debugRecordId", debugRecordId.toString())
              .log(Level.FINEST, logFile + " was deleted successfully");
        }
      }
    } catch (Exception e) {
      // Delete failures are logged with the exception instead of reaching the container. One such
      // case is the periodic cleanup removing the file between the exists check and the delete.
      if (logBuilder.isSevereLoggable()) {
        logBuilder.startLogMessage()
            .addLogPair("sessionId", sessionId)
            .addLogPair("DebugRecordId", debugRecordId.toString())
            .addException(e, true)
            .log(Level.SEVERE, "Failed to delete debug record log file "
                + debugRecordId + ".rec from " + logsRoot);
      }
    }
  }

  public UUID getDebugRecordId() {
    return this.debugRecordId;
  }

  public String getLoggerName() {
    return this.loggerName;
  }
}
