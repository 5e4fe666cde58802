package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.util.Map;

/**
 * POST /quit of the standalone portal: answers success; the server then stops accepting requests.
 */
public class QuitHandler {
  private final BaseDriver driver;
  private final Caller caller;

  QuitHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handleRequest(Map<String, String> urlParameters) {
    return new ResponseBuilder()
    .status(200)
    .mimeType(MIME.JSON)
    .content("{\"success\":true}");
  }
}
