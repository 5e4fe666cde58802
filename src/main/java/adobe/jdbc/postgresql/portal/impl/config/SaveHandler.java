package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;

import org.json.JSONObject;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.util.Map;

/**
 * POST /save of the standalone portal: hands the connection string the page built (parameter dv)
 * to the program that started the portal, by printing it on standard output.
 */
public class SaveHandler {
  private final BaseDriver driver;
  private final Caller caller;

  SaveHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handleRequest(Map<String, String> urlParameters) {
    String dv = urlParameters.get("dv");
    if (StringUtil.isEmpty(dv)) {
      return new ResponseBuilder()
      .status(400)
      .mimeType(MIME.JSON)
      .json(new JSONObject().put("success", false).put("error", "No connection string (dv) to save"));
    }
    System.out.println(dv);
    System.out.flush();
    return new ResponseBuilder()
    .status(200)
    .mimeType(MIME.JSON)
    .json(new JSONObject().put("success", true).put("dv", dv));
  }
}
