package adobe.jdbc.extensions;

import java.sql.SQLException;

/**
 * Token lifecycle: getDelegationToken returns a token string, and renewDelegationToken and
 * cancelDelegationToken take that same string back. This interface extends neither ExtConnection
 * nor Connection.
 */
public interface ExtDelegationTokenConnection {

	/**
	 * Request for a token from the server.
	 * @param tokenOwner -- The token owner.
	 * @param tokenRenewer -- The owner of the token who can renew.
	 * @return the delegation token requested.
	 * @throws SQLException
	 */
	public abstract String getDelegationToken(String tokenOwner, String tokenRenewer) throws SQLException;
	
	/**
	 * Renew an existing delegation token.
	 * @param token -- String to be renewed.
	 * @throws SQLException
	 */
	public abstract void renewDelegationToken(String token) throws SQLException;
	
	/**
	 * Cancel an existing delegation token.
	 * @param token -- String token to be canceled.
	 * @throws SQLException
	 */
	public abstract void cancelDelegationToken(String token) throws SQLException;

}
