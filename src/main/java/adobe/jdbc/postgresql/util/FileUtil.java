package adobe.jdbc.postgresql.util;

import java.io.File;

/**
 * Resolves the file names the user gives to the driver's tools.
 */
public final class FileUtil
{
    private FileUtil()
    {
    }

    /**
     * An absolute path as it is; a relative one against the base directory. optionName names the
     * setting the path came from (null for a command-line argument).
     */
    public static File resolveFile(String path, String optionName)
    {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(PathUtil.getBaseDirectory(), path);
    }
}
