package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.*;

/**
 * The broker process, launched by BrokerClientPlugin with the options of BrokerConfig: it answers
 * driver requests on the broker port (ClientListener), launches and tracks data servers
 * (activeServerMap, agingServers, ServerListener), and ends once no data server is left for
 * brokerIdleTimeout seconds. A second broker on a busy port exits with status 1.
 */
public class Broker {

    enum BrokerState { STARTING, RUNNING, SHUTTING_DOWN }

    final BrokerConfig brokerConfig;
    volatile BrokerState state = BrokerState.STARTING;
    final BrokerWaitNotify brokerWaitNotify = new BrokerWaitNotify(this);
    final Collection<ServerEntry> agingServers = Collections.synchronizedList(new ArrayList<>());
    final ActiveServerMap activeServerMap = new ActiveServerMap(this);

    Broker(BrokerConfig brokerConfig) {
        this.brokerConfig = brokerConfig;
    }

    public static void main(String[] args) {
        Logger logger = Logger.getLogger(BROKER_LOGGER_NAME);
        BrokerConfig config = new BrokerConfig(logger);
        try {
            if (!config.parseArguments(args)) {
                System.exit(2);
            }
        } catch (IllegalArgumentException e) {
            System.exit(2);
        }
        System.exit(new Broker(config).run(logger));
    }

    /** Runs the broker until it shuts down; returns the exit status. */
    int run(Logger logger) {
        BrokerLogger log = new BrokerLogger(logger);
        ClientListener clientListener;
        try {
            clientListener = new ClientListener(this);
        } catch (IOException e) {
            if (log.isSevereLoggable()) {
                log.startLogMessage("Could not open Client Listener, exit.");
                log.addIntLogPair("BrokerPortNumber", brokerConfig.brokerPortNumber);
                log.addText(e.getMessage());
                log.log(Level.SEVERE, "Broker.run");
            }
            return 1;
        }
        Thread serverListener = new Thread(new ServerListener(this, logger), "ServerListener");
        serverListener.start();
        // ServerListener sets its port once bound and ends when it cannot bind, so wait for the port a bounded time.
        for (int i = 0; i < 50 && brokerConfig.serverListenerPort <= 0 && serverListener.isAlive(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
        if (brokerConfig.serverListenerPort <= 0) {
            clientListener.close();
            return 1;
        }
        state = BrokerState.RUNNING;
        if (log.isInfoLoggable()) {
            log.startLogMessage("Broker started");
            log.addNumberPair("PID", ProcessHandle.current().pid());
            log.addIntLogPair("Client Listener Port", brokerConfig.brokerPortNumber);
            log.addIntLogPair("Server Listener Port", brokerConfig.serverListenerPort);
            log.addIntLogPair("MaxConnectionsPerServer", brokerConfig.maxConnectionsPerServer);
            log.addIntLogPair("ServerIdleTimeout", brokerConfig.serverIdleTimeout);
            log.addIntLogPair("BrokerIdleTimeout", brokerConfig.brokerIdleTimeout);
            log.log(Level.INFO, "Broker.run");
        }
        new Thread(clientListener, "ClientListener").start();

        brokerWaitNotify.waitForReply(log);

        if (log.isInfoLoggable()) {
            log.startLogMessage("Broker shutting down");
            log.log(Level.INFO, "Broker.run");
        }
        return 0;
    }
}
