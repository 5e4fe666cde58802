package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * The URL parser of drivers with no parser of their own. Besides the pairs it takes the server
 * form right after the prefix: //host[:port][/database], the host in brackets for IPv6.
 */
public class BaseURLParserConnectDrivers extends BaseURLParser
{
    public BaseURLParserConnectDrivers()
    {
    }

    @Override
    protected int parseServer(String url, int start, BaseConnectionProperties props) throws SQLException
    {
        if (!url.startsWith("//", start)) {
            return start;
        }
        int end = url.indexOf(';', start);
        end = end < 0 ? url.length() : end;
        String server = url.substring(start + 2, end);
        int slash = server.indexOf('/');
        if (slash >= 0) {
            if (slash + 1 < server.length()) {
                props.setValue("databaseName", server.substring(slash + 1));
            }
            server = server.substring(0, slash);
        }
        int colon = server.lastIndexOf(':');
        if (colon >= 0 && colon > server.lastIndexOf(']')) {
            props.setValue("portNumber", server.substring(colon + 1));
            server = server.substring(0, colon);
        }
        if (server.startsWith("[") && server.endsWith("]")) {
            server = server.substring(1, server.length() - 1);
        }
        if (!server.isEmpty()) {
            props.setValue("serverName", server);
        }
        return end;
    }
}
