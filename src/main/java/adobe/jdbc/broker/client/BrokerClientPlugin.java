package adobe.jdbc.broker.client;

import adobe.jdbc.broker.BrokerConfig;
import adobe.jdbc.broker.utilities.MessageChannel;
import adobe.jdbc.broker.utilities.SocketUtilities;

import com.ellefen.portal.api.LoggerAPI;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.FLAG_REPLY;
import static adobe.jdbc.broker.BrokerConstants.MESSAGE_TYPE_CONNECTION_REQUEST;

/**
 * Represents a Broker 
 *  
 * Provides methods to manage the broker process on the client side. 
 * 
 *    1. Broker Request and Reply
 *    2. Launch the Broker
 *    3. Communicate with the Broker process
 * 
 */
public class BrokerClientPlugin {
	
	public static final int DEFAULT_PORT = 10488;
	
	final BrokerConfig config;
	
	private int mode;
	
	private MessageChannel channel;

	private Logger logger;
	private LoggerAPI logBuilder;

	public BrokerClientPlugin(int mode, BrokerConfig config) {
		
		channel    = new MessageChannel(config.logApi);
		this.mode  = mode;
		this.config = config;
		logBuilder = this.config.logApi;
	}
	
	private void applyArgs(String[] args) { 
		
		config.parseArguments(args);
	}
	
	/**
	 * Launches the broker with the configured command line in config.userDir and returns without
	 * waiting for it. The unwrapped exception is rethrown so callers see the launch's own failure.
	 */
	private void startBroker() throws Exception { 
		
		try {
			
			AccessController.doPrivileged(
					
				new PrivilegedExceptionAction() {
					
					public Process launch() throws Exception { 
						
						String[] command = config.buildCommandLine();
						
						return new ProcessBuilder(command)
									.directory(config.userDir)
									.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
									.start();				
					}
 
					@Override
					public Object run() throws Exception { 
						
						return launch();
					}
				}
			);
		} 
		catch (PrivilegedActionException e) { 
			
			throw e.getException();
		}
	}

	private Socket connect() throws Exception { 

		int attempt = 0;
		
		while (true) { 
		
			try { 
				
				// A null host selects the loopback address. The cast picks the String constructor
				// over the InetAddress one.
				Socket socket = new Socket((String)null, config.brokerPortNumber);
				
				// Read timeout for the broker connection
				socket.setSoTimeout(config.serverLaunchTimeout * 1000);
				
				// Connection to broker obtained
				return socket;
			}   
			catch (Exception e) { 
				
				// Allows up to five launches, with sleeps of 1 to 5 seconds, 15 seconds in all.
				// The sixth failed connect rethrows, and a failing launch throws out at once.
				if (attempt++ < 5) { 
					
					// If INFO log if broker start is coming
					if (logBuilder.isInfoLoggable()) { 
						logBuilder.startLogMessage("Starting Broker - Attempt " + attempt);
						logBuilder.log(Level.INFO, "BrokerClientPlugin.connectToBroker");				
					}
					
					// Start broker
					startBroker();
					
					try { 
						
						// Wait one second * attempt number
						Thread.sleep(attempt * 1000L);
					} 
					catch (InterruptedException e1) { 
						Thread.currentThread().interrupt();
						throw e1;
					}
					continue;
				}
				
				if (logBuilder.isLoggable(Level.SEVERE)) { 
					
					logBuilder.startLogMessage("Unable to start Broker. ");
					logBuilder.addText(e.getMessage());
					logBuilder.log(Level.SEVERE, "BrokerClientPlugin.connectToBroker");
				}
				
				// Throw the last exception
				throw e;
			}
		}
	}

	 /**
	  * Sends one connection request and reads one reply on a single-use socket, which is closed on
	  * every path. address stays null unless mode is 1.
	  */
	 private String requestConnection(Socket socket, String version, BrokerConfig config) throws Exception {
		 	
		 String address     = null;
		 String server_host = null;
		 // The broker must echo this UUID so the reply can be matched to this request.
		 String requestUuid = UUID.randomUUID().toString();
		 String reply_UUID  = null;
		 
		 int port  = -1; 
		 
		 switch(mode) { 
		 case 1:
	
			 channel.startMessage(mode, MESSAGE_TYPE_CONNECTION_REQUEST);
			 // Field order is part of the protocol: UUID, driver build, JVM path, JVM arguments,
			 // classpath.
			 channel.writeString(requestUuid);
			 channel.writeString(version);
			 channel.writeString(config.jvmPath.getAbsolutePath());
			 channel.writeString(config.jvmArgs);
			 channel.writeString(config.jvmClasspath);

			 if (logBuilder.isInfoLoggable()) { 
				logBuilder.startLogMessage("Connection Request");
				logBuilder.addLogPair("UUID", requestUuid);
				logBuilder.addLogPair("Driver Build", version);
				logBuilder.addLogPair("JVMPath", config.jvmPath);
				logBuilder.addLogPair("JVMClasspath", config.jvmClasspath);
				logBuilder.addLogPair("JVMArgs", config.jvmArgs);
				logBuilder.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
			}
		}
		 
		// SocketTimeoutException must be caught before Exception, because Java rejects a subclass
		// catch placed after its superclass.
		try { 
			
			channel.send(socket);
			channel.receive(socket);
			
			// The reply header must carry the same protocol version as the request mode, and
			// message type 129.
			if (mode != channel.getProtocolVersion()) { 
				// Invalid Request Mode response
				throw new IOException("Invalid protocol version in Broker reply: " + channel.getProtocolVersion());
			}
			
			if ((FLAG_REPLY | MESSAGE_TYPE_CONNECTION_REQUEST) != channel.getMessageType()) { 
				// Invalid Request Message returned
				throw new IOException("Invalid message type in Broker reply: " + channel.getMessageType());
			}

			switch(mode) { 
				case 1:
					reply_UUID  = channel.readString();
					server_host = channel.readString();
					port = channel.readInt();
					
					if (logBuilder.isInfoLoggable()) { 
						logBuilder.startLogMessage("Connection Reply");
						logBuilder.addLogPair("UUID", reply_UUID);
						logBuilder.addLogPair("Server Host", server_host);
						logBuilder.addLogPair("Server Listener Port", port);
						logBuilder.log(Level.INFO, "BrokerClientPlugin.executeConnectionRequest");
					}
					
					if (!requestUuid.equals(reply_UUID)) { 
						// UUID could not be verified
						throw new IOException("Broker reply UUID does not match the request UUID.");
					}
					
					address = server_host + ":" + port;
			}
		} 
		catch (SocketTimeoutException e) { 
			
			if (logBuilder.isLoggable(Level.SEVERE)) { 
				logBuilder.startLogMessage("Broker socket timed out. ");
				logBuilder.addException(e, logBuilder.isLoggable(Level.FINE));
				logBuilder.log(Level.SEVERE, "BrokerClientPlugin.executeConnectionRequest");
			}
			
			throw e;						// return connection receive error
		}
		catch (Exception e) { 
			
			if (logBuilder.isLoggable(Level.SEVERE)) { 
				logBuilder.startLogMessage("Error communicating with Broker. ");
				logBuilder.addException(e, logBuilder.isLoggable(Level.FINE));
				logBuilder.log(Level.SEVERE, "BrokerClientPlugin.executeConnectionRequest");
			}
			
			throw e;
		} 
		finally { 
			
			SocketUtilities.closeQuietly(socket);
		}
			
		return address;
	}
	
	/**
	 * Opens a Driver Server Connection for the Client.  If the 
	 * Broker is already running in the system it is connected 
	 * to otherwise it started.  From the broker a Data Server
	 * connection is obtained.  If a Data Server has not been
	 * started for the current Driver it is started.
	 * 
	 * @return host:port of the Data Server 
	 * @throws Exception 
	 */
	public String connect(String host, String version, BrokerConfig config) throws Exception {
		
		return requestConnection(connect(), version, config);
	}
	
	/**
	 * Parses the text after the last colon. With no colon the whole text is parsed, so "10488"
	 * gives 10488. null gives -1, and non-numeric text throws NumberFormatException.
	 */
	public static int parsePort(String text) { 
		
		int port = -1;
		if (text != null) { 
			port = Integer.parseInt(text.substring(text.lastIndexOf(':') +1));
		}
		return port;
	}
	
	
	public static String parseHost(String text) { 
		
		String host = null;
		if (text != null) { 
			host = text.substring(0, text.lastIndexOf(':'));
		}
		return host;
	}


}
