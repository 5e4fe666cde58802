// A stand-in: nothing defines what a data server serves, so this one only holds each client's socket open and counts it as usage.
package adobe.jdbc.broker.server;

import adobe.jdbc.broker.BrokerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.BROKER_LOGGER_NAME;

/**
 * The data-server process the broker launches: "DataServer brokerHost:port serverId pingSeconds". It
 * serves clients on a loopback port and reports that port and its usage (the open client sockets) to
 * the broker through ServerSession, which ends the process once the broker says so and usage is 0.
 */
public class DataServer {
    private static final AtomicInteger openSockets = new AtomicInteger();

    /** The usage ServerSession reports: the number of open client sockets. */
    public static int usage() {
        return openSockets.get();
    }

    public static void main(String[] args) throws Exception {
        new BrokerConfig(Logger.getLogger(BROKER_LOGGER_NAME)); // reads the broker's logging configuration
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    openSockets.incrementAndGet();
                    daemon(() -> hold(socket));
                }
            } catch (IOException ignored) {
            }
        });
        new ServerSession(args[0], listener.getLocalPort(), Integer.parseInt(args[2]), Integer.parseInt(args[1]),
                DataServer.class.getMethod("usage")).run();
        System.exit(1); // run returns only when the broker cannot be reached
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads and drops the client's bytes until it closes the socket. */
    private static void hold(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            while (in.read() >= 0) {
            }
        } catch (IOException ignored) {
        } finally {
            openSockets.decrementAndGet();
        }
    }
}
