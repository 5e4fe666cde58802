package adobe.jdbc.extensions;

/**
 * A bulk-load object of a connection, as made by DDBulkLoadFactory.getInstance.
 *
 * @see DDBulkLoadFactory
 */
public interface DDBulkLoad {

	/**
	* A string containing version information.
	*/
	static final String footprint="$Revision$";
}
