package adobe.jdbc.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The test server's settings, from the environment scripts/test-db.sh sets. */
public final class TestDb
{
    private TestDb()
    {
    }

    public static String env(String name)
    {
        String value = System.getenv(name);
        if (value == null) {
            throw new IllegalStateException(name + " is not set: run the tests through scripts/test-db.sh");
        }
        return value;
    }

    /** The driver's URL form: its prefix, then ';'-separated Key=Value pairs. */
    public static String url()
    {
        return new PostgreSQLDriver().getDriverFullName() + "ServerName=" + env("PGTEST_HOST")
            + ";PortNumber=" + env("PGTEST_PORT") + ";DatabaseName=" + env("PGTEST_DATABASE");
    }

    /** A connection as the superuser; extra is appended to the URL (";Key=Value..."). */
    public static Connection connect(String extra) throws SQLException
    {
        return DriverManager.getConnection(url() + extra, env("PGTEST_USER"), env("PGTEST_PASSWORD"));
    }

    public static Connection connect() throws SQLException
    {
        return connect("");
    }

    /**
     * Ends the session pid once countQuery (a count whose one parameter is the pid) finds it,
     * waiting up to 5 s for that and up to 10 s for the session to end.
     */
    public static void endSessionWhenFound(Connection admin, String countQuery, int pid) throws Exception
    {
        try (PreparedStatement found = admin.prepareStatement(countQuery);
             PreparedStatement end = admin.prepareStatement("SELECT pg_terminate_backend(?, 10000)")) {
            found.setInt(1, pid);
            for (int i = 0; i < 500; i++) {
                try (ResultSet rs = found.executeQuery()) {
                    rs.next();
                    if (rs.getInt(1) > 0) {
                        break;
                    }
                }
                Thread.sleep(10);
            }
            end.setInt(1, pid);
            end.execute();
        }
    }
}
