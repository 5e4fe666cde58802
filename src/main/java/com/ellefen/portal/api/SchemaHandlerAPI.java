package com.ellefen.portal.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Object for getting information about schema(s), catalog(s), entities, etc.
 */
public interface SchemaHandlerAPI {
	
	/**
	 * Returns an initial JSON object
	 * @param headers			cached headers
	 * @param schemaMatch		a schema match pattern
	 * @param catalogMatch		a catalog match pattern
	 * @return a JSON response object
	 */
	@Deprecated
	public String getJSONResponse(Map<String,String> headers, String schemaMatch, String catalogMatch) throws IOException ;
		
	/**
	 * Adds the matching entities to the JSON object.
	 * @param conn
	 * @param json
	 * @param schemaMatch
	 * @param catalogMatch
	 * @throws JSONException
	 * @throws SQLException
	 */
	public void addEntities(Connection conn, JSONObject json, String schemaMatch, String catalogMatch) throws JSONException, SQLException;
	
	/**
	 * Adds the details of an entity to the JSON object.
	 * @param conn
	 * @param json
	 * @param schemaMatch
	 * @param catalogMatch
	 * @param entity
	 * @throws SQLException
	 * @throws JSONException
	 */
	public void addEntityDetails(Connection conn, JSONObject json, String schemaMatch, String catalogMatch, String entity) throws SQLException, JSONException;
		
	/**
	 * Adds the matching entities together with their relations to the JSON object.
	 * @param conn
	 * @param json
	 * @param schemaMatch
	 * @param catalogMatch
	 * @throws SQLException 
	 */
	public void addEntitiesWithRelations(Connection conn, JSONObject json, String schemaMatch, String catalogMatch) throws SQLException;
}
