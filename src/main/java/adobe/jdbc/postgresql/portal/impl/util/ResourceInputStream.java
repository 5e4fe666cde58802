package adobe.jdbc.postgresql.portal.impl.util;

import adobe.jdbc.postgresql.base.BaseDriver;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource of the driver's UI, read from the classpath folder "portal" beside the driver's
 * package (for PostgreSQLDriver: /adobe/jdbc/postgresql/portal/NAME).
 */
public class ResourceInputStream extends FilterInputStream
{
	public ResourceInputStream(BaseDriver driver, String name) throws IOException
	{
		super(open(driver, name));
	}

	/** The absolute classpath name of a UI resource. */
	public static String resourcePath(BaseDriver driver, String name)
	{
		String pkg = driver.getClass().getPackage().getName().replace('.', '/');
		return '/' + pkg + "/portal/" + (name.startsWith("/") ? name.substring(1) : name);
	}

	private static InputStream open(BaseDriver driver, String name) throws IOException
	{
		String path = resourcePath(driver, name);
		InputStream in = driver.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException("Resource not found: " + path);
		}
		return in;
	}
}
