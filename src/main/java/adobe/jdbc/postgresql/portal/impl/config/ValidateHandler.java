package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import org.json.JSONObject;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.IssueAPI;
import com.ellefen.portal.api.MIME;
import com.ellefen.portal.api.ResponseAPI;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * POST /validate: checks a configuration through the driver's configuration manager
 * (DriverAPI.getDriverProperties) and lists the issues it finds. A driver without one answers
 * 400 with the reason DriverAPI gives.
 */
public class ValidateHandler {
  private final BaseDriver driver;
  private final Caller caller;

  ValidateHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseAPI validate(Map<String, String> urlParameters) throws IOException {
    Map<String, IssueAPI> issues = new TreeMap<>();
    try {
      driver.getDriverProperties(urlParameters.get("dv"), issues);
    } catch (IllegalArgumentException e) {
      return new ResponseBuilder()
      .status(400)
      .mimeType(MIME.TEXT)
      .content(e.getMessage());
    }
    JSONObject result = new JSONObject().put("success", issues.isEmpty());
    for (Map.Entry<String, IssueAPI> issue : issues.entrySet()) {
      result.append("issues", issue.getKey() + ": " + issue.getValue());
    }
    return new ResponseBuilder()
    .status(200)
    .mimeType(MIME.JSON)
    .json(result);
  }
}
