package adobe.jdbc.postgresql.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file read from the classpath, by a name relative to a class's package (as
 * Class.getResourceAsStream resolves it).
 */
public class ResourceProperties
{
	private final Class<?> owner;
	private final String name;

	public ResourceProperties(Class<?> owner, String name)
	{
		this.owner = owner;
		this.name = name;
	}

	/** The properties; FileNotFoundException when the resource is absent. */
	public Properties load() throws IOException
	{
		try (InputStream in = owner.getResourceAsStream(name)) {
			if (in == null) {
				throw new FileNotFoundException("Resource not found: " + name);
			}
			Properties p = new Properties();
			p.load(in);
			return p;
		}
	}
}
