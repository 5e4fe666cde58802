package adobe.jdbc.broker.utilities;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket helpers of the broker.
 */
public class SocketUtilities {

    private SocketUtilities() {
    }

    /** Closes the socket (null allowed), ignoring any error. */
    public static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Same as closeQuietly. */
    public static void closeSocket(Socket socket) {
        closeQuietly(socket);
    }
}
