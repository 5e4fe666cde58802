/*
 * Holds one private static string field, which this class never reads.
 */
package adobe.jdbc.postgresql.util;

public class VersionInfo {
	private static String footprint = "$Revision$";
}
