package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import adobe.jdbc.postgresql.util.ResourceProperties;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Properties;

public class AboutHandler
{
    private final BaseDriver driver;
    private final Caller caller;
    private final String driverRootName;
    private final int buildId;

    AboutHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
        this.driverRootName = driver.getDriverRootName();
        int build;
        try {  // build id from the driver's .properties resource
            ResourceProperties deviceOps
                = new ResourceProperties(driver.getClass(), driverRootName.toLowerCase() + ".properties");
            Properties props = deviceOps.load();
            String bid = props.getProperty("buildid");
            build = StringUtil.isEmpty(bid) ? 0 : Integer.parseInt(bid);
        } catch(Exception ignored) {
            build = 0;
        }
        this.buildId = build;
    }

    // GET /about
    ResponseBuilder buildAboutResponse()
        throws IOException
    {
        // Gets the location of the portal binary that is loaded
       String location = new File(
           URLDecoder.decode(
               HttpRequestHandler.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8")
           )
           .getAbsolutePath();
        String version = String.valueOf(driver.getMajorVersion()) + '.' + driver.getMinorVersion() + '.' + driver.getPatchVersion() + '.' + buildId;
        JSONArray years = new JSONArray();
        years.put(2019);
        years.put(Calendar.getInstance().get(Calendar.YEAR));

        JSONObject about = new JSONObject();
        about.put("Name", driverRootName);
        about.put("Version", version);
        about.put("Location", location);
        about.put("CopyrightYears", years);
        return new ResponseBuilder().setStatus(HttpURLConnection.HTTP_OK).setContentType(MIME.JSON).setJson(about);
    }
}
