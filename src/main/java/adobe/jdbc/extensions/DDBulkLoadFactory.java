package adobe.jdbc.extensions;

import adobe.jdbc.base.BaseConnectionInternal;
import adobe.jdbc.postgresql.base.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
* DDBulkLoadFactory is a factory class for creating DDBulkLoad objects.
* Ddbulkload object is used for direct loading of data to the PostgreSQL.
* <p>
* DDBulkLoadFactory provides the factory method for createing DDBulkLoad objects.
* The vendor-specific DBulkLoadFactory can create database-specific DDBulkLoad
* objects based on the connection passed to it.
* 
* @see DDBulkLoad
*/

public final class DDBulkLoadFactory {

	/**
	* A string containing version information. This value can be used to find the
	* build version of the driver class file.
	*/
	static final String footprint="$Revision$";
	
	/**
	* Constructs a database-specific DDBulkLoad object for the given connection.
	* Implements getInstance() method for the vendor-specific DDBulkLoadFactory,
	* where the input connection is vendor-specific Connection object.
	* <br><b>JDBCFlavors:</b> 
	* Require extensions to the JDBC API.
	* 
	* @param conn
	* Database connection.
	* @return
	* Database-specific DDBulkLoad object.
	*/	
	public static final DDBulkLoad getInstance(Connection conn) 
	throws SQLException {
		// Zero means no check failed; any other value is a message id passed to BaseMessages when
		// the exception is built.
		int		errorId = 0;	
		// The checks run in this order because calling isClosed on a null connection would throw
		// NullPointerException instead of the driver's own error.
		if (conn == null) {
			errorId = 6164; 
		} 
		else if (conn.isClosed()) {
			errorId = 6166; 
		} 
		else if (!(conn instanceof BaseConnectionInternal)) {
			// Only connections from this driver family implement BaseConnectionInternal; any other
			// connection is rejected here.
			errorId = 6165;
		}

		if (errorId == 0) {
			// The instanceof check above guarantees this cast succeeds.
			return ((BaseConnectionInternal)conn).createBulkLoadObject();
		} 
		else {
			BaseMessages  msgs = new BaseMessages();
			// Every failure case uses SQLState HY000, so callers can tell the cases apart only by
			// message text.
			throw new SQLException(msgs.getMessage(errorId, null,false),"HY000");	
		}			
	}
}
