/*
 * Serves one client connection per instance. run reads a single message, accepts only a version-1
 * connection request, reads five strings in a fixed order and passes them to
 * handleConnectionRequest. That method obtains a Data Server from the broker's activeServerMap and
 * writes the reply (uuid, server host, listener port) through protocol, which run then sends.
 * Every path, including errors and rejected messages, ends with the socket closed in finally.
 */
package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;
import adobe.jdbc.broker.utilities.MessageChannel;
import adobe.jdbc.broker.utilities.SocketUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static adobe.jdbc.broker.BrokerConstants.*;

public class ClientSideThread implements Runnable {
    final boolean isWindows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
    Broker broker;
    ClientListener owner;
    Socket socket;
    MessageChannel protocol;
    BrokerLogger log;


    public ClientSideThread(Broker broker, ClientListener owner, Socket socket) {
        this.broker = broker;
        this.owner = owner;
        this.socket = socket;
        this.log = new BrokerLogger(Logger.getLogger(BROKER_LOGGER_NAME));
        this.protocol = new MessageChannel(log);

        log.addText("ClientSideThread created: " + Thread.currentThread().getName()).log(Level.FINE, "BrokerClientSideThread");
    }

    void setSocket(Socket socket) {
        this.socket = socket;
    }

    private void handleConnectionRequest(String uuid, String buildString, String jvmPath, String jvmArgs, String jvmClasspath) {
        String host = null;
        int port = 0;

        // Expects a build string such as "[X][Sample JDBC Driver]Driver Version: 6.0 (B12)", where
        // group 1 is "Sample". matches() is not checked, so a non-matching string makes group(1)
        // throw IllegalStateException, which run's catch logs.
        Pattern regex = Pattern.compile("^\\[[^\\]]+\\]\\[(.+) [JO]DBC Driver\\]Driver Version: ([^ ]+) \\(([^)]+)\\)$");
        Matcher matcher = regex.matcher(buildString);
        matcher.matches();
        String driverName = matcher.group(1);
        // Requests with identical JVM path, arguments and classpath produce the same key, e.g.
        // "/opt/jdk|-Xmx1g|/lib/a.jar"; a null part appears as "null".
        String jvmKey = jvmPath + '|' + jvmArgs + '|' + jvmClasspath;

        ServerEntry serverEntry = broker.activeServerMap.acquireServer(jvmKey, driverName, jvmPath, jvmArgs, jvmClasspath, log);

        // Send our reply.
        protocol.writeHeader(PROTOCOL_VERSION_1, FLAG_REPLY | MESSAGE_TYPE_CONNECTION_REQUEST);
        protocol.writeString(uuid);
        protocol.writeString(serverEntry.serverHost);
        protocol.writeInt(serverEntry.serverListenerPort);
        // The reply is written either way; a null host is only told apart in the log, which
        // reports it as a launch timeout.
        if (null == serverEntry.serverHost) {
            if (log.isSevereLoggable()) {
                log.startLogMessage("Connection Reply message. ");
                log.addText("Timeout waiting for Data Server initialization.");
                log.addLogPair("UUID", uuid);
                log.addLogPair("Server Host", serverEntry.serverHost);
                log.addIntLogPair("Server Listener", serverEntry.serverListenerPort);
                log.log(Level.SEVERE, "connectionRequest_ConnectProtocol_V1.run");
            }
        } else {
            if (log.isInfoLoggable()) {
                log.startLogMessage("Connection Reply message. ");
                log.addText("Received Data Server initialization message.");
                log.addLogPair("UUID", uuid);
                log.addLogPair("Server Host", serverEntry.serverHost);
                log.addIntLogPair("Server Listener", serverEntry.serverListenerPort);
                log.log(Level.INFO, "connectionRequest_ConnectProtocol_V1.run");
            }
        }
    }

    @Override
    public void run() {
        log.addText("ClientSideThread started: " + Thread.currentThread().getName()).log(
                Level.FINE, "BrokerClientSideThread");

        OutputStream outStream = null;
        InputStream inStream = null;

        try {
            outStream = socket.getOutputStream();
            inStream = socket.getInputStream();
            // The whole message is read before the version and type are taken from it.
            protocol.readMessage(socket);

            int protocolVersion = protocol.readProtocolVersion();
            int messageType = protocol.readMessageType();

            // Any other message type ends the thread at once; finally still closes the socket.
            if (messageType != MESSAGE_TYPE_CONNECTION_REQUEST) {
                if (log.isSevereLoggable()) {
                    log.startLogMessage("Protocol Error. ");
                    log.addText("Incoming message is not of type ConnectionRequest");
                    log.addIntLogPair("Message Type", messageType);
                    log.log(Level.SEVERE, "BrokerClientSideThread.run");
                }
                return;
            }

            switch (protocolVersion) {

                case PROTOCOL_VERSION_1:
                    // The five strings must be read in the order the client wrote them.
                    String uuid = protocol.readString(); // uuid
                    String buildString = protocol.readString(); // buildString
                    String jvmPath = protocol.readString(); // jvmPath
                    String jvmArgs = protocol.readString(); // jvmArgs
                    String jvmClasspath = protocol.readString(); // classPath

                    if (log.isInfoLoggable()) {
                        log.startLogMessage("Connection Request");
                        log.addLogPair("UUID", uuid);
                        log.addLogPair("Driver Build", buildString);
                        log.addLogPair("ServerJVMPath", jvmPath);
                        log.addLogPair("ServerJVMArgs", jvmArgs);
                        log.addLogPair("ServerJVMClasspath", jvmClasspath);
                        log.log(Level.INFO, "BrokerClientSideThread.run");
                    }

                    handleConnectionRequest(uuid, buildString, jvmPath, jvmArgs, jvmClasspath);
                    // Sending happens only after the reply has been fully written by
                    // handleConnectionRequest.
                    protocol.sendMessage(socket);
                    break;

                // An unknown version is only logged; no reply is sent before the socket closes.
                default: {
                    if (log.isSevereLoggable()) {
                        log.startLogMessage("Protocol Error. ");
                        log.addText("Incoming message has an invalid protocol version");
                        log.addIntLogPair("Protocol Version", protocolVersion);
                        log.log(Level.SEVERE, "BrokerClientSideThread.run");
                    }
                    break;
                }

            }
        } catch (Exception ex) {
            // Any failure, including a malformed build string, is logged here instead of
            // propagating out of the thread.
            if (log.isSevereLoggable()) {
                log.startLogMessage("Communication Error. ");
                log.addText("Unable to communicate with Client. ");
                log.addText(ex.getMessage());
                log.addText("Exit thread.");
                log.log(Level.SEVERE, "BrokerClientSideThread.run");
            }
        } finally {
            SocketUtilities.closeSocket(socket);

            log.addText("ClientSideThread finished: " + Thread.currentThread().getName()).log(
                    Level.FINE, "BrokerClientSideThread");
        }
    }

}
