package adobe.jdbc.broker;

import adobe.jdbc.broker.server.DataServer;
import adobe.jdbc.broker.utilities.BrokerLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The broker's running data servers, one per JVM key (JVM path, arguments and class path). An aging
 * server leaves the map for the broker's agingServers list.
 */
class ActiveServerMap {
    private final Broker broker;
    private final Map<String, ServerEntry> servers = new HashMap<>();

    ActiveServerMap(Broker broker) {
        this.broker = broker;
    }

    synchronized boolean isEmpty() {
        return servers.isEmpty();
    }

    synchronized void removeServer(String key) {
        servers.remove(key);
    }

    /**
     * Finds the data server for the key, or launches one, and waits for its first heartbeat at most
     * serverLaunchTimeout seconds. On a timeout the server is dropped and the entry comes back with
     * serverHost null.
     */
    ServerEntry acquireServer(String jvmKey, String driverName, String jvmPath, String jvmArgs, String jvmClasspath, BrokerLogger log) {
        ServerEntry entry;
        synchronized (this) {
            entry = servers.get(jvmKey);
            if (entry != null) {
                if (!entry.hasDriver(driverName)) {
                    entry.addDriver(driverName);
                }
            } else {
                entry = new ServerEntry(broker, jvmKey, driverName);
                entry.serverId = new BrokerWaitNotify(entry).getId();
                servers.put(jvmKey, entry);
                try {
                    entry.process = launch(entry.serverId, jvmPath, jvmArgs, jvmClasspath, log);
                } catch (IOException | RuntimeException e) {
                    if (log.isSevereLoggable()) {
                        log.startLogMessage("Could not launch Data Server. ");
                        log.addText(e.toString());
                        log.log(Level.SEVERE, "BrokerActiveServerMap.acquireServer");
                    }
                }
            }
            entry.incrementConnectionCount(log);
        }

        long deadline = System.currentTimeMillis() + broker.brokerConfig.serverLaunchTimeout * 1000L;
        synchronized (entry) {
            for (long wait = deadline - System.currentTimeMillis(); entry.serverHost == null && entry.process != null && wait > 0;
                    wait = deadline - System.currentTimeMillis()) {
                try {
                    entry.wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (entry.serverHost == null) {
            if (log.isSevereLoggable()) {
                log.startLogMessage("Timeout waiting for Data Server initialization, drop it.");
                entry.logDetails(log);
                log.log(Level.SEVERE, "BrokerActiveServerMap.acquireServer");
            }
            synchronized (this) {
                if (servers.get(jvmKey) == entry) {
                    servers.remove(jvmKey);
                }
            }
            broker.agingServers.remove(entry);
            BrokerWaitNotify.removeById(entry.serverId);
            if (entry.process != null) {
                entry.process.destroy();
            }
        }
        return entry;
    }

    /**
     * Starts "java [jvmArgs] -cp classpath DataServer 127.0.0.1:serverListenerPort serverId pingSeconds"
     * in the broker's directory; request fields that are null fall back to the broker's own options.
     */
    private Process launch(int serverId, String jvmPath, String jvmArgs, String jvmClasspath, BrokerLogger log) throws IOException {
        BrokerConfig config = broker.brokerConfig;
        File javaHome = jvmPath != null ? new File(jvmPath)
                : config.jvmPath != null ? config.jvmPath : new File(System.getProperty("java.home"));
        String classpath = jvmClasspath != null ? jvmClasspath
                : config.jvmClasspath != null ? config.jvmClasspath : System.getProperty("java.class.path");
        String javaExe = BrokerConfig.findJavaExecutable(javaHome);
        if (javaExe == null) {
            throw new IOException("No Java executable under " + javaHome);
        }
        List<String> command = new ArrayList<>();
        command.add(new File(new File(javaHome, "bin"), javaExe).getAbsolutePath());
        if (jvmArgs != null && !jvmArgs.isBlank()) {
            command.addAll(List.of(jvmArgs.trim().split("\\s+")));
        }
        command.add("-cp");
        command.add(classpath);
        command.add(DataServer.class.getName());
        command.add("127.0.0.1:" + config.serverListenerPort);
        command.add(Integer.toString(serverId));
        command.add(Integer.toString(Math.max(1, config.brokerPingInterval)));
        if (log.isInfoLoggable()) {
            log.startLogMessage("Launching Data Server");
            log.addIntLogPair("Server ID", serverId);
            log.addLogPair("Command", String.join(" ", command));
            log.log(Level.INFO, "BrokerActiveServerMap.launch");
        }
        // Nobody reads the server's output, so it must not go to a pipe that fills up.
        return new ProcessBuilder(command).directory(config.userDir)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
