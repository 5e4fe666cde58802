/*
 * Session attribute listener built on the javax.servlet API, with the same behaviour as its
 * jakarta counterpart. On unbinding, valueUnbound hands the session id, or null when the event has
 * no session, to the shared core, which deletes the record file. The getters delegate to the core,
 * and the manager's default listener class extends this one.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import com.ellefen.portal.api.DriverServletListener;

import java.io.Serializable;
import java.util.UUID;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class DebugRecordSessionCleanupJx implements DriverServletListener, Serializable, HttpSessionBindingListener {
    private final DebugRecordSessionCleanupCore core;

    public DebugRecordSessionCleanupJx(UUID debugRecordId, String loggerName) {
        this.core = new DebugRecordSessionCleanupCore(debugRecordId, loggerName);
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        HttpSession session = event.getSession();
        String sessionId = (session != null ? session.getId() : null);
        core.onUnbound(sessionId);
    }

    public UUID getDebugRecordId() {

        return this.core.getDebugRecordId();
    }

    public String getLoggerName() {

        return this.core.getLoggerName();
    }
}
