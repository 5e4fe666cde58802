package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.util.Map;

/**
 * POST /ping of the standalone portal: the page's keep-alive (the server extends its expiry before
 * calling this).
 */
public class PingHandler {
  private final BaseDriver driver;
  private final Caller caller;

  PingHandler(BaseDriver driver, Caller caller) {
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
