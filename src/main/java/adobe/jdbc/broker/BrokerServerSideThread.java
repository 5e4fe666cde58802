/*
 * Serves one data-server socket by reading heartbeat messages in a loop. On the first heartbeat it
 * binds the socket to the ServerEntry registered under the heartbeat's server id and wakes the
 * thread waiting on that registration. After that, each heartbeat's statistics go into the entry,
 * and the thread answers with a shutdown message only when the entry's state is SHUTDOWN. A
 * non-heartbeat type, an unknown id or an unsupported protocol version ends the loop, and an
 * exception also shuts the entry down. Afterwards the socket is closed and a bound entry's id is
 * removed from the BrokerWaitNotify registry.
 */
package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;
import adobe.jdbc.broker.utilities.MessageChannel;
import adobe.jdbc.broker.utilities.SocketUtilities;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.MESSAGE_TYPE_HEARTBEAT;
import static adobe.jdbc.broker.BrokerConstants.MESSAGE_TYPE_SHUTDOWN;
import static adobe.jdbc.broker.BrokerConstants.PROTOCOL_VERSION_1;

/**
 * Thread used to communicate with data server instances.
 */
public class BrokerServerSideThread implements Runnable {
    	
	/**
	 * This thread owns the socket and closes it when run ends.
	 */
	Socket socket;
	/**
	 * One channel is reused for every heartbeat read and for the shutdown reply, so reads and
	 * writes happen in strict sequence on this thread.
	 */
	MessageChannel channel;
	
    BrokerLogger log = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));
    
    BrokerServerSideThread(Socket socket) { 
    	
    	channel  = new MessageChannel(log);
    	this.socket = socket;
    	
    	if (log.isFinestLoggable()) { 
            log.startLogMessage("Creating BrokerServerSideThread.");
            log.log(Level.FINEST, "BrokerServerSideThread.BrokerServerSideThread");
    	}
    }
    
    @Override
    public void run() { 

    	int type;
    	int protocolVersion;
    	
    	boolean running      = true;
    	boolean firstMessage = true;      // waiting for the first message from Data Server
    	// Stays null until a first heartbeat carries a registered id, which is why the logging
    	// branches check it.
    	ServerEntry serverEntry = null;
    	
		try { 
			
			// The loop ends only when running is cleared or an exception escapes, because a "break
			// workerThread" leaves the labeled block but not the loop.
			for (; running ;) { 
				
				// Every error path clears running and then breaks out of this block, so the for
				// condition ends the loop; the plain break near the end leaves only the switch.
				workerThread: {
				
					/*
					 * Read the Heartbeat message from the Data Server.
					 */
					
					channel.receive(socket);
					// These getters read the header of the message that receive just filled.
					protocolVersion = channel.getProtocolVersion();
					type = channel.getMessageType();
					
					if (type != MESSAGE_TYPE_HEARTBEAT) { 
						
						if ( log.isSevereLoggable()) {
							log.startLogMessage("Protocol Error. ");
							log.addText("Broker expecting Heartbeat message from Data Server.");
							if (serverEntry != null) {
								serverEntry.logDetails(log);
							} else {
								log.addText("Data Server has not correctly responded and cannot be identified.");
							}
							log.addNumberPair("Message Type", type);
							log.log(Level.SEVERE, "BrokerServerSideThread.run");
						}
						
						running = false;
						break workerThread;
					}
					
					switch (protocolVersion) { 
					case 1:
    
						int serverId;
						int serverListener;
						boolean activity;
						long reportTime;
						long serverCPU;
						long serverGC;
						long consumerCPU;

						// The payload is read in the order the server writes it: server id,
						// listener port, activity count, then report time, server CPU, consumer
						// CPU and GC time as longs.
						serverId       = channel.readInt();
						serverListener = channel.readInt();

				        if (log.isFinestLoggable()) {
				            log.startLogMessage("Data Server heartbeat. Received Heartbeat from Data Server");
				            log.addNumberPair("Protocol Version", protocolVersion);
				            log.addNumberPair("Message Type", type);
				            log.addNumberPair("Server ID", serverId);
				            log.addNumberPair("Server Listener", serverListener);
				            log.log(Level.FINEST, "BrokerServerSideThread.run");
				        }
				        
				        /*
				         * If this is the first message from the Data Server 
				         * verify that this server has been created by the Broker.  
				         * Servers that are routinely shutdown have their serverId
				         * discarded.  
				         * 
				         * If the serverId for this server is invalid,  then the 
				         * server is lost and cannot be communicated with.
				         */
				        				        
				        if (firstMessage) {
				        	
				        	firstMessage = false;
				        	
				            if (log.isFinestLoggable()) { 
					            log.startLogMessage("Data Server heartbeat.  First Heartbeat from Data Server");
					            log.log(Level.FINEST, "BrokerServerSideThread.run");				            	
				            }

				            // A null result means the id was never registered or has already been
				            // removed.
				            BrokerWaitNotify waiter = BrokerWaitNotify.find(serverId);
				            if (waiter == null) { 
				        		if ( log.isSevereLoggable()) {
				        			log.startLogMessage("Protocol Error. ");
				        			log.addText("Broker expecting Heartbeat contains invalid Server ID.");
				        			log.addNumberPair("Server ID", serverId);
				        			log.addText("Data Server has not correctly responded and cannot be identified.");
				        			log.log(Level.SEVERE, "BrokerServerSideThread.run");
				        		}
				        		running = false;
				        		break workerThread;
				        	}
				            
				            /*
				             * Set the values from the initial heartbeat. 
				             * No need to sync as the client is waiting on 
				             * this wait/notify object.
				             */
				            serverEntry = (ServerEntry)waiter.getTarget();	
				            // The socket, listener port and host are stored before signalReady, so
				            // the woken waiter sees a filled-in entry.
				            serverEntry.socket = socket;
				            serverEntry.serverListenerPort = serverListener;
				            
				            String remoteAddress = socket.getRemoteSocketAddress().toString();
				            
				            if (remoteAddress.startsWith("/") && (Character.isDigit(remoteAddress.charAt(1)) || remoteAddress.charAt(1) == '[')) {
				            	// Leave out the leading '/' if it is a valid IP address
				            	remoteAddress = remoteAddress.substring(1);
				            }
				            serverEntry.serverHost = remoteAddress.substring(0, remoteAddress.lastIndexOf(':'));
				            
				            // Only STARTING is promoted, so an entry already marked SHUTDOWN keeps
				            // that state and gets its shutdown reply below.
				            if ( serverEntry.state == ServerEntry.ServerState.STARTING) {
				            	serverEntry.state = ServerEntry.ServerState.RUNNING;
				            }
				            
				            // This wakes the waitForReply caller only after every field above is
				            // set.
				            waiter.signalReady();
				         }
				         
				         // true if work was done since last update
				         activity   = 0 < channel.readInt();				         
				      
				         reportTime = channel.readLong();
				         serverCPU  = channel.readLong();
				         consumerCPU= channel.readLong();
				         serverGC   = channel.readLong();
				        
				        if (log.isInfoLoggable()) { 
					        log.startLogMessage("Data Server heartbeat");
					        log.addLogPair("Server Address", serverEntry.serverHost + ':' + serverEntry.serverListenerPort);
					        log.addLogPair("Database Activity", activity);
					        log.addLogPair("Report Time", BrokerLogger.formatTime(reportTime));
					        log.addNumberPair("Server CPU Time", serverCPU);
					        log.addNumberPair("Server GC Time", serverGC);
					        log.log(Level.INFO, "BrokerServerSideThread.run");				        	
				        }
				        
				        // serverEntry is non-null here, because a failed first lookup has already
				        // left the block.
				        serverEntry.updateStatistics(activity, reportTime, serverCPU, consumerCPU, serverGC, log);
				        
				        // The shutdown request is only delivered as the reply to the server's next
				        // heartbeat, after which this thread stops reading.
				        if (serverEntry.state == ServerEntry.ServerState.SHUTDOWN) {
				        	channel.startMessage(PROTOCOL_VERSION_1, MESSAGE_TYPE_SHUTDOWN);
				        	channel.send(socket);
				        	running = false;
				        }
				        break;
				        
					default:
						if (log.isSevereLoggable()) {
							log.startLogMessage("Protocol Error. ");
							log.addText("Broker expecting Heartbeat contains unsupported Protocol Version.");
							log.addNumberPair("Protocol Version", protocolVersion);
							
							// If the first message has been handled, serverEntry is known to be
							// set.
							if (firstMessage == false) { 
					            serverEntry.logDetails(log);
							} else {
								log.addText("Data Server has not correctly responded and cannot be identified.");
							}
								
				            log.log(Level.SEVERE, "BrokerServerSideThread.run");
						}
        		
						running = false;
						break workerThread;
					}		
				}
			}

		} 
		catch (Exception e) { 
			
			// Read failures such as the server closing its end land here.
			if (log.isInfoLoggable()) { 
				log.startLogMessage("Error communicating with Data Server. ");
				log.addText("[Exception=" + e.getMessage() + "]");
				if (serverEntry != null) {
					serverEntry.logDetails(log);
				}
	            log.log(Level.INFO, "BrokerServerSideThread.run");
			}
			
			// Server has shutdown. 
			if (serverEntry != null) {
				// An exception means the server is treated as gone, so its entry is shut down.
				serverEntry.shutdown(log);
			}
		}	
		finally { 
			
			// The socket is closed on every exit from the try, including the protocol-error
			// breaks.
			SocketUtilities.closeQuietly(socket);
		}
		
		if (log.isInfoLoggable()) { 
			log.startLogMessage("Data Server thread shutting down");
			if (serverEntry != null) {
				serverEntry.logDetails(log);
			}
			log.log(Level.INFO, "BrokerServerSideThread.run");
		}
		
		/*
		 * Remove the Server from the BrokerWaitNotify
		 */
		if (serverEntry != null) {
			// Dropping the id means a later heartbeat with the same id fails the first-message
			// lookup.
			BrokerWaitNotify.removeById(serverEntry.serverId);
		}
	}    
}
