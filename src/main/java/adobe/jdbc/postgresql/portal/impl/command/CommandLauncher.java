package adobe.jdbc.postgresql.portal.impl.command;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.config.PortalServer;
import adobe.jdbc.postgresql.portal.impl.isql.InteractiveSql;

import com.ellefen.portal.api.Caller;

import org.json.JSONObject;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The driver's command line: makes the driver from its class and runs one command (the console,
 * the configuration portal, or one of the DriverAPI commands). The exit code is 0 on success and 1
 * on failure.
 */
public class CommandLauncher
{
	private final Class<? extends BaseDriver> driverClass;

	public CommandLauncher(Class<? extends BaseDriver> driverClass)
	{
		this.driverClass = driverClass;
	}

	/** Runs the command, then ends the program with its exit code. */
	public void run(String[] args)
	{
		System.exit(execute(args));
	}

	/** Runs the command and returns its exit code. */
	public int execute(String[] args)
	{
		if (args.length == 0 || "help".equalsIgnoreCase(args[0]) || "-h".equals(args[0]) || "--help".equals(args[0])) {
			usage(System.out);
			return 0;
		}
		String command = args[0].toLowerCase();
		String[] rest = Arrays.copyOfRange(args, 1, args.length);
		try {
			BaseDriver driver = driverClass.getDeclaredConstructor().newInstance();
			switch (command) {
			case "isql":
				return new InteractiveSql(driver).main(rest) ? 0 : 1;
			case "config":
				return config(driver, rest);
			case "options":
				driver.commandOptions(Caller.JDBC, System.out);
				return 0;
			case "types":
				Object types = driver.commandTypeMetadata();
				System.out.println(types);
				return types instanceof JSONObject && ((JSONObject) types).has("error") ? 1 : 0;
			case "dita":
				if (rest.length != 4) {
					break;
				}
				driver.commandDitaModel(rest[0], rest[1], rest[2], rest[3]);
				return 0;
			case "rec2zip":
				if (rest.length < 2 || rest.length > 3) {
					break;
				}
				driver.commandRecToZip(rest[0], rest[1], rest.length > 2 ? rest[2] : null, System.out);
				return 0;
			case "server":
				driver.commandServer(rest);
				return 0;
			default:
				System.err.println("Unknown command: " + args[0]);
				break;
			}
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			return 1;
		} catch (ReflectiveOperationException e) {
			System.err.println("Cannot create the driver " + driverClass.getName() + ": " + e);
			return 1;
		}
		usage(System.err);
		return 1;
	}

	/** config [port [timeout [launchPath]]] [Key=Value ...]: serves the portal until it stops. */
	private static int config(BaseDriver driver, String[] args)
	{
		List<String> positional = new ArrayList<>();
		StringBuilder settings = new StringBuilder();
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq > 0) {
				settings.append(a, 0, eq).append('\0').append(a.substring(eq + 1)).append('\0');
			} else {
				positional.add(a);
			}
		}
		int port = positional.size() > 0 ? Integer.parseInt(positional.get(0)) : 0;
		int timeout = positional.size() > 1 ? Integer.parseInt(positional.get(1)) : 0;
		String launchPath = positional.size() > 2 ? positional.get(2) : null;
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Port out of range: " + port);
		}
		PortalServer server = new PortalServer(driver, Caller.JDBC);
		if (settings.length() > 0) {
			server.parseSettings(0, new char[0], settings.toString().toCharArray());
		}
		int p = server.startServer(port, timeout, launchPath);
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		System.out.println("Portal: http://" + (host.indexOf(':') >= 0 ? '[' + host + ']' : host) + ':' + p + '/'
			+ PortalServer.resolveLaunchPath(driver, Caller.JDBC, launchPath));
		System.out.flush();
		server.awaitFinished();
		return 0;
	}

	private void usage(PrintStream out)
	{
		String name = driverClass.getName();
		out.println("Usage: java -cp <classpath> " + name + " <command> [arguments]");
		out.println("Commands:");
		out.println("  help                           this text");
		out.println("  isql [script]                  the interactive SQL console; a script file replaces standard input");
		out.println("  config [port [timeout [launchPath]]] [Key=Value ...]");
		out.println("                                 the configuration portal on 127.0.0.1 (port 0 = a random port,");
		out.println("                                 timeout in seconds without a request, default 120), opened in the browser");
		out.println("  options                        print the driver's options");
		out.println("  types                          print the driver's type metadata as JSON");
		out.println("  dita <inputUrl> <model> <typesPrefix> <outputPrefix>");
		out.println("                                 write a DITA data model");
		out.println("  rec2zip <recFile> <zipFile> [password]");
		out.println("                                 convert a debug record to a zip archive");
		out.println("  server [arguments]             run in server mode");
		out.flush();
	}
}
