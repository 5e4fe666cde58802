/*
 * Session attribute listener built on the jakarta.servlet API. When the container unbinds it, on
 * invalidation, expiry or attribute removal, valueUnbound passes the session id to the shared
 * core, which deletes the record file. The id is null if the event carries no session. The getters
 * return the core's record id and logger name.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import com.ellefen.portal.api.DriverServletListener;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;
import java.util.UUID;

public class DebugRecordSessionCleanupJk implements DriverServletListener, HttpSessionBindingListener, Serializable {
  private final DebugRecordSessionCleanupCore core;

  public DebugRecordSessionCleanupJk(UUID debugRecordId, String loggerName) {
    this.core = new DebugRecordSessionCleanupCore(debugRecordId, loggerName);
  }

  @Override
  public void valueUnbound(HttpSessionBindingEvent event) {
    HttpSession session = event.getSession();
    String sessionId = (session != null ? session.getId() : null);
    core.onUnbound(sessionId);
  }

  public UUID getDebugRecordId() {
    return core.getDebugRecordId();
  }

  public String getLoggerName() {
    return core.getLoggerName();
  }
}
