package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RelayHandler
{
    private static final String encodedUrlPrefix = "myyux?44wf|3lnymzgzxjwhtsyjsy3htr4uwtlwjxx4Fzytstrtzx2WJXY2Htssjhytw2Wjhnujx4";
    private static final String encodedAuthHeader = "Gjfwjw%lmud]}SlWi=tq|joHF]\\5lr_r9~xpN8Q_w7qs7]5";

    private final BaseDriver driver;
    private final Caller caller;

    RelayHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    // Relay the http request at url= and return its content (.png or JSON).
    ResponseBuilder serve(String path) throws IOException {
        int k = path.indexOf('?');
        if (k == -1) {
            return null;
        }

        // Supported parameters: url (required), arc_git=true (optional)
        String[] pairs = StringUtil.split(path.substring(k + 1), '&');
        String url = null;
        boolean isArcGit = false;
        for (String param : pairs) {
            if (param.equals("arc_git=true")) {
                isArcGit = true;
            } else if (param.startsWith("url=")) {
                url = param.substring(4);
            }
        }
        if (url == null) {
            return null;
        }

        if (isArcGit) {
            url = decodeText(encodedUrlPrefix) + url;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (isArcGit) {
            conn.setRequestProperty("Authorization", decodeText(encodedAuthHeader));
        }

        ResponseBuilder response = new ResponseBuilder();
        try (final InputStream bdy = conn.getInputStream()) {
            response.writeBody(bdy).setContentType(url.endsWith(".png") ? MIME.PNG : MIME.JSON)
            .setStatus(HttpURLConnection.HTTP_OK);
        }
        return response;
     }

    // Shifts every character down by 5.
    public static String decodeText(String text) {
        char[] chars = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            chars[i] = (char)(Character.codePointAt(text, i) - 5);
        }
        return String.valueOf(chars);
    }
}
