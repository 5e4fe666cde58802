package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONObject;

import com.ellefen.portal.api.Caller;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

/** Class to open and contain a webserver for URL Portal of parent driver. */
public class PortalServer extends Thread {
  private int timeout = 120;
  static final int MAX_EXPIRY_SECONDS = 3600;
  
  final BaseDriver driver;
  final String driverRootName;
  final Caller caller;

  public PortalServer(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
    this.driverRootName = driver.getDriverRootName();
  }
  
  final CountDownLatch doneLatch = new CountDownLatch(1);

  volatile boolean stopRequested = false;


  InetAddress localAddress = null;
  ServerSocket serverSocket = null;
  long expiryTime;
  
  int mode;
  String authToken;
  JSONObject settings = new JSONObject();
  
  /**
   * Open the server and begin listening.
   * @param port  port to use or 0 for random port
   * @param timeout timeout seconds, or 0 or less to keep the current timeout
   * @param launchPath initial URL launch path to use
   * @return the port we started listening on
   * @throws IllegalArgumentException if a port other than 0 cannot be opened
   */
  public int startServer(int port, int timeout, String launchPath) {
    this.timeout = (timeout > 0) ? timeout : this.timeout;
    try {
      localAddress = InetAddress.getByName(null);
    } catch (UnknownHostException e) {
      e.printStackTrace(System.err);
    }
    //Retry until a server socket could be opened
    while (null == serverSocket) {
      try {
        serverSocket = new ServerSocket((port == 0) ? randomPort() : port, 0, localAddress);
        serverSocket.setSoTimeout(getTimeout() * 1000);
      } catch (Exception e) {
        //A random port is tried again; a port the caller asked for is not replaced
        if (port != 0) {
          throw new IllegalArgumentException("Cannot listen on port " + port + ": " + e.getMessage(), e);
        }
      }
    }

    driver.enableOAuthForUI(serverSocket.getLocalPort());
    extendExpiry(getTimeout());
    start();
    openBrowser(resolveLaunchPath(driver, caller, launchPath));
    return serverSocket.getLocalPort();
  }

  private static final int MIN_PORT = 49152;
  private static final int MAX_PORT = 61000;
  
  private static int randomPort() {
    final int range = (MAX_PORT - MIN_PORT) + 1;
    ByteBuffer buffer = ByteBuffer.wrap(new byte[8]);
    buffer.putLong(System.currentTimeMillis());
    return new SecureRandom(buffer.array()).nextInt(range) + MIN_PORT;
  }

  /** Runs the portal's http server */
  @Override
  public void run() {
    Thread.currentThread().setName(driverRootName + ' ' + ((caller == Caller.ODBC) ? "ODBC" : "JDBC") + " Portal");
    /* Keep listening to connections and create child threads to handle the calls
     * until a stop is requested or the expiry time has passed.
     */
    while (!stopRequested && (0 < remainingSeconds())) {
      try {
        new HttpRequestHandler(this, serverSocket.accept()).start();
      } catch (IOException ex) {
        break;
      }
    }
    doneLatch.countDown();
  }
  
  public void awaitFinished() {
    try {
      doneLatch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Build a URL for the portal start page and open in browser  */
  private void openBrowser(String launchPath) {
    try {
      URI startUrl = new URI(String.format("http://%s:%d/%s", 
        localAddress.getHostAddress(), serverSocket.getLocalPort(), launchPath));
      Desktop.getDesktop().browse(startUrl);
    } catch (UnsupportedOperationException ex) {
      stopRequested = true;
    } catch (IOException ex) {
      ex.printStackTrace(System.err);
    } catch (URISyntaxException ex) {
      ex.printStackTrace(System.err);
    }
  }

  private synchronized int remainingSeconds() {
    return (int)((expiryTime - System.currentTimeMillis()) / 1000);
  }
  
  synchronized void extendExpiry(int minSeconds) {
    if (remainingSeconds() < MAX_EXPIRY_SECONDS) {
      expiryTime = Math.max(expiryTime, System.currentTimeMillis() + 1000L * minSeconds);
    }
  }

  /**
   * Apply a timeout to the serverSocket without letting exceptions
   * propagate to the caller.
   * Retries if serverSocket.setSoTimeout() throws an exception.
   * 
   * @param soTimeoutSeconds the socket timeout in seconds
   * @param retries how many times to retry after a failure
   * @return whether the call succeeded
   */
  synchronized boolean applySoTimeout(int soTimeoutSeconds, final int retries) {
    boolean success = false;
    for (int i = retries; 0 <= i; --i) {
      try {
        if ( soTimeoutSeconds*1000 != serverSocket.getSoTimeout()) {
          serverSocket.setSoTimeout(soTimeoutSeconds*1000);
        }
        success = true;
      } catch (Exception e) {
        sleepUninterruptibly(100);
      }
      if (success) break;
    }
    return success;
  }
  
  public int getTimeout() {
    return timeout;
  }

  public static void sleepUninterruptibly(final long milliseconds) {
    long remainingMilliseconds = milliseconds;
    final long whenDone = System.currentTimeMillis() + remainingMilliseconds;
    while (0 < remainingMilliseconds) {
      try {
        Thread.sleep(remainingMilliseconds);
        remainingMilliseconds = 0;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        remainingMilliseconds = whenDone - System.currentTimeMillis();
      }
    }
  }

  /**
   * Settings arrive in a packed format of key-value pairs:
   * key\0value\0key\0value\0...
   *
   * @param mode access/interface mode
   * @param authToken the authentication token
   * @param encodedKeyValuePairs the packed key-value pairs
   */
  public void parseSettings(final int mode, final char[] authToken,
                            final char[] encodedKeyValuePairs) {
    this.mode = mode;
    this.authToken = new String(authToken);

    StringBuilder key = new StringBuilder()
    ,             value = null;
    for (char c : encodedKeyValuePairs) {
      if (c == '\0') {
        if (null == value) {
          value = key;
          key = new StringBuilder();
        } else {
          settings.put(value.toString(), key.toString());
          value = null;
          key.setLength(0);
        }
      } else {
        key.append(c);
      }
    }
  }
  
  public static String resolveLaunchPath(BaseDriver driver, Caller caller, String launchPath) {
    if (null == launchPath) {
      launchPath = driver.getUILaunchPath();
    } 
    if (null == launchPath) {
      launchPath = (caller == Caller.ODBC) ? 
        "odbc.html" : "jdbc.html"; 
    }
    return launchPath;
  }
}
