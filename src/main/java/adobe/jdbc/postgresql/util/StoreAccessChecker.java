package adobe.jdbc.postgresql.util;

import java.io.File;

import javax.naming.NamingException;

/**
 * Checks, before a TLS connection is tried, that a key or trust store given as a file can be
 * read, so a wrong path is reported as such rather than as a failed handshake.
 */
public final class StoreAccessChecker
{
    private StoreAccessChecker()
    {
    }

    /** Fails when store names a file that is missing or unreadable; URLs are left to the loader. */
    public static void checkAccess(String store, String providerUrl) throws NamingException
    {
        if (store == null || (store.contains(":/") && !store.matches("[A-Za-z]:[/\\\\].*"))) {
            return;
        }
        File file = new File(store);
        if (!file.isFile() || !file.canRead()) {
            throw new NamingException("The store " + store + " for " + providerUrl + " cannot be read.");
        }
    }
}
