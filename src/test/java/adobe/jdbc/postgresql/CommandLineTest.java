package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The driver's command line and its SQL console, run as the program is: java ... PostgreSQLDriver. */
class CommandLineTest
{
    @TempDir
    Path dir;

    /** Runs the program in a child JVM (the console ends with System.exit); returns exit code, then stdout+stderr. */
    static String[] run(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), PostgreSQLDriver.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[] { Integer.toString(p.exitValue()), out };
    }

    @Test
    void usageAndCommands() throws Exception
    {
        String[] r = run();
        assertEquals("0", r[0]);
        assertTrue(r[1].startsWith("Usage: java -cp <classpath> adobe.jdbc.postgresql.PostgreSQLDriver <command>"), r[1]);
        for (String c : new String[] { "isql [script]", "config [port [timeout [launchPath]]]", "options", "types", "dita",
            "rec2zip", "server" }) {
            assertTrue(r[1].contains("\n  " + c), c);
        }
        r = run("bogus");
        assertEquals("1", r[0]);
        assertTrue(r[1].startsWith("Unknown command: bogus") && r[1].contains("Usage:"), r[1]);
        r = run("options");
        assertArrayEquals(new String[] { "1", "Options command not implemented for this driver\n" }, r);
        assertEquals("1", run("isql", dir.resolve("none.sql").toString())[0]);
    }

    @Test
    void consoleRunsScript() throws Exception
    {
        Path map = Files.writeString(dir.resolve("map.xml"),
            "<SchemaMap><ConfigOptions>LoginTimeout=15;DatabaseName=postgres</ConfigOptions><SessionOptions>Tag={x;y}</SessionOptions></SchemaMap>");
        String url = TestDb.url();
        Path script = Files.writeString(dir.resolve("isql.sql"), String.join("\n", "HELP", "# settings, then a bare CONNECT",
            "User=${env.PGTEST_USER}", "Password=${env.PGTEST_PASSWORD}", "ServerName=${env.PGTEST_HOST}",
            "PortNumber=${env.PGTEST_PORT}", "DatabaseName=${env.PGTEST_DATABASE}", "SHOW URL", "MAXROWS many", "MAXROWS 2", "CONNECT",
            "drop table if exists isql_test;", "create table isql_test(a int,", " b text);",
            "insert into isql_test values (1, 'x'), (2, 'y'), (3, null);", "update isql_test set b = 'z' where a = 3;",
            "select a, b from isql_test order by a;",
            "SHOW TABLES public.isql_test", "SHOW COLUMNS public.isql_test.b", "AUTOCOMMIT OFF", "delete from isql_test;",
            "ROLLBACK", "select count(*) as n from isql_test;", "COMMIT", "AUTOCOMMIT ON", "select * from isql_nosuch;",
            "drop table isql_test;", "DISCONNECT", "SchemaMap=" + map, "SHOW PROPERTIES", "CONNECT " + url,
            "SHOW SCHEMAS pub%", "EXIT", "select 'not reached';"));
        String[] r = run("isql", script.toString());
        String out = r[1];
        String user = TestDb.env("PGTEST_USER");
        for (String expect : new String[] { "ISQL: Commands available:\n|     AUTOCOMMIT - Set AUTOCOMMIT ON|OFF\n",
            "|     SHOW URL - Show the current connection string url\n",
            "ISQL> User=${env.PGTEST_USER}\nISQL: User " + user + "\n",
            "ISQL: Password " + "*".repeat(TestDb.env("PGTEST_PASSWORD").length()) + "\n",
            "ISQL> SHOW URL\n|     jdbc:adobe:postgresql:", "ISQL: Invalid row count 'many'\n", "ISQL: Maximum rows 2\n",
            "ISQL: Connecting jdbc:adobe:postgresql:", "PORTNUMBER=" + TestDb.env("PGTEST_PORT"), "ISQL: Connected\n",
            "ISQL> create table isql_test(a int,\nMore  b text);\nISQL: Update count = 0\nISQL: Elapsed time = ",
            "ISQL: Update count = 3\n", "where a = 3;\nISQL: Update count = 1\n",
            "order by a;\n+-+-+\n|a|b|\n+-+-+\n|1|x|\n|2|y|\n+-+-+\nISQL: Elapsed time = ",
            "|public|isql_test|TABLE|", "|public|isql_test|b|", "ISQL: AUTOCOMMIT OFF\n", "ISQL: Transaction rolled back\n",
            "ISQL: Commit completed\n",
            "from isql_test;\n+-+\n|n|\n+-+\n|3|\n+-+\n", "ISQL: relation \"isql_nosuch\" does not exist",
            "ISQL> drop table isql_test;\nISQL: Update count = 0", "ISQL: Disconnected\n", "LOGINTIMEOUT=15", "TAG={x;y}",
            "ISQL: Connecting " + url + "...\nISQL: Connected\n", "|public|", "ISQL> EXIT\nISQL: Goodbye\n" }) {
            assertTrue(out.contains(expect), expect + " in:\n" + out);
        }
        assertTrue(out.matches("(?s).*SHOW URL\n[^\n]*SERVERNAME=\\$\\{env.PGTEST_HOST}[^\n]*\n.*"), out);
        assertFalse(out.contains("USER=") || out.contains("PASSWORD=") || out.contains("=postgres") || out.contains("not reached"), out);
        assertEquals("0", r[0]);
    }
}
