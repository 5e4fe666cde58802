package adobe.jdbc.extensions;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Extensions beyond java.sql.Connection. This interface does not extend Connection, so callers
 * cast a driver connection to it. Every method except getCryptoProtocolVersionName declares
 * SQLException. Client and session values come in set/get pairs: application name, host name,
 * user, accounting info and program ID. The four setCurrentUser overloads impersonate a user given
 * either by name or by Subject, with or without extra Properties. resetUser returns the session to
 * the user that opened the connection. supportsReauthentication reports whether these calls can be
 * used on this connection. setAttribute and getAttribute take a free-form attribute name, and the
 * value's type depends on that name. createStruct and createArray build values from a SQL type
 * name plus Java objects, and throw SQLException when the type name is not known.
 */
public interface ExtConnection {
	/**
	 * A string containing version information. This value can be used to find the 
	 * build version of the driver class file. 
	 */
	public static final String footprint="$Revision$";
	
	/**
	 * The client can call this method to set the client application name with the server
	 * implementation-dependent client application name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param clientAppName 		Client application name  
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setClientApplicationName(String clientAppName) 
	throws SQLException;

	/**
	 * The client can call this method to get the current client application name set
	 * with the server implementation-dependent client application name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@return 					Current client application name
	 * @exception SQLException if there is a database access error 
	 */
	public abstract String getClientApplicationName() 
	throws SQLException;

	/**
	 * The client can call this method to define the app name with the server
	 * implementation-dependent app info name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param appName 		The app name to set
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setApplicationName(String appName)
	throws SQLException;

  /**
   * The client can call this method to get the current app info set
   * with the server implementation-dependent app name.
   * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
   * <p>@return      Current app name
   * @exception SQLException if there is a database access error
   */
	public abstract String getApplicationName()
	throws SQLException;

	/**
	 * The client can call this method to set the client host name with the server
	 * implementation-dependent client host name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param clientHostName 	Client host name to set  
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setClientHostName(String clientHostName) 
	throws SQLException;

	/**
	 * The client can call this method to get the current client host name set
	 * with the server implementation-dependent client host name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@return 					Current client host name
	 * @exception SQLException if there is a database access error 
	 */
	public abstract String getClientHostName() 
	throws SQLException;

	/**
	 * The client can call this method to set the client user name with the server
	 * implementation-dependent client user name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param clientUser 	Client user name to set  
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setClientUser(String clientUser) 
	throws SQLException;

	/**
	 * The client can call this method to get the current client user name set
	 * with the server implementation-dependent client user name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@return 					Current client user name
	 * @exception SQLException if there is a database access error 
	 */
	public abstract String getClientUser() 
	throws SQLException;

	/**
	 * The client can call this method to set the client accounting info name with the server
	 * implementation-defined client accounting info name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param clientAccInfo 		Client accounting info name  
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setClientAccountingInfo(String clientAccInfo) 
	throws SQLException;

	/**
	 * The client can call this method to get the current client accounting info name set
	 * with the server implementation-defined client accounting info name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@return 					Current client accounting info name
	 * @exception SQLException if there is a database access error 
	 */
	public abstract String getClientAccountingInfo() 
	throws SQLException;
	
	/**
	 * The client can call this method to set the accounting info name.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param accountingInfo 		Accounting info name
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setAccountingInfo(String accountingInfo) 
	throws SQLException;

	/**
	 * The client can call this method to get the current acconting info name set.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@return 					Current accounting info name
	 * @exception SQLException if there is a database access error 
	 */
	public abstract String getAccountingInfo() 
	throws SQLException;

	/**
	 * The client can call this method to set the client program ID.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@param clientProgID 	Client program ID to set
	 * @exception SQLException if there is a database access error 
	 */
	public abstract void setClientProgramID(String clientProgID)
	throws SQLException;
  
  /**
   * The client can call this method to get the current client program id.
   * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
   * <p>@return         Current client program id
   * @exception SQLException if there is a database access error
   */
  public abstract String getClientProgramID()
  throws SQLException;

  /**
   * The client can call this method to set the program ID.
   * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
   * <p>@param progID 	Program ID to set
   * @exception SQLException if there is a database access error 
   */
  public abstract void setProgramID(String progID)
  throws SQLException;
  
  /**
   * The client can call this method to get the program id
   * set.
   * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
   * <p>@return         Current program id
   * @exception SQLException if there is a database access error
   */
  public abstract String getProgramID()
  throws SQLException;	
  
	/**
	 * <p>Aborts the connection to the data source immediately.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 *
	 * <p>@exception SQLException
	 *            Indicates a database error
	 */	
	public abstract void abortConnection()
	throws SQLException;
	
	/**
	 * Returns current user to the connection.
	 * 
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * @return            Current user
	 * @exception SQLException if there is a database access error
	 */
	public abstract String getCurrentUser() 
	throws SQLException;
	
	/**
	 * Impersonates another user.
	 * 
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * 
	 * @param newUser     New user to set
	 * @exception SQLException  if there is a database access error
	 */
	public abstract void setCurrentUser(String newUser) 
	throws SQLException;
	
	/**
	 * Impersonates another user with the specified user properties.
	 * 
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * @param newUser     New user to set
	 * @param info        User info for new user
	 * @exception SQLException  if there is a database access error
	 */	
	public abstract void setCurrentUser(String newUser, Properties info) 
	throws SQLException;
	
	/**
	 * Impersonates another user with the specified subject.
	 * 
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * @param subj the subject to operate on
	 * @exception SQLException if there is a database access error
	 */
	public abstract void setCurrentUser(Subject subj) 
	throws SQLException; 
	
	/**
	 * Impersonates another user with the specified subject and user properties.
	 * 
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * @param subj the subject to operate on
	 * @param info User properties for new user
	 * @exception SQLException if there is a database access error
	 */
	public abstract void setCurrentUser(Subject subj, Properties info)
	throws SQLException;
	
	/**
	 * Sets the session to the same user that established the original connection.
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@exception SQLException if a database access error occurs or 
	 *                              a database driver does not support features required for
	 *                              re-authentication
	 */
	public abstract void resetUser() 
	throws SQLException;
	
	/**
	 * Find out if this driver supports impersonation (reAuthentication)
	 * <p><b>JDBCFlavors:</b> Require extensions to the JDBC API.
	 * <p>@return true if the connection can be re-authenticated
	 * @exception SQLException if there is a database access error  
	 */
	public abstract boolean supportsReauthentication() 
	throws SQLException;
	
	/**
	 * Get statement pool monitor of current connection object which can be used
	 * to get and refresh different aspects of statement pool information.
	 * @return Statement Pool Monitor object
	 * @exception SQLException if there is a database access error.
	 */
	public abstract ExtStatementPoolMonitor getStatementPoolMonitor() 
	throws SQLException;
	
	/**
	 * Sets an attribute specified by attributeName to a value, object.
	 * 
	 * @param attributeName name of the attribute to be set
	 * @param object value of the attribute to be set
	 * @throws SQLException
	 */
	public abstract void setAttribute(String attributeName, Object object)
	throws SQLException;
	
	/**
	 * Gets the value of an attribute specified by attributeName
	 * 
	 * @param attributeName name of the attribute to be fetched
	 * @return value of the attribute
	 * @throws SQLException
	 */
	public abstract Object getAttribute(String attributeName)
	throws SQLException;

	/**
	 * Constructs a struct specified by give typename and array of attributes passed
	 *
	 * <p>@param typeName the SQL name of the type for which to create a Struct.
	 * <p>@param attributes an array of attributes to be set
	 * <p>@return a Struct containing the given attributes
	 * <p>@exception SQLException if a database error occurs Or the given
	 *      type name could not be identified
	 * @see java.sql.Struct
	 */
	public abstract Struct createStruct(String typeName, Object[] attributes)
	throws SQLException;

	/**
	 * Constructs an array specified by give typename and array of attribute values passed
	 * 
	 * <p>@param typeName the SQL name of the element type of the Array.
	 * <p>@param elements an array of the values to be used for creating the Array.
	 * <p>@return an Array containing the given elements
	 * <p>@exception SQLException if a database error occurs Or the given
	 *      type name could not be identified
	 * @see java.sql.Array
	 */
	public abstract Array createArray(String typeName, Object[] elements)
	throws SQLException;
	
	/**
	 * Returns the mapping of the Java character set name.
	 * @return the character set, such as ISO8859_1.
	 * @throws SQLException
	 */
	public abstract String getCommunicationCharset() 
	throws SQLException;

	/**
	 * Returns the mapping of the Java character set name used for Unicode data.
	 * @return the character set, such as UTF16LE.
	 * @throws SQLException
	 */
	public abstract String getUnicodeCommunicationCharset() 
	throws SQLException;

	/**
	 * Gets the network timeout.
	 * @return the network timeout.
	 * @throws SQLException
	 */
	public abstract int getNetworkTimeout() 
	throws SQLException;

	/**
	 * Sets the network timeout.
	 * <p>@param networkTimeout the network timeout
	 * <p>@exception SQLException
	 */
	public abstract void setNetworkTimeout(int networkTimeout) 
	throws SQLException;
	
	/**
	 * Gets the protocol version for cryptography.
	 * @return protocol version name
	 */
	public abstract String getCryptoProtocolVersionName();
}
