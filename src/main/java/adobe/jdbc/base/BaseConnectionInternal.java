package adobe.jdbc.base;

import adobe.jdbc.extensions.DDBulkLoad;

import java.sql.SQLException;

/**
 * Driver-internal services of a connection that this driver hands out; DDBulkLoadFactory accepts
 * only connections that implement it.
 */
public interface BaseConnectionInternal
{
	/**
	 * Creates the bulk-load object of this connection.
	 */
	public DDBulkLoad createBulkLoadObject() throws SQLException;
}
