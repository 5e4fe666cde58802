package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.PostgreSQLDriver;
import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseConnectionProperties;
import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.base.BaseURLParser;
import adobe.jdbc.postgresql.base.ConnectionFactory;
import adobe.jdbc.postgresql.base.TypeCasts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * The common part of the driver's data sources: the standard properties, connections through the
 * driver (plain, pooled and XA), and the JNDI reference that BaseReferenceLoader reads back. The
 * subclass adds its connection options through implGetPropertyNameValuePairs and implAddProperties.
 */
public abstract class BaseDataSource
    implements DataSource, ConnectionPoolDataSource, XADataSource, Referenceable, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The system property naming the file of data-source defaults. */
    public static final String PROPERTIES_FILE_PROPERTY = "ELLEFEN.connectionPropertiesFile";

    static final String REFERENCE_LOADER = "adobe.jdbcx.postgresql.postcore.PostCoreReferenceLoader";

    /**
     * Defaults for a new data source, from the file named by the system property
     * ELLEFEN.connectionPropertiesFile, with upper-case keys; empty when there is none.
     */
    protected transient Properties connectionPropertiesFile = loadPropertiesFile();

    private String description;
    private String serverName;
    private int portNumber;
    private String databaseName;
    private String user;
    private String password;
    private int loginTimeout;
    private transient PrintWriter logWriter;

    public static String getSubProtocolPrefix()
    {
        return BaseDriver.SUBPROTOCOL;
    }

    private static Properties loadPropertiesFile()
    {
        Properties upper = new Properties();
        String file = System.getProperty(PROPERTIES_FILE_PROPERTY);
        if (file == null || file.isEmpty())
            return upper;
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            read.load(in);
        } catch (IOException | SecurityException e)
        {
            return upper;
        }
        for (String key : read.stringPropertyNames())
            upper.setProperty(key.toUpperCase(), read.getProperty(key));
        return upper;
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public String getDatabaseName() { return databaseName; }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public abstract void setKeyPassword(String keyPassword);
    public abstract boolean getValidateServerCertificate();
    public abstract void setValidateServerCertificate(boolean validate);
    public abstract String getHostNameInCertificate();
    public abstract void setHostNameInCertificate(String hostName);

    /** Adds the subclass's connection options to the reference. */
    protected abstract void implAddProperties(Reference ref);

    /** The subclass's connection options as "name=value;name={value}", braced as in a URL. */
    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    public Connection getConnection() throws SQLException
    {
        return connect(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        return connect(user, password);
    }

    public PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(user, password);
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        return ConnectionFactory.classCreator.createPooledConnection(connect(user, password));
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return getXAConnection(user, password);
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        BaseConnection con = connect(user, password);
        return ConnectionFactory.classCreator.createConnectionCore(
            ConnectionFactory.classCreator.createXAConnection(con), con);
    }

    /**
     * Opens a physical connection through the driver. The URL is the driver's bare prefix; the
     * server, port, database, user, password and the subclass's options go as properties.
     */
    protected BaseConnection connect(String user, String password) throws SQLException
    {
        Properties props = new Properties();
        put(props, "serverName", serverName);
        if (portNumber > 0)
            put(props, "portNumber", Integer.toString(portNumber));
        put(props, "databaseName", databaseName);
        put(props, "user", user);
        put(props, "password", password);
        if (loginTimeout > 0)
            put(props, "loginTimeout", Integer.toString(loginTimeout));

        BaseDriver driver = new PostgreSQLDriver();
        String url = driver.getDriverFullName();
        // The subclass's pairs are read as the URL's are, so a value in braces may hold ';'.
        String pairs = implGetPropertyNameValuePairs();
        BaseConnectionProperties options = new BaseConnectionProperties();
        new BaseURLParser().parseURL(driver.getDriverRootName(), url + (pairs == null ? "" : pairs), options);
        for (String key : options.keys())
            put(props, key, options.getValue(key));

        Connection con = driver.connect(url, props);
        if (con == null)
            throw ForwardingWrapper.EXCEPTIONS.createException(6282, new String[] { url });
        return (BaseConnection) con;
    }

    private static void put(Properties props, String name, String value)
    {
        if (value != null && !value.isEmpty())
            props.setProperty(name, value);
    }

    /** The JNDI reference of this data source, with PostCoreReferenceLoader as its factory. */
    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(getClass().getName(), REFERENCE_LOADER, null);
        add(ref, "description", description);
        add(ref, "serverName", serverName);
        add(ref, "portNumber", Integer.toString(portNumber));
        add(ref, "databaseName", databaseName);
        add(ref, "user", user);
        add(ref, "password", password);
        add(ref, "loginTimeout", Integer.toString(loginTimeout));
        implAddProperties(ref);
        return ref;
    }

    private static void add(Reference ref, String name, String value)
    {
        if (value != null)
            ref.add(new StringRefAddr(name, value));
    }

    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { logWriter = out; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return TypeCasts.canCast(iface, this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        T obj = TypeCasts.castOrNull(iface, this);
        if (obj == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        return obj;
    }
}
