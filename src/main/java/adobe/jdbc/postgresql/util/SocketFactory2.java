package adobe.jdbc.postgresql.util;

import adobe.jdbc.postgresql.base.BaseConnectionProperties;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * The sockets of a driver connection, from its connection properties: a plain TCP socket to the
 * server, and TLS layered over that same socket once the server agreed to SSL.
 */
public final class SocketFactory2
{
    private SocketFactory2()
    {
    }

    /**
     * A TCP socket to host:port; loginTimeout (seconds) bounds the connect and each read of the
     * login, until the connection lifts it once logged in.
     */
    public static Socket createSocket(String host, int port, BaseConnectionProperties props) throws PgDriverException
    {
        Socket socket = SocketUtil.createSocket(host, port, null, true, null, toSocketProperties(props), null);
        try {
            int send = parse(props.getValue("SOCKETDEFAULTSENDBUFFERSIZE"));
            int receive = parse(props.getValue("SOCKETDEFAULTRECEIVEBUFFERSIZE"));
            if (send > 0) {
                socket.setSendBufferSize(send);
            }
            if (receive > 0) {
                socket.setReceiveBufferSize(receive);
            }
            socket.setSoTimeout(parse(props.getValue("loginTimeout")) * 1000);
        } catch (SocketException e) {
            // The system's buffer sizes stay.
        }
        return socket;
    }

    /**
     * Layers TLS over old, the socket already open to host:port, unless plain. The certificate
     * is checked as the validateServerCertificate, trustStore, trustStorePassword and
     * hostNameInCertificate properties say (hostName, when given, replaces the last).
     */
    public static Socket reconnectSocket(String host, int port, Socket old, boolean plain, String hostName,
                                         BaseConnectionProperties props) throws PgDriverException
    {
        return SocketUtil.createSocket(host, port, old, plain, hostName, toSocketProperties(props), null);
    }

    private static Properties toSocketProperties(BaseConnectionProperties props)
    {
        Properties p = props.toProperties();
        int seconds = parse(props.getValue("loginTimeout"));
        if (seconds > 0) {
            p.setProperty("LOGIN_TIMEOUT", Integer.toString(seconds * 1000));
        }
        return p;
    }

    private static int parse(String value)
    {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
