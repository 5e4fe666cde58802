package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.ResponseAPI;

import java.util.Map;

/**
 * POST /execute: runs the request's SQL for a driver that keeps a cached connection for its UI
 * (DriverAPI.getCachedConnection), the way /connect runs it. A driver without one answers 400.
 */
public class ExecuteHandler {
  private final BaseDriver driver;
  private final Caller caller;

  ExecuteHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseAPI execute(Map<String, String> urlParameters, String path) {
    if (driver.getCachedConnection() == null) {
      return new ResponseBuilder()
      .status(400)
      .mimeType(MIME.TEXT)
      .content("POST /execute not implemented");
    }
    return new SqlQueryHandler(driver, caller).executeSql(urlParameters, path);
  }
}
