package adobe.jdbc.postgresql.base;

import com.ellefen.portal.api.DriverAPI;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of a driver family member, registered with DriverManager by its subclass.
 * Its URL is getDriverFullName() ("jdbc:adobe:postgresql:" for PostgreSQLDriver) followed by
 * ';'-separated Key=Value pairs, or by //host[:port][/database] and then the pairs. The URL's
 * values replace those of the Properties passed in; keys are matched without regard to case.
 */
public abstract class BaseDriver implements Driver, DriverAPI
{
    /** The brand between "jdbc:" and the driver name in the URL. */
    public static final String SUBPROTOCOL = "adobe";

    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;
    private static final int PATCH_VERSION = 0;

    public static void register(BaseDriver driver)
    {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL prefix of the driver named root, e.g. "jdbc:adobe:postgresql:". */
    public static String urlPrefix(String root)
    {
        return "jdbc:" + SUBPROTOCOL + ":" + root.toLowerCase(Locale.ROOT) + ":";
    }

    /** The name in the class names of the driver's parts: "PostgreSQL" for PostgreSQLDriver. */
    @Override
    public String getDriverRootName()
    {
        return ConnectionFactory.getDriverName(this);
    }

    @Override
    public String getDriverFullName()
    {
        return urlPrefix(getDriverRootName());
    }

    /** Property names whose values must not be shown or logged. */
    public String[] getSensitiveParams()
    {
        return new String[0];
    }

    /** Property names whose values are file paths. */
    public String[] getPathParams()
    {
        return new String[0];
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        String prefix = getDriverFullName();
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Opens a connection, or returns null for a URL of another driver. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties props = parse(url, info);
        if (props == null) {
            return null;
        }
        // Without a LoginTimeout of its own the login waits as DriverManager.setLoginTimeout says.
        if (props.getValue("loginTimeout") == null && DriverManager.getLoginTimeout() > 0) {
            props.setValue("loginTimeout", Integer.toString(DriverManager.getLoginTimeout()));
        }
        BaseConnection connection = ConnectionFactory.createConnectionFor(this);
        connection.open(props);
        return connection;
    }

    /** The properties of url and info, null when the URL is not this driver's. */
    private BaseConnectionProperties parse(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }
        BaseConnectionProperties props = new BaseConnectionProperties();
        if (info != null) {
            props.putAll(info);
        }
        String root = getDriverRootName();
        ConnectionFactory.loadUrlParser(root).parseURL(root, url, props);
        return props;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        BaseConnectionProperties props = parse(url, info);
        AbstractPgConnection impl = ConnectionFactory.loadConnectionImpl(getDriverRootName());
        if (props == null || impl == null) {
            return new DriverPropertyInfo[0];
        }
        return impl.getDriverPropertyInfos().toArray(props);
    }

    @Override
    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    public int getPatchVersion()
    {
        return PATCH_VERSION;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger()
    {
        return Logger.getLogger(getClass().getPackage().getName());
    }
}
