/*
 * Shared names for the broker: logging property files and logger name, the uppercase option keys
 * that BrokerConfig matches and emits, and the protocol's version, message-type and header values.
 */
package adobe.jdbc.broker;

public class BrokerConstants {

    public static final String BROKER_LOGGING_PROPERTIES = "ddbrokerlogging.properties";
    public static final String LOGGING_PROPERTIES = "ddlogging.properties";
    public static final String BROKER_LOGGER_NAME = "datadirect.cloud.broker";

    /**
     * Kept uppercase because applyOption uppercases names before switching on these compile-time
     * constants.
     */
    public static final String JVM_CLASSPATH_OPTION = "JVMCLASSPATH";
    public static final String JVM_PATH_OPTION = "JVMPATH";
    public static final String JVM_ARGS_OPTION = "JVMARGS";
    public static final String BROKER_PORT_OPTION = "BROKERPORTNUMBER";
    public static final String MAX_CONNECTIONS_OPTION = "MAXCONNECTIONSPERSERVER";
    public static final String SERVER_LISTENER_PORT_OPTION = "SERVERLISTENERPORT";
    public static final String BROKER_PING_INTERVAL_OPTION = "BROKERPINGINTERVAL";
    public static final String SERVER_LAUNCH_TIMEOUT_OPTION = "SERVERLAUNCHTIMEOUT";
    public static final String SERVER_IDLE_TIMEOUT_OPTION = "SERVERIDLETIMEOUT";
    public static final String BROKER_IDLE_TIMEOUT_OPTION = "BROKERIDLETIMEOUT";
    public static final int PROTOCOL_VERSION_1 = 1;
    public static final int PROTOCOL_VERSION_2 = 2;
    public static final int MESSAGE_TYPE_CONNECTION_REQUEST = 1;
    public static final int MESSAGE_TYPE_HEARTBEAT = 2;
    public static final int MESSAGE_TYPE_SHUTDOWN = 3;
    /**
     * OR-ed into a message type to mark a reply; a connection reply's type is 128 | 1 = 129.
     */
    public static final int FLAG_REPLY = 128;
    public static final int HEADER_LENGTH = 6;

    /**
     * A private constructor keeps this holder of constants from being instantiated.
     */
    private BrokerConstants() {

    }
}
