package adobe.jdbc.postgresql.portal.impl.util;

import adobe.jdbc.postgresql.base.BaseDriver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Opens and closes the connections of the portal's test-connect and the console.
 */
public final class ConnectionHelper
{
	private ConnectionHelper()
	{
	}

	/**
	 * Opens a connection through the driver itself. A URL that does not start with "jdbc:" gets
	 * the driver's full name in front.
	 *
	 * @param params the request parameters (the URL holds every connection option)
	 * @param keepOpen reserved for drivers that keep the connection; the caller closes it here
	 */
	public static Connection connect(BaseDriver driver, String url, Map<String, String> params, boolean keepOpen)
		throws SQLException
	{
		if (url == null) {
			throw new SQLException("No connection string (dv) was given.");
		}
		String full = url.startsWith("jdbc:") ? url : driver.getDriverFullName() + url;
		Connection c = driver.connect(full, new Properties());
		if (c == null) {
			throw new SQLException("The driver does not accept the URL " + full);
		}
		return c;
	}

	/** Closes the connection, ignoring errors. */
	public static void close(Connection c)
	{
		closeQuietly(c);
	}

	/** Closes the object if it is not null, ignoring errors. */
	public static void closeQuietly(AutoCloseable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
				// nothing to do
			}
		}
	}
}
