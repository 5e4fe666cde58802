package adobe.jdbc.postgresql.portal.impl.config;

import java.net.URI;

/**
 * Stores OAuth 2.0 authentication configuration and token state.
 *
 * <p>The OAuth configuration holds all parameters required for OAuth 2.0 authorization code flow,
 * including client credentials, endpoints, and tokens. It also maintains the state of
 * the OAuth flow (waiting status, error messages).
 */
public class OAuthConfig {
    /**
     * OAuth client ID from the authorization server.
     */
    public String clientId = null;
    
    /**
     * OAuth client secret from the authorization server.
     */
    public String clientSecret = null;
    
    /**
     * OAuth token endpoint URL.
     */
    public String tokenUri = null;
    
    /**
     * OAuth authorization endpoint URL.
     */
    public URI authUri = null;
    
    /**
     * OAuth redirect URI for receiving authorization codes.
     */
    public String redirectUri = null;
    
    /**
     * List of OAuth scopes to request.
     */
    public String scopeList = null;
    
    /**
     * OAuth access token for API authorization.
     */
    public String accessToken = null;
    
    /**
     * OAuth refresh token for obtaining new access tokens.
     */
    public String refreshToken = null;
    
    /**
     * OAuth access token expiration time.
     */
    public String tokenExpiry = null;
    
    /**
     * Type of the OAuth token.
     */
    public String tokenType = null;
    
    /**
     * Authorization code received from the authorization server.
     */
    public String oAuthCode = null;
    
    /**
     * OAuth state parameter.
     */
    public String state = null;
    
    /**
     * Error message if OAuth flow fails.
     */
    public String error = "";
    
    /**
     * True while waiting for the authorization code redirect.
     */
    public volatile boolean waiting = false;
    
    /**
     * Handler for receiving authorization codes via HTTP.
     */
    public OAuthRedirectServer oauthRedirectHandler = null;

    public String authCodeRequestCredentialsMode = null;

    /**
     * Returns a string representation of the OAuth configuration for debugging purposes.
     *
     * @return a formatted string showing all OAuth parameters and state
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(512);
        b.append("{clientID: ").append(clientId)
         .append(", clientSecret: ").append(clientSecret)
         .append(", tokenURI: ").append(tokenUri)
         .append(", authURI: ").append(authUri)
         .append(", redirectURI: ").append(redirectUri)
         .append(", scopeList: ").append(scopeList)
         .append(", authCodeRequestCredentialsMode: ").append(authCodeRequestCredentialsMode)
         .append(", accessToken: ").append(accessToken)
         .append(", refreshToken: ").append(refreshToken)
         .append(", oAuthCode: ").append(oAuthCode)
         .append(", state: ").append(state)
         .append(", error: ").append(error)
         .append(", wait: ").append(waiting)
         .append(", oauthRedirectHandler: ").append(oauthRedirectHandler)
         .append('}');
        return b.toString();
    }
}
