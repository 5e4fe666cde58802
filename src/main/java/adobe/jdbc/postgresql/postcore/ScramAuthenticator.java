/*
 * Runs the client side of SCRAM-SHA-256 SASL authentication for a connection over the owner's
 * protocol stream. The calls must come in order: startScram reads the server's mechanism and
 * builds the ScramClient, sendInitialResponse sends the client-first message, handleServerFirst
 * reads the server challenge and answers with the client-final message, and handleServerFinal
 * verifies the server's reply. The scram and mechanism fields carry state between these steps.
 * Channel binding is used only when the server offers SCRAM-SHA-256-PLUS over an SSL socket.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.postcore.wire.MessageWriter;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.ScramClient;

import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class ScramAuthenticator {
  private PostgresConnectionImpl owner;
  private final String user;
  private final String password;
  private final ProtocolReader stream;

  private ScramClient scram;
  private String mechanism;

  private static final Charset UTF8 = StandardCharsets.UTF_8;

  public ScramAuthenticator(String user, String password, ProtocolReader stream, PostgresConnectionImpl owner) {
    this.user = user;
    this.password = password;
    this.stream = stream;
    this.owner = owner;
  }

  /**
   * Reads the SASL mechanism and sets up the SCRAM client.
   */
  public void startScram() throws SQLException {
    // SCRAM is refused with ERROR_7030 unless the connection is standard PostgreSQL or Greenplum.
    if (!owner.isStandardPostgres && !owner.isGreenplum) {
      throw owner.exceptions.createException(PostcoreErrorCodes.ERROR_7030);
    }

    String mech = stream.readString();
    X509Certificate servercert = null;
    boolean ssl_tls_endpoint_binding = false;
    // The PLUS variant needs the TLS peer certificate; on a plain socket the client falls back to
    // the unbound mechanism name, which is then the one sent.
    if ("SCRAM-SHA-256-PLUS".equals(mech)) {
        Socket sock = owner.protocolConnection.socket;
        if (sock instanceof SSLSocket) {
            ssl_tls_endpoint_binding = true;
            try {
                // The first peer certificate is the server's own, and the binding data is derived
                // from it.
                servercert = (X509Certificate) ((SSLSocket) sock).getSession().getPeerCertificates()[0];
            } catch (SSLPeerUnverifiedException e) {
                throw owner.exceptions.withDetails(owner.exceptions.wrap(e), 1, PostcoreErrorCodes.ERROR_7034);
            }
            if (servercert == null) {
                throw owner.exceptions.createException(PostcoreErrorCodes.ERROR_7033);
            }
        } else { // !(sock instanceof SSLSocket)
            mech = "SCRAM-SHA-256";
        }
    }
    mechanism = mech;

    try {
      // The optional secureRandomAlgorithm connection property is passed through to the client
      // unchanged.
      scram = new ScramClient(
        "*",
        password,
        ScramClient.HashAlgorithm.SHA256,
        24,
        ssl_tls_endpoint_binding,
        owner.connectionProperties.getProperty("secureRandomAlgorithm")
      );
      if (ssl_tls_endpoint_binding) {
        scram.bindCertificate(servercert);
      }
    } catch (PgDriverException ex) {
      throw owner.exceptions.wrap(ex);
    }
  }

  /**
   * Sends the mechanism and the client first message.
   */
  public void sendInitialResponse() throws SQLException {
    byte[] initialMessage;
    try {
      initialMessage = scram.clientFirstMessage();
    } catch (PgDriverException ex) {
      throw owner.exceptions.wrap(ex);
    } finally {
      // endStream runs even when building the message fails, while beginStream runs only after the
      // message has been written.
      stream.endStream();
    }
    byte[] mechBytes = mechanism.getBytes(UTF8);
    // The SASL initial response body is the mechanism name, a terminator, the length of the
    // client-first bytes and then those bytes.
    MessageWriter w = stream.sendChar('p');
    w.writeBytes(mechBytes, 0, mechBytes.length);
    w.writeTerminator();
    w.writeInt(initialMessage.length);
    w.writeBytes(initialMessage, 0, initialMessage.length);
    stream.beginStream();
  }

  /**
   * Reads the server first message and sends the client final message.
   */
  public void handleServerFirst(int messageLength) throws SQLException {
    // messageLength is taken as the exact remaining payload. readBytes waits until that many bytes
    // have arrived.
    byte[] responseBytes = new byte[messageLength];
    stream.getInput().readBytes(responseBytes, 0, messageLength);
    String serverFirstMessage = new String(responseBytes, UTF8);
    byte[] finalMessage = null;
    try {
      // The client-final message can only be built after the server-first message, with its nonce
      // and salt, has been processed.
      scram.processServerFirstMessage(serverFirstMessage);
      finalMessage = scram.clientFinalMessage();
    } catch (PgDriverException ex) {
      throw owner.exceptions.wrap(ex);
    } finally {
      stream.endStream();
    }
    // The SASL response carries the client-final bytes with no extra length field.
    stream.sendChar('p').writeBytes(finalMessage, 0, finalMessage.length);
    stream.beginStream();
  }

  /**
   * Reads and verifies the server final message.
   */
  public void handleServerFinal(int messageLength) throws SQLException {
    byte[] responseBytes = new byte[messageLength];
    stream.getInput().readBytes(responseBytes, 0, messageLength);
    String serverFinalMessage = new String(responseBytes, UTF8);
    try {
      // Any PgDriverException from verification, such as a signature mismatch, surfaces as a
      // wrapped SQLException.
      scram.verifyServerFinal(serverFinalMessage);
    } catch (PgDriverException ex) {
      throw owner.exceptions.wrap(ex);
    }
  }

  /**
   * The mechanism name actually sent, possibly downgraded from the PLUS variant; null before
   * startScram.
   */
  public String getMechanism() {
    return mechanism;
  }
}
