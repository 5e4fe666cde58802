package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONObject;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;

public class DiagnosticsHandler
{
    private final BaseDriver driver;
    private final Caller caller;

    DiagnosticsHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder serve(String path) {
        JSONObject json = new JSONObject();
        JSONObject li1 = new JSONObject();
        JSONObject li3 = new JSONObject();
        JSONObject li2 = new JSONObject();
        json.put("JVM Status", li1);
        json.put("Third-Party Components", li3);
        json.put("System Properties", li2);

        li1.put("Available Processors", Runtime.getRuntime().availableProcessors());
        // rather than using raw bytes, convert to megabytes or gigabytes
        li1.put("Free Memory", formatBytes(Runtime.getRuntime().freeMemory()));
        li1.put("Total Memory", formatBytes(Runtime.getRuntime().totalMemory()));
        li1.put("Maximum Memory", formatBytes(Runtime.getRuntime().maxMemory()));

        // list of all properties in the system
        Map<String, Object> map = new TreeMap<>();  // order properties by alphabet.
        for (Map.Entry<Object, Object> prop : System.getProperties().entrySet()) {
            map.put(prop.getKey().toString(), prop.getValue());
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            li2.put(entry.getKey(), entry.getValue().toString());
        }

        String[] packages = driver.getThirdPartyComponents(caller);
        for (String key : packages) {
            li3.put(key, "");
        }
        return new ResponseBuilder().setContentType(MIME.JSON).setJson(json).setStatus(200);
    }

    private static final BigDecimal GIGABYTE = new BigDecimal(1000 * 1000 * 1000);
    private static final BigDecimal MEGABYTE = new BigDecimal(1000 * 1000);
    private static String formatBytes(long bytes) {
        if (bytes >= GIGABYTE.longValue()) {
            return new BigDecimal(bytes).divide(GIGABYTE).setScale(1, RoundingMode.HALF_UP).toPlainString()
                + " gigabytes";
        } else if (bytes >= MEGABYTE.longValue()) {
            return new BigDecimal(bytes).divide(MEGABYTE).setScale(1, RoundingMode.HALF_UP).toPlainString()
                + " megabytes";
        } else {
            return String.format("%,d", bytes) + " bytes";
        }
    }
}
