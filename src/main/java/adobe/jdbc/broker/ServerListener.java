/*
 * Runs the broker's listener for Data Server connections. The socket binds serverListenerPort, or
 * any free port when that is zero, and publishes the bound port back to the configuration. accept
 * waits at most one ping interval, so the loop wakes periodically to see whether the broker is
 * shutting down. Failing to open the socket, an accept error or a shutdown all end by setting the
 * broker to SHUTTING_DOWN and signalling brokerWaitNotify.
 */
package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.*;

/**
 * Accepts connections from Data Servers and hands each one to its own thread.
 */
public class ServerListener implements Runnable {
    Broker broker;
    Logger logger;
    BrokerLogger log;

    /**
     * Capped at ten entries by addClientThread.
     */
    List<ClientSideThread> clientThreads = Collections.synchronizedList(new ArrayList<>());

    public ServerListener(Broker broker, Logger logger) {
        this.broker = broker;
        this.logger = logger;
        this.log = new BrokerLogger(Logger.getLogger(BROKER_LOGGER_NAME));
    }

    /**
     * Main execution method for the thread.
     */
    @Override
    public void run() {
        Socket socket = null;
        ServerSocket serverSocket = null;
        boolean looping = true;
        int threadCount = 1;
        try {
            // open socket
            try {
                serverSocket = new ServerSocket(broker.brokerConfig.serverListenerPort);
                // brokerPingInterval is in seconds; 30 gives a 30000 ms accept timeout, and 0
                // would make accept wait indefinitely.
                serverSocket.setSoTimeout((broker.brokerConfig.brokerPingInterval) * 1000);
                // Zero binds an ephemeral port; storing the real port lets the rest of the broker
                // learn where Data Servers must connect.
                if(broker.brokerConfig.serverListenerPort <= 0) {
                    broker.brokerConfig.serverListenerPort = serverSocket.getLocalPort();
                }
            } catch (IOException e) {
                if(log.isSevereLoggable()) {
                    log.addText("Could not open Server Listener. ");
                    log.addText(e.getMessage() + ". ");
                    log.addText("Shut down Server Listener.");
                    log.log(Level.SEVERE,"BrokerServerListener.run");
                }
                // Signalling here releases whatever waits on brokerWaitNotify even though the
                // listener never started.
                broker.state = Broker.BrokerState.SHUTTING_DOWN;
                broker.brokerWaitNotify.signalReady();
                return;
            }

            if(log.isFinestLoggable()) {
                log.startLogMessage("Broker Server Listener Initialized");
                log.addIntLogPair("ServerListenerPort", serverSocket.getLocalPort());
                log.log(Level.FINEST,"BrokerServerListener.run");
            }

            // Start main loop.
            while (looping) {
                try {
                    socket = serverSocket.accept();

                    if(log.isFinestLoggable()) {
                        log.startLogMessage("Broker Server Listener Initialized. ");
                        log.addText("Accept - ");
                        log.addLogPair("Remote Server Address", socket.getRemoteSocketAddress().toString());
                        log.log(Level.FINEST, "BrokerServerListener.run");
                    }

                    BrokerServerSideThread serverSideThread = new BrokerServerSideThread(socket);
                    Thread brokerThread = new Thread(serverSideThread);
                    // Threads are numbered from 1, e.g. "DataServer Thread1", "DataServer
                    // Thread2".
                    brokerThread.setName("DataServer Thread" + threadCount++);
                    brokerThread.start();

                } catch (SocketTimeoutException e) {

                    // Stop listening once the broker is shutting down.
                    if (broker.state == Broker.BrokerState.SHUTTING_DOWN) {
                        // A timeout during normal running is expected and just loops back to
                        // accept; SocketTimeoutException is caught before IOException because it
                        // is a subclass of it.
                        looping = false;
                    }


                } catch (IOException e) {
                    if(log.isSevereLoggable()) {
                        log.startLogMessage("Server Listener error. ");
                        log.addText(e.getMessage() + ".  ");
                        log.addText("Shut down Server Listener.");
                        log.log(Level.SEVERE, "BrokerServerListener.run");
                    }
                    // Any other accept failure ends the loop, and with it the broker.
                    looping = false;
                }

            } // End of main loop.

        } finally {
            if (serverSocket != null) {
                if(log.isFinestLoggable()) {
                    log.startLogMessage("Broker Server Listener closing");
                    log.log(Level.FINEST,"BrokerServerListener.run");
                }
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    //we're going down anyway, don't do anything.
                }
            }
        }

        // We need to shut down the broker as well.
        broker.state = Broker.BrokerState.SHUTTING_DOWN;
        // Reached after every loop exit, so the broker is told to shut down whenever this listener
        // stops.
        broker.brokerWaitNotify.signalReady();
    }

    void addClientThread(ClientSideThread clientThread) {
        // Threads beyond the tenth are not added.
        if(clientThreads.size() < 10)
            clientThreads.add(clientThread);
    }
}
