package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * This class is used to create an entry for a Data Server tracked by the broker.
 */
public class ServerEntry {
    Broker broker;
    String lookupKey;
    List<String> drivers = Collections.synchronizedList(new ArrayList<>());
    int serverId;
    String serverHost;
    int serverListenerPort;
    Socket socket;
    Process process;
    int connectionsSent;
    int connectionsAllowed;

    // Keep track of the activity of the server as well as aging and idle timers.
    boolean inUse;
    long lastStatsTime;
    long serverStart;

    // Statistics reported for the server.
    long activeTime;
    long busyTime;
    long queueTime;

    ServerState state = ServerState.STARTING;

    enum ServerState {
        STARTING("STARTING"), RUNNING("RUNNING"), AGING("AGING"), SHUTDOWN("SHUTDOWN");

        String label;

        ServerState(String label) {
            this.label = label;
        }

        String getName() {
            return label;
        }
    }

    /**
     * Used to instantiate a server entry for a Data Server.
     */
    ServerEntry(Broker broker, String key, String driver) {
        this.lookupKey = key;
        drivers.add(driver);
        connectionsSent = 0;
        this.broker = broker;
        connectionsAllowed = broker.brokerConfig.maxConnectionsPerServer;
    }

    /**
     * Processes the statistics of the server to determine activity,
     * aging and idle statuses.
     */
    void updateStatistics(boolean inUse, long currentTime, long activeTime, long busyTime, long queueTime, BrokerLogger log) {
        int idleSeconds = 0;

        if (this.serverStart != 0) {
            // This isn't a new server, we've already got stats, so check idle, aging, etc.

            if (!inUse) {
                if (this.lastStatsTime == 0) {
                    this.lastStatsTime = currentTime;
                } else {
                    idleSeconds = (int) ((currentTime - this.lastStatsTime) / 1000);
                }
            } else {
                this.lastStatsTime = 0;
            }

            if (this.state == ServerState.RUNNING) {
                if (idleSeconds > this.broker.brokerConfig.serverIdleTimeout) {

                    if (log.isInfoLoggable()) {
                        log.startLogMessage("Data Server had no active connections for the timeout period, shut it down.");
                        logDetails(log);
                        log.log(Level.INFO, "BrokerDataServer.updateStatistics");
                    }

                    broker.activeServerMap.removeServer(lookupKey);
                    this.state = ServerState.SHUTDOWN;
                }
            } else if (this.state == ServerState.AGING && !inUse) {

                if (log.isInfoLoggable()) {
                    log.startLogMessage("Aging Data Server has no active connection, shut it down.");
                    logDetails(log);
                    log.log(Level.INFO, "BrokerDataServer.updateStatistics");
                }

                broker.agingServers.remove(this);
                this.state = ServerState.SHUTDOWN;

            } else {

                // Log statistics only.
                if (log.isInfoLoggable()) {
                    log.startLogMessage("Server statistics.");
                    logDetails(log);
                    log.log(Level.INFO, "BrokerDataServer.updateStatistics");
                }
            }

            this.inUse = inUse;
        } else {
            // This is a new server, we don't have any stats yet, so just update.
            this.serverStart = currentTime;

            if (log.isInfoLoggable()) {
                log.startLogMessage("Server statistics.");
                logDetails(log);
                log.log(Level.INFO, "BrokerDataServer.updateStatistics");
            }
        }

        // update our individual connection statistics.
        this.inUse = inUse;
        this.activeTime = activeTime;
        this.busyTime = busyTime;
        this.queueTime = queueTime;
    }

    /**
     * Marks the server as shut down; it no longer needs to be tracked by the broker.
     */
    void shutdown(BrokerLogger log) {
        this.state = ServerState.SHUTDOWN;

        if (log.isInfoLoggable()) {
            log.startLogMessage("Something happened to the BrokerDataServer.");
            logDetails(log);
            log.log(Level.INFO, "BrokerDataServer.shutdown");
        }

        // An aging server is no longer in the map (its key may already name a newer server).
        if (!broker.agingServers.remove(this)) {
            broker.activeServerMap.removeServer(this.lookupKey);
        }
    }

    boolean hasDriver(String driverName) {
        if (drivers.contains(driverName)) {
            return true;
        }
        return false;

    }

    void addDriver(String name) {
        drivers.add(name);
    }

    void incrementConnectionCount(BrokerLogger log) {
        this.connectionsSent += 1;

        if (connectionsSent >= connectionsAllowed) {
            // This server is aging, remove it from the map and place it in the aging list.
            broker.activeServerMap.removeServer(this.lookupKey);

            if (log.isInfoLoggable()) {
                log.startLogMessage("Max allowed connections achieved by Data Server, move server from Active to Aging");
                logDetails(log);
                log.log(Level.INFO, "BrokerDataServer.incrementConnectionCount");
            }

            this.state = ServerState.AGING;
            broker.agingServers.add(this);
        }
    }

    void logDetails(BrokerLogger log) {
        log.addIntLogPair("Server ID", serverId);
        log.addLogPair("Lookup Key", lookupKey);
        log.addLogPair("Server Start", BrokerLogger.formatTimestamp(serverStart));
        log.addLogPair("Server Address", serverHost + ':' + serverListenerPort);
        log.addIntLogPair("Connections Sent", connectionsSent);
        log.addIntLogPair("Connections Allowed", connectionsAllowed);
        log.addLogPair("Server Inuse", inUse);
        log.addLogPair("ServerState", this.state.getName());
        log.addListLogPair("Drivers Serviced", drivers);
    }
}
