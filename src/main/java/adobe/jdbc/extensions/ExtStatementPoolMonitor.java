package adobe.jdbc.extensions;

/**
 * Monitor of a connection's statement pool, as returned by ExtConnection.getStatementPoolMonitor.
 */
public interface ExtStatementPoolMonitor {

	/**
	* A string containing version information.
	*/
	static final String footprint="$Revision$";
}
