/*
 * The listener created by the manager's built-in factory; it adds nothing to the class it extends,
 * so it behaves exactly like it.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import java.util.UUID;

public class DebugRecordSessionCleanup extends DebugRecordSessionCleanupJx {
  public DebugRecordSessionCleanup(UUID debugRecordId, String loggerName) {
    super(debugRecordId, loggerName);
  }
}
