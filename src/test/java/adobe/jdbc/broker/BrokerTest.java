package adobe.jdbc.broker;

import static org.junit.jupiter.api.Assertions.*;

import adobe.jdbc.broker.client.BrokerClientPlugin;
import adobe.jdbc.broker.utilities.BrokerLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three BrokerClientPlugin.connect calls with maxConnectionsPerServer 2: the broker (a child JVM on
 * the test's class path, in a temporary directory and on a free port) starts, launches a data
 * server, hands out its address twice, launches a second one once the first is aging, and shuts
 * both down and then itself once their sockets close. Then, with maxConnectionsPerServer 1, two
 * calls get two servers.
 */
class BrokerTest
{
    @TempDir
    Path dir;

    @Test
    void connectLaunchesAgesAndShutsDownServers() throws Exception
    {
        Files.writeString(dir.resolve("ddbrokerlogging.properties"), "handlers=java.util.logging.FileHandler\n"
            + "java.util.logging.FileHandler.pattern=" + dir.toString().replace('\\', '/') + "/broker%u.log\n"
            + "java.util.logging.SimpleFormatter.format=%4$s %5$s%n\n"
            + "java.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n.level=INFO\n");
        Logger clientLog = Logger.getLogger("broker.client");
        clientLog.setLevel(Level.WARNING);
        String userDir = System.getProperty("user.dir");
        BrokerConfig cfg;
        System.setProperty("user.dir", dir.toString()); // the broker runs, and reads its logging setup, there
        try {
            cfg = new BrokerConfig(new BrokerLogger(clientLog));
        } finally {
            System.setProperty("user.dir", userDir);
        }
        cfg.jvmPath = new File(System.getProperty("java.home"));
        cfg.jvmClasspath = Path.of(Broker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            cfg.brokerPortNumber = free.getLocalPort();
        }
        cfg.brokerPingInterval = 1;
        cfg.serverIdleTimeout = 1;
        cfg.brokerIdleTimeout = 1;
        cfg.maxConnectionsPerServer = 2;
        cfg.serverLaunchTimeout = 20;

        BrokerClientPlugin plugin = new BrokerClientPlugin(1, cfg);
        String[] address = new String[3];
        Socket[] socket = new Socket[3];
        List<ProcessHandle> broker = List.of(), servers = List.of();
        try {
            for (int i = 0; i < 3; i++) {
                address[i] = plugin.connect(null, "[t][PostgreSQL JDBC Driver]Driver Version: 1.0 (1)", cfg);
                socket[i] = new Socket(BrokerClientPlugin.parseHost(address[i]), BrokerClientPlugin.parsePort(address[i]));
            }
            assertEquals(address[0], address[1]);
            assertNotEquals(address[0], address[2]);
            broker = brokers(cfg.brokerPortNumber);
            assertEquals(1, broker.size());
            servers = broker.get(0).children().toList();
            assertEquals(2, servers.size());

            // A second broker on the busy port exits at once.
            Process second = new ProcessBuilder(cfg.buildCommandLine()).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, second.exitValue());

            socket[0].close();
            socket[1].close();
            awaitAlive(servers, 1);
            assertTrue(broker.get(0).isAlive());
            socket[2].close();
            awaitAlive(servers, 0);
            awaitAlive(broker, 0);

            String log = brokerLog();
            int at = 0;
            for (String step : new String[] {"Broker started", "Launching Data Server", "Max allowed connections achieved",
                "Launching Data Server", "Aging Data Server has no active connection, shut it down",
                "had no active connections for the timeout period, shut it down", "Broker shutting down"}) {
                at = log.indexOf(step, at);
                assertTrue(at >= 0, step + " missing or out of order in:\n" + log);
            }
            assertTrue(line(log, "Broker started").contains("Client Listener Port=" + cfg.brokerPortNumber), log);
            assertTrue(line(log, "Aging Data Server").contains("Server Address=" + address[0]), log);
            assertTrue(line(log, "for the timeout period").contains("Server Address=" + address[2]), log);

            cfg.maxConnectionsPerServer = 1; // read by the broker that the next call starts
            address[0] = plugin.connect(null, "[t][PostgreSQL JDBC Driver]Driver Version: 1.0 (1)", cfg);
            assertNotEquals(address[0], plugin.connect(null, "[t][PostgreSQL JDBC Driver]Driver Version: 1.0 (1)", cfg));
            broker = brokers(cfg.brokerPortNumber);
            servers = broker.get(0).children().toList();
        } finally {
            for (Socket s : socket) {
                if (s != null) {
                    s.close();
                }
            }
            Stream.concat(servers.stream(), broker.stream()).forEach(ProcessHandle::destroy);
        }
    }

    /** A broker whose server listener port is taken ends at once instead of running without a listener. */
    @Test
    void brokerEndsWhenServerListenerPortIsTaken() throws Exception
    {
        BrokerConfig cfg = new BrokerConfig(new BrokerLogger(Logger.getLogger("broker.client")));
        cfg.jvmPath = new File(System.getProperty("java.home"));
        cfg.jvmClasspath = Path.of(Broker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        cfg.brokerIdleTimeout = 600;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            cfg.brokerPortNumber = free.getLocalPort();
        }
        try (ServerSocket taken = new ServerSocket(0)) {
            List<String> command = new ArrayList<>(List.of(cfg.buildCommandLine()));
            command.add("--SERVERLISTENERPORT=" + taken.getLocalPort());
            Process broker = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                assertTrue(broker.waitFor(20, TimeUnit.SECONDS));
            } finally {
                broker.destroy();
            }
        }
    }

    /** The test JVM's brokers on the port. */
    private static List<ProcessHandle> brokers(int port)
    {
        return ProcessHandle.current().children()
            .filter(p -> p.info().commandLine().orElse("").contains("--BROKERPORTNUMBER=" + port)).toList();
    }

    /** Waits (at most 30 s) until n of the processes are left. */
    private static void awaitAlive(List<ProcessHandle> processes, int n) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (processes.stream().filter(ProcessHandle::isAlive).count() != n) {
            assertTrue(System.currentTimeMillis() < deadline, "processes left: " + processes.stream().filter(ProcessHandle::isAlive).count());
            Thread.sleep(100);
        }
    }

    /** The log of the broker that started (data servers and the second broker write to other files). */
    private String brokerLog() throws Exception
    {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(f -> f.getFileName().toString().matches("broker\\d+\\.log")).collect(Collectors.toList())) {
                String text = Files.readString(f);
                if (text.contains("Broker started")) {
                    return text;
                }
            }
        }
        return "";
    }

    private static String line(String log, String part)
    {
        return log.lines().filter(l -> l.contains(part)).findFirst().orElse("");
    }
}
