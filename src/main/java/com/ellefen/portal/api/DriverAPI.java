package com.ellefen.portal.api;

import org.json.JSONObject;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Map;

/**
 * Only the name getters and the three UI operations must be implemented. Every other member has a
 * default that means the feature is not supported: null, an empty array, false, an error JSON
 * object or an IllegalArgumentException.
 */
public interface DriverAPI {

    /**
     * 
     * @return The driver's root name
     */
    public String getDriverRootName();

    /**
     * @return  The driver's full name
     */
    public String getDriverFullName();
    
    /**
	 * 
	 * @return the relative path of the default html to load for this driver's UI, or null for the default.
	 */
	default public String getUILaunchPath() {
		return null;
	}

	/**
	 * @return a query which will return a result-set with at least one row if Test Connect should return success.
	 */
	default public String getUITestConnectQuery() {
		return null;
	}
	
	/**
	 * 
	 * @return an array of resource paths (like <code>/style.css</code>) to rewrite for the driver's UI.
	 */
	default public String[] getUIResources() {
		// An empty array rather than null, so callers can iterate over the result without a null
		// check.
		return new String[0];
	}
	
	/**
	 * Executes a GET operation against the given path on behalf of the driver's UI.
	 * @param path
	 * @return the response of the GET executed against the input path.
	 */
	public ResponseAPI executeGetForUI(String path);
	
	/**
	 * Executes a POST operation against the given path on behalf of the driver's UI.
	 * @param path
	 * @param query
	 * @return the response of the POST executed against the input path.
	 */
	public ResponseAPI executePostForUI(String path, byte [] query);

	/**
	 * Enables OAuth for the driver's UI.
	 * @param mode
	 */
	public void enableOAuthForUI(int mode);
	
	/**
	 * 
	 * @return true if this is a Phoenix driver.
	 */
	default public boolean isPhoenixDriver() {
		return false;
	}
	
	/**
	 * 
	 * @param caller the caller asking for the components.
	 * @return a String array of the third party components used in this driver
	 */
	default public String [] getThirdPartyComponents(Caller caller) {
		return new String [0];
	}

	
	/**
	 * Writes a DITA data model.
	 * @param inputUrl
	 * @param modelName
	 * @param typesPrefix
	 * @param outputPrefix
	 */
	default public void commandDitaModel(String inputUrl, String modelName, String typesPrefix, String outputPrefix) {
		// Unsupported commands throw instead of doing nothing, so a caller gets an error for a
		// command this driver lacks.
		throw new IllegalArgumentException("DITA data model output not implemented for this driver");
	}
	
	/**
	 * Prints the driver options to the given {@link PrintStream}
	 * @param caller the caller asking for the options.
	 * @param ps the output stream.
	 * */
	default public void commandOptions(Caller caller, PrintStream ps) {
		throw new IllegalArgumentException("Options command not implemented for this driver");
	}
	
	/**
	 * Runs in a server mode
	 * 
	 * @param args
	 */
	default public void commandServer(String[] args) {
		throw new IllegalArgumentException("Server mode not implemented for this driver");
	}
	
	/**
	 * @return JSON describing the driver's types, or an error object if not implemented.
	 */
	
	default public Object commandTypeMetadata() {
		// Unlike the command defaults above, this returns an error object instead of throwing, so
		// callers must check for an "error" key.
		JSONObject resp = new JSONObject();
		resp.put("error", "Types JSON output not implemented for this driver");
		return resp;
	}
    
	/**
	 * Converts a .rec file to a .zip archive.
     * @param responsePath  path to .rec file
     * @param archiveName
     * @param password
     * @param out			the output stream.
	 */
	default public void commandRecToZip(String responsePath, String archiveName, String password, PrintStream out) {
		throw new IllegalArgumentException("Converting .rec to .zip not applicable for this driver");
	}

	/**
	* @return type metadata for configuration, or null if there is none.
	*/
	
	default public Object configTypeMetadata() {
		return null;
	}
	
	/**
	 * The default ignores the flag, so isODBC stays false unless both methods are overridden
	 * together.
	 */
	default public void setODBC(boolean odbc) {}
	default public boolean isODBC() { return false; }
	
	/**
	 * 
	 * @param alias
	 * @param providerName
	 * @return	The {@link OAuthHandlerAPI} for this driver, or null if the driver does not support OAuth.
	 */
	default public OAuthHandlerAPI newOAuthHandler(String alias, int providerName) {
		// Null signals that OAuth is not supported, so callers must check before use.
		return null;
	}
	

	/**
	 * 
	 * @return The {@link SchemaHandlerAPI} for getting information about schema, or null.
	 */
	default public SchemaHandlerAPI newSchemaHandler() {
		return null;
	}

    /**
     * Returns the {@link PropertiesAPI} object for configuring this driver
     * 
     * @param targetObjectName The name of the target object that the {@link PropertiesAPI} should relate to.
     * @param issues A mapping of {@link IssueAPI} objects.  This list may be empty.
     * @return The {@link PropertiesAPI} for configuring this driver.
     */
    default public PropertiesAPI getDriverProperties(String targetObjectName, Map<String,IssueAPI> issues) throws IOException {
    	// The method declares IOException, but the default throws the unchecked
    	// IllegalArgumentException instead.
    	throw new IllegalArgumentException("The Configuration Manager is not yet supported for this driver");
    }
    
    
    /**
     * 
     * @return	the {@link CachedConnectionAPI} for this driver, or null.
     */
    default public CachedConnectionAPI getCachedConnection() {
    	// Null means this driver has no cached connection, and callers must handle that.
    	return null;
    }
    
    /**
     * A hook into getting information onto the execution response to be returned to the {@link CachedConnectionAPI} consumer.
     * @param json		the JSON object that will contain the execution response
     * @param cn		the connection being used
     * @param headers	a reference to the request headers.
     */
    default public void augmentExecutionResponse(JSONObject json, Connection cn, Map<String, String> headers) {
    	
    }
}
