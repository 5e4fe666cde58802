/*
 * Runs inside a data server and sends periodic heartbeats to the broker. Each heartbeat carries
 * the session id, server number, current database usage, a timestamp, CPU time and summed GC time.
 * After each send it waits up to the timeout for a reply, and only a shutdown message ends the
 * loop. Once the loop ends, it closes the socket, polls the usage method every second until usage
 * reaches zero, then exits the JVM.
 */
package adobe.jdbc.broker.server;

import adobe.jdbc.broker.utilities.BrokerLogger;
import adobe.jdbc.broker.utilities.MessageChannel;
import adobe.jdbc.broker.utilities.SocketUtilities;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import static adobe.jdbc.broker.BrokerConstants.MESSAGE_TYPE_HEARTBEAT;
import static adobe.jdbc.broker.BrokerConstants.MESSAGE_TYPE_SHUTDOWN;
import static adobe.jdbc.broker.BrokerConstants.PROTOCOL_VERSION_1;

/**
 * Sends heartbeats with the database usage to the broker.
 * 
 * The JVM is shut down once the broker requests it or the 
 * communication with the broker fails, after all database 
 * usage has ended.
 * 
 */
public class ServerSession implements Runnable {
	
	String host;
	int port;
	int serverNumber;
	/**
	 * This is also the pause between heartbeats, because the broker replies only when it wants a
	 * shutdown, so each wait normally ends in a timeout.
	 */
	int timeoutMillis;
	/**
	 * The broker reads this first int as the server id and looks it up in the BrokerWaitNotify
	 * registry on the first heartbeat.
	 */
	int sessionId;

	Logger logger;
	private BrokerLogger log;

	/**
	 * The method is invoked with a null receiver, so it is called as a static method, and its
	 * result is cast to Integer.
	 */
	Method usageMethod      = null;
	
	public ServerSession(String host, int serverNumber, int timeoutSeconds, 
			             int sessionId, Method method) { 

		// Parsing splits at the last colon, so "localhost:10488" gives host "localhost" and port
		// 10488; text with no colon makes substring throw.
		int colon = host.lastIndexOf(':');		
		this.host = host.substring(0, colon);
		this.port = Integer.parseInt(host.substring(colon+1));
		this.serverNumber = serverNumber;
		this.timeoutMillis = timeoutSeconds * 1000;
		this.sessionId=sessionId;
		this.usageMethod=method;
		logger = Logger.getLogger("datadirect.cloud.broker");
		log = new BrokerLogger(Logger.getLogger("datadirect.cloud.broker"));
	}
	
	@Override
	public void run() { 

		boolean completed = false;						// loop completion check
		
		MessageChannel channel = new MessageChannel(log);

    	Socket socket = null;

    	try { 
    		
    		socket = new Socket(host, port);
    		
    	} catch (Exception e) { 
			
			if (logger.isLoggable(Level.SEVERE)) { 
				log.startLogMessage("Unable to connect to Broker. ");
				log.addText(e.getMessage());
		        log.log(Level.SEVERE, "Session.connect");
			}
			
			// This return happens before the try/finally below, so a failed connect neither waits
			// for usage nor exits the JVM.
			return;
    	}

    	// A missing method is only logged; readUsage then catches the failed invoke and reports 0.
    	if (usageMethod == null)
    	{
		if (logger.isLoggable(Level.SEVERE)) 
		{ 
			log.startLogMessage("Server Shutdown. ");
			log.addText("Unable to get database usage information.");
	        log.log(Level.SEVERE, "Session.connect");
		}
	}
    	try {
		
			while (!completed) { 

				int usage = readUsage();
				boolean received = true;
				
				channel.startMessage(PROTOCOL_VERSION_1, MESSAGE_TYPE_HEARTBEAT);
				channel.writeInt(sessionId);
				channel.writeInt(serverNumber);
				// The broker counts any value above 0 as database activity.
				channel.writeInt(usage);
				channel.writeLong(System.currentTimeMillis());
				channel.writeLong(getCpuTime());              
				// This fills the consumer CPU slot the broker reads, always with 0 from this
				// sender.
				channel.writeLong(0L);                     
				channel.writeLong(getGcTime());                
				channel.send(socket);

				try { 

					socket.setSoTimeout(timeoutMillis);
					// A timeout only skips reply handling, and the loop then sends the next
					// heartbeat immediately.
					channel.receive(socket);
				} 
				catch (SocketTimeoutException e) { 

					// No message received
					received = false;
				} 
				catch (Exception e) { 

					if (logger.isLoggable(Level.SEVERE)) { 
						log.startLogMessage("Error receiving message from Broker. ");
						log.addText(e.getMessage());
				        log.log(Level.SEVERE, "Server.Heartbeat");
					}
					// Any other receive failure ends the loop, and the finally block still waits
					// for usage to reach zero and exits.
					break;
				}

				if (received) { 

					if (channel.getMessageType() == MESSAGE_TYPE_SHUTDOWN) { 

						if (logger.isLoggable(Level.INFO)) { 
							log.startLogMessage("Server Shutdown message from Broker.");
					        log.log(Level.INFO, "Server.Shutdown");
						}

						completed = true;
					}
					else {

						if (logger.isLoggable(Level.INFO)) { 
							log.startLogMessage("Unknown message from Broker. ");
							log.addText("This message will be ignored.");
					        log.log(Level.INFO, "Server.Heartbeat");
						}
					}
				}
			}
			
		} catch (IOException e) { 

			if (logger.isLoggable(Level.SEVERE)) { 
				log.startLogMessage("Error communicating with Broker. ");
				log.addText(e.getMessage());
		        log.log(Level.SEVERE, "Server.Heartbeat");
			}

		} finally { 
			
			// The JVM exits whether the loop ended by a shutdown message or by an error.
			SocketUtilities.closeQuietly(socket);
			
			// Wait for all sessions to close.

	        int usage = readUsage();		// read the database usage 

	        // The check repeats every second, and an interrupt during sleep is ignored, so the
	        // wait lasts until usage reaches 0.
	        while (usage > 0) {   			// if in use 
	            
	        	try { 		
	        		
	        		Thread.sleep(1000);		// delay and check again 
	            }
	            catch (InterruptedException e2) { 
	            	// Nothing to do here
	            }
	            
	            usage = readUsage();
	        }			
	        

			System.exit(0);
		
    	}
	}

    // Method to get System Info
    private static long getCpuTime() {

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean(); 
    	// Returns 1 when the bean is absent or has no getProcessCpuTime.
    	if (osBean == null) {
        	return 1;
        }
        
        try { 
            // The platform interface type is loaded by name, and any failure to load or invoke
            // falls back to 1.
            return (Long)Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuTime").invoke(osBean);
        }
        catch (Exception e) { 
        	
        	return 1;
        }
    }

    // Method to get System Info
    private static long getGcTime() {

        List <GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
   	
        long duration = 0;
        // This sums the collection time of every garbage collector bean into one total.
        for (GarbageCollectorMXBean mbean : list) { 

    		duration += mbean.getCollectionTime();
        }
        
        return duration;
    }

    // Method to read the usage from the server object.
    private int readUsage() { 

    	int usage = 0;
        Object server = null;
    			
    	try { 

    		// Any invoke failure, including a null method or a non-Integer result, is logged and
    		// leaves usage at 0.
    		usage = ((Integer)usageMethod.invoke(server)).intValue();
    	}
    	catch (Exception e) { 

    		if (logger.isLoggable(Level.SEVERE)) { 
				log.startLogMessage("Error getting database usage information. ");
				log.addText(e.getMessage());
		        log.log(Level.SEVERE, "Server.Heartbeat");
			}
    	}

    	return usage;
    }
}
