/*
 * Answers a portal configuration request with a fixed JSON success body. When the safari parameter
 * is exactly "true", it first writes PortalServer's maximum expiry seconds into the caller's
 * parameter map as timeout.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.util.Map;

public class ConfigRequestHandler {
  private final BaseDriver driver;
  private final Caller caller;

  ConfigRequestHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handleRequest(Map<String, String> urlParameters) {
    // The map must be mutable, because a timeout entry of "3600" is written into it here.
    if ("true".equals(urlParameters.get("safari"))) {
      //Safari gets the longest server timeout.
      urlParameters.put("timeout", Integer.toString(PortalServer.MAX_EXPIRY_SECONDS));
    }
    // Status is 200 whatever the parameters hold.
    return new ResponseBuilder()
    .status(200)
    .mimeType(MIME.JSON)
    .content("{\"success\":true}");
  }

  @SuppressWarnings("unused")
  private boolean isSafari(Map<String, String> urlParameters) {
    // Uses the same exact, case-sensitive "true" test as handleRequest.
    return "true".equals(urlParameters.get("safari"));
  }
}
