package adobe.jdbc.postgresql.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * The driver's file places: the temporary directory and the base directory. An instance is a
 * byte store in one temporary file, made on the first write and gone after close.
 */
public class PathUtil
{
    private String name = "ddtmp";
    private File file;
    private RandomAccessFile store;

    /**
     * $TMPDIR when it names a directory, else java.io.tmpdir.
     */
    public static String getTempDirectory()
    {
        String dir = System.getenv("TMPDIR");
        if (dir == null || !new File(dir).isDirectory()) {
            dir = System.getProperty("java.io.tmpdir");
        }
        return dir;
    }

    /**
     * A new empty file prefix*.tmp in the temporary directory.
     */
    public static File createTempFile(String prefix) throws IOException
    {
        return File.createTempFile(prefix, ".tmp", new File(getTempDirectory()));
    }

    /**
     * Opens file for reading and writing and removes its name at once, so the file goes away with
     * the last handle even when nobody closes it; where an open file cannot be removed, it is
     * removed when the JVM exits.
     */
    private static RandomAccessFile openUnlinked(File file) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        if (!file.delete()) {
            file.deleteOnExit();
        }
        return f;
    }

    /**
     * The directory for the driver's own files (the portal's logs): the working directory.
     */
    public static String getBaseDirectory()
    {
        return System.getProperty("user.dir");
    }

    /**
     * The prefix of the store's file name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public void write(long pos, byte[] data) throws PgDriverException
    {
        write(pos, data, 0, data.length);
    }

    public void write(long pos, byte[] data, int off, int len) throws PgDriverException
    {
        RandomAccessFile f = open();
        try {
            f.seek(pos);
            f.write(data, off, len);
        }
        catch (IOException e) {
            throw new PgDriverException(e, 6039, "TMPDIR");
        }
    }

    /**
     * Fills data from pos; bytes past the end of the file read as zeros.
     */
    public void read(long pos, byte[] data) throws PgDriverException
    {
        read(pos, data, 0, data.length);
    }

    /**
     * Fills len bytes of data from off with the bytes from pos; bytes past the end of the file
     * read as zeros.
     */
    public void read(long pos, byte[] data, int off, int len) throws PgDriverException
    {
        int n = 0;
        try {
            if (store != null && pos < store.length()) {
                store.seek(pos);
                for (int r = 0; n < len && r != -1; n += Math.max(r, 0)) {
                    r = store.read(data, off + n, len - n);
                }
            }
        }
        catch (IOException e) {
            throw new PgDriverException(e, 6039, "TMPDIR");
        }
        Arrays.fill(data, off + n, off + len, (byte) 0);
    }

    public void truncate(long newSize) throws PgDriverException
    {
        try {
            if (store != null && store.length() > newSize) {
                store.setLength(newSize);
            }
        }
        catch (IOException e) {
            throw new PgDriverException(e, 6039, "TMPDIR");
        }
    }

    /**
     * Closes and deletes the file; a later write makes a new one.
     */
    public void close() throws IOException
    {
        if (store != null) {
            try {
                store.close();
            }
            finally {
                store = null;
                file.delete();
                file = null;
            }
        }
    }

    private RandomAccessFile open() throws PgDriverException
    {
        if (store == null) {
            try {
                file = createTempFile(name);
                store = openUnlinked(file);
            }
            catch (IOException e) {
                if (file != null) {
                    file.delete();
                    file = null;
                }
                throw new PgDriverException(e, 6038, "TMPDIR");
            }
        }
        return store;
    }
}
