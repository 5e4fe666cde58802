package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;

import org.json.JSONObject;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * POST /readFile of the standalone portal: the text of the local file named by parameter "file",
 * for options that take a file's content.
 */
public class ReadFileHandler {
  private final BaseDriver driver;
  private final Caller caller;

  ReadFileHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handleRequest(Map<String, String> urlParameters) {
    String file = urlParameters.get("file");
    JSONObject result = new JSONObject().put("file", file);
    int status = 200;
    if (StringUtil.isEmpty(file)) {
      status = 400;
      result.put("success", false).put("error", "No file given");
    } else {
      try {
        result.put("content", new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        result.put("success", true);
      } catch (IOException | RuntimeException e) {
        status = 404;
        result.put("success", false).put("error", e.toString());
      }
    }
    return new ResponseBuilder()
    .status(status)
    .mimeType(MIME.JSON)
    .json(result);
  }
}
