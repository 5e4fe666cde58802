package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;

import com.ellefen.portal.api.Caller;

/**
 * POST /quit of the standalone portal: answers success, as PingHandler does; the server then stops
 * accepting requests.
 */
public class QuitHandler extends PingHandler {
  QuitHandler(BaseDriver driver, Caller caller) {
    super(driver, caller);
  }
}
