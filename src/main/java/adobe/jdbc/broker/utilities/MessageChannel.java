package adobe.jdbc.broker.utilities;

import com.ellefen.portal.api.LoggerAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import static adobe.jdbc.broker.BrokerConstants.HEADER_LENGTH;

/**
 * One framed broker message at a time, written to or read from a socket. A message is a 6-byte
 * header (int total length, byte protocol version, byte message type) and a payload of big-endian
 * ints and longs and strings (int byte length, -1 for null, then UTF-8). The two method families
 * (receive/readMessage, startMessage/writeHeader, ...) are the same operations.
 */
public class MessageChannel {
    private static final int MAX_LENGTH = 1 << 20;

    private final LoggerAPI log;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[0]));
    private int protocolVersion;
    private int messageType;

    public MessageChannel(LoggerAPI log) {
        this.log = log;
    }

    /** Starts a new outgoing message; the header is completed by send. */
    public void startMessage(int version, int type) {
        out.reset();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(version);
        out.write(type);
    }

    public void writeHeader(int version, int type) {
        startMessage(version, type);
    }

    public void writeInt(int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void writeString(String value) {
        if (value == null) {
            writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** Writes the message started by startMessage to the socket. */
    public void send(Socket socket) throws IOException {
        byte[] message = out.toByteArray();
        int length = message.length;
        message[0] = (byte) (length >>> 24);
        message[1] = (byte) (length >>> 16);
        message[2] = (byte) (length >>> 8);
        message[3] = (byte) length;
        OutputStream stream = socket.getOutputStream();
        stream.write(message);
        stream.flush();
    }

    public void sendMessage(Socket socket) throws IOException {
        send(socket);
    }

    /** Reads one message; a SocketTimeoutException before or within it reaches the caller. */
    public void receive(Socket socket) throws IOException {
        DataInputStream stream = new DataInputStream(socket.getInputStream());
        int length = stream.readInt();
        if (length < HEADER_LENGTH || length > MAX_LENGTH) {
            if (log.isSevereLoggable()) {
                log.startLogMessage("Protocol Error. Invalid message length");
                log.addLogPair("Length", length);
                log.log(Level.SEVERE, "MessageChannel.receive");
            }
            throw new IOException("Invalid broker message length: " + length);
        }
        protocolVersion = stream.readUnsignedByte();
        messageType = stream.readUnsignedByte();
        byte[] payload = new byte[length - HEADER_LENGTH];
        stream.readFully(payload);
        in = new DataInputStream(new ByteArrayInputStream(payload));
    }

    public void readMessage(Socket socket) throws IOException {
        receive(socket);
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int readProtocolVersion() {
        return protocolVersion;
    }

    public int getMessageType() {
        return messageType;
    }

    public int readMessageType() {
        return messageType;
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public String readString() throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        if (length > in.available()) {
            throw new EOFException("Broker message ends inside a string");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
