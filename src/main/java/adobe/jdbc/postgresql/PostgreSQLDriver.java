/*
 * Registers a driver instance with the base driver when the class loads, and offers a command-line
 * entry point through CommandLauncher. UI GET and POST requests and the OAuth mode all go through
 * one PortalRouter, which each driver instance creates on first use and then keeps. Overrides
 * supply the lists of sensitive and file-path connection parameters.
 */
package adobe.jdbc.postgresql;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.command.CommandLauncher;
import adobe.jdbc.postgresql.portal.impl.config.PortalRouter;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.ResponseAPI;

public class PostgreSQLDriver extends BaseDriver
{
	static { 
		// Runs once, when the class is first loaded, so loading the class is enough to register
		// the driver.
		register(new PostgreSQLDriver());
	}
	
	public static void main(String[] args)
	{
		new CommandLauncher(PostgreSQLDriver.class).run(args);
	}

	
	private PortalRouter router = null;
		
	
	public ResponseAPI executeGetForUI (String path)
	{
		// The null body is the only difference between this call and the POST call below.
		return getRouter().handleRequest(path, null);
	}

	public ResponseAPI executePostForUI (String path, byte[] body)
	{
		return getRouter().handleRequest(path, body);
	}

	public void enableOAuthForUI (int oauthMode)
	{
		getRouter().setOAuthMode(oauthMode);
	}
	
	private PortalRouter getRouter()
	{
		// Creating the router under the instance lock means two threads calling at the same time
		// still build only one router.
		synchronized (this) {
			if (router == null)
				router = new PortalRouter(this, Caller.JDBC);
		}
		return router;
	}
	

	public String[] getThirdPartyComponents(Caller caller)
	{
		return new String[] { "gav://org.json:json:20231013" };
	}

	
	public String getUITestConnectQuery ()
	{
		// Lists schema and table names from INFORMATION_SCHEMA.SYSTEM_TABLES, leaves out the
		// INFORMATION_SCHEMA schema itself, and sorts by schema and then by table.
		return "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM != 'INFORMATION_SCHEMA' ORDER BY 1,2";
	}
	
	
	// security definitions
	private static final String sensitiveParams[] = {
		"_DebugRecordPassword", "AccessKey", "AccessToken", "APIKey", "AppSpecifiedOptions",
		"ClientID", "ClientSecret", "CustomAuthParams", "EntraAccessToken",
		"ImpersonateUserPassword", "JWTCertPassword", "KeyPassword", "KeystorePassword",
		"LDAPKeyPassword", "LDAPKeyStorePassword", "LDAPPassword", "LDAPTrustStorePassword",
		"OAuthCode", "Password", "PrivateKeyContent", "PrivateKeyPassphrase", "ProxyPassword",
		"RefreshToken", "SecretKey", "SecurityToken", "ServerProxyPassword",
		"TruststorePassword", "WebIdentityToken" };

	private static final String pathParams[] = {
		"Config", "CredentialsWalletPath", "CurrentFunctionPath", "DDTDBG.JITTraceFile", "DebugPlayback",
		"DebugRecord", "HealthURI", "JVMClassPath", "JVMPath", "JWTCertStore",
		"Keystore", "ks", "LDAPKeyStore", "LDAPTrustStore", "LoadLibraryPath", "dll",
		"LogConfigFile", "lgcf", "LoginConfigName", "lcn", "LoginURL", "PrivateKeyFile", "RESTConfigFile",
		"RESTSamplePath", "Sample", "SchemaMap", "ServiceAccountPrivateKey", "ServiceDiscoveryPath",
		"ServiceRelativePath", "Truststore", "ts" };

	/**
	 * Both getters return the static arrays themselves, so every caller gets the same array
	 * instance.
	 */
	@Override public String[] getSensitiveParams() { return sensitiveParams; }
	@Override public String[] getPathParams() { return pathParams; }

}
