/*
 * Runs one SQL statement taken from portal URL parameters over a driver connection and returns the
 * outcome as JSON. executeSql picks the statement: the sql parameter, else the driver's test
 * query, else a table listing. For /connect URIs it may switch on debug recording, then connects
 * and has executeAndFillResult fill column names, types and up to top rows. If the database has an
 * ENTITY column in SYSTEM_REST_EVENTS, addRestEventInfo adds the entity and MIME stored for that
 * exact SQL text. Connect and execution failures go into an error field with status 200; only a
 * debug-record setup failure answers 500.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import adobe.jdbc.postgresql.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import adobe.jdbc.postgresql.portal.impl.show.ColumnTypeNames;
import adobe.jdbc.postgresql.portal.impl.util.ConnectionHelper;
import adobe.jdbc.postgresql.portal.impl.util.ResponseBuilder;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;
import adobe.jdbc.postgresql.util.annotation.ReviewTag;

import com.ellefen.portal.api.Caller;
import com.ellefen.portal.api.MIME;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class SqlQueryHandler {
  private final BaseDriver driver;
  private final Caller caller;

  SqlQueryHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder executeSql(Map<String, String> urlParameters, String uri) {
    String connection = urlParameters.get("dv");
    // Missing, digit-free or zero values give 100, so top is always at least 1.
    Integer top = parseIntParam(urlParameters, "top", 100);
    String sql = urlParameters.get("sql");
    // The sql parameter wins; the driver's test query is the next choice and the fixed table
    // listing the last.
    if (StringUtil.isEmpty(sql)) {
      String q = driver.getUITestConnectQuery(); 
      if (StringUtil.isEmpty(q)) {
        sql = "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t"
          + " WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')"
          + " AND t.TABLE_NAME <> '_CONFIGURATION'"
          + " ORDER BY 1,2"
          ;
      } else {
        sql = q;
      }
    }
    if (uri.startsWith("/connect")) {
      try {      
        // The returned name replaces the dv value for the connect and the echoed result. An
        // IOException ends the request with 500 before any connection is tried.
        connection = DebugRecordHandler.enableDebugRecord(driver, uri, connection);
      } catch (IOException ie) {
        return new ResponseBuilder()
        .status(500)
        .mimeType(MIME.TEXT)
        .content("Error setting up debug record log: " + ie.getMessage());
      }
    }

    JSONObject result = new JSONObject();
    // Connection and sql are echoed even when connecting later fails.
    result.put("connection", connection);
    result.put("sql", sql);

    Connection connectedConnection = null;
    try {      
      // On failure connectedConnection stays null, so the result carries only the error and no
      // rows.
      connectedConnection = ConnectionHelper.connect(driver, connection, urlParameters, false);
    } catch (Exception e) {
      result.put("error", e.getMessage());
    }

    if (null != connectedConnection) {
      try {      
        executeAndFillResult(connectedConnection, sql, top, result);
        // The REST lookup runs only after the statement succeeded. An exception in either step
        // overwrites error, while rows already added stay in the result.
        if (hasEntityColumn(connectedConnection)) {
          addRestEventInfo(connectedConnection, sql,result);
        }
      } catch (Exception e) {
        result.put("error", e.getMessage());
      } finally {
        // Closes the connection on success and on failure alike.
        ConnectionHelper.close(connectedConnection);
      }
    }
    return new ResponseBuilder()
    .status(200)
    .mimeType(MIME.JSON)
    .json(result);
  }

  /**
   * Same text as the default listing built in executeSql.
   */
  private static final String LIST_TABLES_QUERY = 
    "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t"
    + " WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')"
    + " AND t.TABLE_NAME <> '_CONFIGURATION'"
    + " ORDER BY 1,2"
    ;

  @ReviewTag(
      date = "2021-05-01"
      , author = "jsmith"
      , issue = "89:portal-sql-injection"
      )
  private void executeAndFillResult(Connection connectedConnection, String sql
  , Integer top, JSONObject result) throws SQLException {
    JSONArray rows = new JSONArray();
    result.put("rows", rows);

    final String fallbackSql = "SELECT * FROM NULL";
    // A negative top swaps in the fixed fallback statement; zero or more runs the given sql.
    String sql_ = (0 <= top) ? sql : fallbackSql;
    try (Statement stmt = connectedConnection.createStatement()) {
      // true means a result set came back; false means an update count.
      if (stmt.execute(sql_)) {
        try (ResultSet rs = stmt.getResultSet()) {

          JSONArray names = new JSONArray()
          ,         types = new JSONArray();
          result.put("names", names);
          result.put("types", types);

          int rowI = 0, colCount = rs.getMetaData().getColumnCount();
          for (int i = 1; i <= colCount; i++) {
            names.put(rs.getMetaData().getColumnLabel(i));
            types.put(ColumnTypeNames.describe(rs.getMetaData(), i));
          }
          // rs.next() runs before the count test, so with top 2 the cursor moves to a third row, 2
          // < 2 fails and only two rows are kept.
          while (rs.next() && rowI++ < top) {
            JSONArray row = new JSONArray();
            rows.put(row);
            for (int i = 1; i <= colCount; i++) {
              row.put(rs.getString(i));
            }
          }
        }
      } else {
        // Reports how many rows the statement changed.
        int ac = stmt.getUpdateCount();
        result.put("information", String.format("Statement executed successfully. "
          + "The number of affected rows was %d.", ac));
      }
    }
  }

  static final String REST_EVENT_QUERY =
    "SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";

  private void addRestEventInfo(Connection connectedConnection, String sql
  , JSONObject result) throws SQLException {
    try (PreparedStatement ps = connectedConnection.prepareStatement(REST_EVENT_QUERY)) {          
      // The executed SQL is bound as a parameter and must match the stored text exactly; TOP 1
      // keeps a single row.
      ps.setString(1,sql);
      try (ResultSet rs = ps.executeQuery()) {            
        if (rs.next()) {
          result.put("entityResponse", rs.getString("ENTITY"));
          result.put("responseType", rs.getString("MIME"));
        }
      }
    }
  }

  /**
   * Finds the ENTITY column of SYSTEM_REST_EVENTS, if it exists.
   */
  private static final String ENTITY_COLUMN_QUERY = 
    "SELECT t.COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t "
    + "WHERE t.TABLE_SCHEM = 'INFORMATION_SCHEMA' "
    + "AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' "
    + "AND t.COLUMN_NAME='ENTITY'";

  private boolean hasEntityColumn(Connection connectedConnection) {
    try (PreparedStatement ps = connectedConnection.prepareStatement(ENTITY_COLUMN_QUERY)) {          
      try (ResultSet rs = ps.executeQuery()) {            
        // Any returned row means the column exists. Any SQLException, for example a missing
        // metadata table, counts as absent.
        if (rs.next()) return true;
      }
    } catch (SQLException se) {
    }
    return false;
  }

  private int parseIntParam(Map<String, String> parameters, String key, int defaultValue) {
    String val = parameters.get(key);
    int result = defaultValue;
    if (null != val) {
      Integer valInt = null;
      // Keeps only digits and skips all other characters: "1a2" gives 12, "-5" gives 5 and "0"
      // falls back to the default. Very long digit strings overflow int, and a wrapped zero or
      // negative result also falls back.
      for (int i = 0; i < val.length(); ++i) {
        char ci = val.charAt(i);
        if (('0' <= ci) && (ci <= '9')) {
          int baseT = (null == valInt) ?
            0
            : valInt;
          valInt = baseT * 10 + (ci - '0');
        }
      }
      if ((null != valInt) && (0 < valInt)) {
        result = valInt;
      }
    }
    return result;
  }
}
