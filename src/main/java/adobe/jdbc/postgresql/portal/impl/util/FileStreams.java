package adobe.jdbc.postgresql.portal.impl.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens local files for the console.
 */
public final class FileStreams
{
	private FileStreams()
	{
	}

	/** A buffered stream over the file. */
	public static InputStream openInput(File file) throws IOException
	{
		return new BufferedInputStream(new FileInputStream(file));
	}
}
