package adobe.jdbc.postgresql;

import java.sql.Connection;
import java.sql.DriverManager;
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
}
