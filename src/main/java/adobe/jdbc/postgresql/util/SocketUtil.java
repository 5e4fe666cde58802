package adobe.jdbc.postgresql.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens sockets and TLS sessions from socket properties, whose names are matched without regard
 * to case: LOGIN_TIMEOUT (ms), VALIDATESERVERCERTIFICATE (default true), HOSTNAMEINCERTIFICATE,
 * TRUSTSTORE, TRUSTSTOREPASSWORD, KEYSTORE, KEYSTOREPASSWORD, KEYPASSWORD, CRYPTOPROTOCOLVERSION
 * (comma-separated protocol names).
 */
public final class SocketUtil
{
    private SocketUtil()
    {
    }

    /**
     * A socket to host:port. Unless plain, TLS is layered over it, or over base when base is an
     * open socket (which is then not dialled again). The certificate is checked against
     * hostName, else HOSTNAMEINCERTIFICATE, else host; context null builds one from the
     * properties.
     */
    public static Socket createSocket(String host, int port, Socket base, boolean plain, String hostName,
                                      Properties props, SSLContext context) throws PgDriverException
    {
        Socket socket = base;
        if (socket == null) {
            socket = new Socket();
            try {
                String timeout = get(props, "LOGIN_TIMEOUT");
                socket.connect(new InetSocketAddress(host, port), timeout == null ? 0 : Integer.parseInt(timeout));
                socket.setTcpNoDelay(true);
            } catch (IOException | IllegalArgumentException e) {
                closeQuietly(socket);
                throw new PgDriverException(e, 1002, host + ":" + port);
            }
        }
        if (plain) {
            return socket;
        }
        boolean validate = !"false".equalsIgnoreCase(get(props, "VALIDATESERVERCERTIFICATE"));
        String checkName = hostName != null ? hostName : get(props, "HOSTNAMEINCERTIFICATE");
        checkName = checkName != null ? checkName : host;
        try {
            SSLContext ssl = context != null ? context : createContext(props, validate);
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, checkName, port, true);
            SSLParameters params = tls.getSSLParameters();
            if (validate) {
                params.setEndpointIdentificationAlgorithm("HTTPS");
            }
            String protocols = get(props, "CRYPTOPROTOCOLVERSION");
            if (protocols != null) {
                params.setProtocols(protocols.trim().split("\\s*,\\s*"));
            }
            tls.setSSLParameters(params);
            tls.startHandshake();
            return tls;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            closeQuietly(socket);
            throw new PgDriverException(e, 1003, String.valueOf(e.getMessage()));
        }
    }

    private static SSLContext createContext(Properties props, boolean validate) throws PgDriverException,
        GeneralSecurityException
    {
        KeyManager[] keyManagers = null;
        String keyStore = get(props, "KEYSTORE");
        if (keyStore != null) {
            String storePassword = get(props, "KEYSTOREPASSWORD");
            String keyPassword = get(props, "KEYPASSWORD");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(loadStore(keyStore, storePassword),
                toChars(keyPassword != null ? keyPassword : storePassword));
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers;
        if (!validate) {
            trustManagers = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        } else {
            String trustStore = get(props, "TRUSTSTORE");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore == null ? null : loadStore(trustStore, get(props, "TRUSTSTOREPASSWORD")));
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers, trustManagers, null);
        return ssl;
    }

    /** A key or trust store from a file path or URL (JKS or PKCS12). */
    static KeyStore loadStore(String location, String password) throws PgDriverException
    {
        try (InputStream in = location.contains(":/") && !location.matches("[A-Za-z]:[/\\\\].*")
            ? new URL(location).openStream() : new FileInputStream(location)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, toChars(password));
            return store;
        } catch (IOException | GeneralSecurityException e) {
            throw new PgDriverException(e, 1004, location + ": " + e.getMessage());
        }
    }

    private static char[] toChars(String s)
    {
        return s == null ? null : s.toCharArray();
    }

    /** The value of key in props, ignoring case; null when absent or empty. */
    static String get(Properties props, String key)
    {
        if (props == null) {
            return null;
        }
        for (String name : props.stringPropertyNames()) {
            if (name.equalsIgnoreCase(key)) {
                String value = props.getProperty(name);
                return value == null || value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static void closeQuietly(Socket socket)
    {
        try {
            socket.close();
        } catch (IOException ignored) {
            // The connect or handshake error is the one reported.
        }
    }
}
