package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * Reads a connection URL: the driver's prefix (BaseDriver.getDriverFullName) followed by
 * ';'-separated Key=Value pairs. A value in braces may hold ';' ("}}" stands for '}'); blank
 * parts are skipped. Values from the URL replace those already in the properties.
 */
public class BaseURLParser
{
    public BaseURLParser()
    {
    }

    /**
     * Fills props from url. Returns false, leaving props as they were, when url does not start
     * with the prefix of the driver named root.
     */
    public boolean parseURL(String root, String url, BaseConnectionProperties props) throws SQLException
    {
        String prefix = BaseDriver.urlPrefix(root);
        if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return false;
        }
        parsePairs(url.substring(parseServer(url, prefix.length(), props)), props);
        return true;
    }

    /** Reads what may stand between the prefix and the pairs; returns where the pairs start. */
    protected int parseServer(String url, int start, BaseConnectionProperties props) throws SQLException
    {
        return start;
    }

    protected void parsePairs(String text, BaseConnectionProperties props) throws SQLException
    {
        int i = 0;
        int n = text.length();
        while (i < n) {
            int eq = -1;
            int j = i;
            while (j < n && text.charAt(j) != ';' && text.charAt(j) != '=') {
                j++;
            }
            if (j < n && text.charAt(j) == '=') {
                eq = j;
            }
            if (eq < 0) {
                String part = text.substring(i, j);
                if (!part.trim().isEmpty()) {
                    throw new BaseExceptions().createException(6250, new String[] { part });
                }
                i = j + 1;
                continue;
            }
            String key = text.substring(i, eq).trim();
            StringBuilder value = new StringBuilder();
            j = eq + 1;
            if (j < n && text.charAt(j) == '{') {
                for (j++; j < n; j++) {
                    char c = text.charAt(j);
                    if (c == '}') {
                        if (j + 1 < n && text.charAt(j + 1) == '}') {
                            j++;
                        } else {
                            break;
                        }
                    }
                    value.append(c);
                }
                j++;
                while (j < n && text.charAt(j) != ';') {
                    j++;
                }
            } else {
                int end = text.indexOf(';', j);
                end = end < 0 ? n : end;
                value.append(text, j, end);
                j = end;
            }
            if (key.isEmpty()) {
                throw new BaseExceptions().createException(6250, new String[] { text.substring(i, Math.min(j, n)) });
            }
            props.setValue(key, value.toString());
            i = j + 1;
        }
    }
}
