package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.*;

/**
 * Accepts driver requests on the loopback broker port and runs one ClientSideThread for each. Between
 * requests it checks the broker's idle rule: with no active or aging data server for longer than
 * brokerIdleTimeout seconds, the broker shuts down.
 */
public class ClientListener implements Runnable {
    final Broker broker;
    final ServerSocket serverSocket;
    final BrokerLogger log = new BrokerLogger(Logger.getLogger(BROKER_LOGGER_NAME));

    /** Binds the broker port; fails when another broker (or anything else) holds it. */
    ClientListener(Broker broker) throws IOException {
        this.broker = broker;
        serverSocket = new ServerSocket(broker.brokerConfig.brokerPortNumber, 50, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(1000);
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        long idleSince = System.currentTimeMillis();
        int threadCount = 1;
        try {
            while (broker.state != Broker.BrokerState.SHUTTING_DOWN) {
                try {
                    Socket socket = serverSocket.accept();
                    idleSince = System.currentTimeMillis();
                    new Thread(new ClientSideThread(broker, this, socket), "ClientSideThread" + threadCount++).start();
                } catch (SocketTimeoutException e) {
                    long now = System.currentTimeMillis();
                    if (!broker.activeServerMap.isEmpty() || !broker.agingServers.isEmpty()) {
                        idleSince = now;
                    } else if (now - idleSince > broker.brokerConfig.brokerIdleTimeout * 1000L) {
                        if (log.isInfoLoggable()) {
                            log.startLogMessage("No Data Server left for the Broker idle timeout, shut the Broker down.");
                            log.addIntLogPair("BrokerIdleTimeout", broker.brokerConfig.brokerIdleTimeout);
                            log.log(Level.INFO, "BrokerClientListener.run");
                        }
                        broker.state = Broker.BrokerState.SHUTTING_DOWN;
                    }
                }
            }
        } catch (IOException e) {
            if (log.isSevereLoggable()) {
                log.startLogMessage("Client Listener error. ");
                log.addText(e.getMessage());
                log.log(Level.SEVERE, "BrokerClientListener.run");
            }
            broker.state = Broker.BrokerState.SHUTTING_DOWN;
        } finally {
            close();
        }
        broker.brokerWaitNotify.signalReady();
    }
}
