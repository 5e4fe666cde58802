package adobe.jdbc.broker;

import adobe.jdbc.broker.utilities.BrokerLogger;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * Mapping mechanism for wait/notify based hand the back of a serverId that 
 * is used for routing message processing. 
 *
 */
public class BrokerWaitNotify {

	/**
	 * The registry maps each ID to its instance until removeById. Entries are added in the
	 * constructor.
	 */
	private static volatile int nextId = 1;
	private static HashMap<Integer, BrokerWaitNotify> registry = new HashMap<Integer, BrokerWaitNotify>();
	
	/**
	 * Field initializers run before the constructor body, so the ID already exists when the
	 * constructor registers it.
	 */
	Integer id = allocateId();
	
	/**
	 * waitForReply and signalReady both lock, wait and notify on this object, so both sides must
	 * use the same target.
	 */
	Object monitor;
	boolean ready;
    
	public BrokerWaitNotify(Object target) { 
		
		monitor = target;
	
		synchronized (registry) { registry.put(id, this); }
	}

	private int allocateId() { synchronized (BrokerWaitNotify.class) { return nextId++; } }

	public Integer getId() { return id; }
    
    /**
     * Find BrokerWaitNotify with a given id.
     * @param id object to find
     * @return BrokerWaitNotify or null if not found
     */
    public static BrokerWaitNotify find(int id) { synchronized (registry) { return registry.get(id); } }
    
    /**
     * Find BrokerWaitNotify with the given Id in the registry and 
     * remove it.
     */
    public static BrokerWaitNotify removeById(int id) { synchronized (registry) { return registry.remove(id); } }

    /**
     * Set the target object for the monitor.
     * @param target, master or server of the request
     */
    public void setTarget(Object target) { monitor = target; }
    
    /**
     * Return the master or server of the Request.
     * @return object used for a target
     */
    public Object getTarget() { return monitor; }
    
	/**
	 * Wait for a reply from the server.
	 */
	public void waitForReply(BrokerLogger log) { 

		synchronized (monitor) {

			int intervals = 0;
			boolean interrupted = false;
			// Rechecking ready covers spurious wakeups and also a signal that arrives before the
			// wait starts.
			while (!ready) {

				try {

					// Wait for the ping interval or until a notify call is received.
					monitor.wait(BrokerConfig.defaultPingInterval);
				
				} 
				catch (InterruptedException e) { 
				
					// Keep waiting; the interrupt is restored once the reply is in.
					interrupted = true;
					intervals++;
					int totalWaitTime = intervals * BrokerConfig.defaultPingInterval;

					if (log.isInfoLoggable()) { 
						log.startLogMessage("Still waiting (" + totalWaitTime + " secs) for Data Server initial reply");
						log.log(Level.INFO, "BrokerWaitNotify.doWait");
					}
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public void signalReady() {
		
		synchronized (monitor) {
			
			ready = true;
				
			monitor.notifyAll();
		}
	}
}
