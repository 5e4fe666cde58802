/*
 * Keeps one JDBC connection and a reusable statement for an interactive SQL console, and reports
 * every outcome through that console instead of throwing. Credentials and the serializable flag
 * are stored first, then read by connect, which also probes for INFORMATION_SCHEMA system tables
 * and creates the shared statement with a row limit. The command methods (autocommit, commit,
 * rollback, execute and the schema, table and column listings) each refuse to run until connect
 * has succeeded. The listings query the system tables through runPrepared when the probe found
 * them, and otherwise fall back to the driver's DatabaseMetaData calls.
 */
package adobe.jdbc.postgresql.portal.impl.isql;

import adobe.jdbc.postgresql.portal.impl.show.ColumnTypeNames;
import adobe.jdbc.postgresql.portal.impl.util.ConnectionHelper;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;
import adobe.jdbc.postgresql.util.annotation.ReviewTag;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds the open connection, the shared statement and the credentials between console commands; a
 * connection and statement are either both set or both null after connect and close.
 */
class SqlSession implements AutoCloseable {

    final InteractiveSql console;
    /**
     * Read only at connect time, so setting it affects the next connection rather than the current
     * one; nothing shown clears it again.
     */
    boolean serializable;
    /**
     * Recomputed on every successful connect, and it decides whether the listings use the
     * system-table queries or the metadata API.
     */
    boolean hasSystemTables;
    static final String NOT_CONNECTED_MESSAGE = "You are not connected to a database.";

    public SqlSession(InteractiveSql console) {
        this.console = console;
    }

    Connection connection = null;
    Statement statement = null;
    String user = null;
    String password = null;

    @Override
    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Stores the user and echoes it; a null user prints just "User", and connect then connects
     * without credentials.
     */
    void setUser(String v) {
        user = v;
        if (v == null) {
            console.println("User", true);
        } else {
            console.println("User " + v, true);
        }
    }

    /**
     * Echoes one asterisk per character instead of the password, so "abc" prints "Password ***"; a
     * null value prints "Password".
     */
    void setPassword(String v) {
        password = v;
        if (v == null) {
            console.println("Password", true);
        } else {
            console.println("Password " + StringUtil.repeat(v.length(), '*'), true);
        }
    }

    void setSerializable() {
        serializable = true;
    }

    /**
     * Drops any existing connection first, so only one connection is ever held.
     */
    void connect(String connectionUrlPrefix, String connectionUrl, int maxRows) {
        if (connection != null) {
            disconnect();
        }
        // A bare target gets the prefix, so prefix "jdbc:x:" with "mydb" gives "jdbc:x:mydb",
        // while a string already starting with "jdbc:" is used unchanged.
        if (!connectionUrl.startsWith("jdbc:")) {
            connectionUrl = connectionUrlPrefix + connectionUrl;
        }
        console.println("Connecting " + connectionUrl + "...", true);
        try {
            // An empty or missing user selects the URL-only overload, and the stored password is
            // ignored.
            if (StringUtil.isEmpty(user)) {
                connection = DriverManager.getConnection(connectionUrl);
            } else {
                connection = DriverManager.getConnection(connectionUrl, user, password);
            }
            if (serializable) {
                connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            }
            // The INFORMATION_SCHEMA queries are used only when the server exposes these system tables
            try (ResultSet tables = connection.getMetaData().getTables(null, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", null)) {
                hasSystemTables = tables.next();
            }
            statement = connection.createStatement();
            // Every later execute shares this limit; per JDBC, zero means no limit.
            statement.setMaxRows(maxRows);
            console.println("Connected", true);
        } catch (SQLException e) {
            console.printError(e, false);
            // Undoes a connection that opened but failed a later step, so the session is never
            // left half connected.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
                connection = null;
                statement = null;
            }
        }
    }

    /**
     * Prints "Disconnected" only if both closes succeed; if one throws, the error is printed and
     * the fields that were not yet cleared keep their old values.
     */
    void disconnect() {
        if (connection != null) {
            try {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
                connection.close();
                connection = null;
                console.println("Disconnected", true);
            } catch (SQLException e) {
                console.printError(e, false);
            }
        }
    }

    void setAutoCommit(String params) {
        // Matching ignores case, and a null argument matches neither value, so it is rejected as
        // an unsupported option.
        boolean on = "ON".equalsIgnoreCase(params);
        boolean off = "OFF".equalsIgnoreCase(params);
        // The option is checked before the connection, so a bad option is reported even when
        // disconnected.
        if (!on && !off) {
            console.printErr("Only ON|OFF options are supported by the AUTOCOMMIT command.", true);
            return;
        }
        if (connection == null) {
            console.printErr("You are not connected to a database.", true);
            return;
        }
        try {
            connection.setAutoCommit(on);
            console.println("AUTOCOMMIT " + (on ? "ON" : "OFF"), true);
        } catch (SQLException e) {
            console.printError(e, false);
        }
    }

    void commit() {
        if (connection == null) {
            console.printErr("You are not connected to a database.", true);
            return;
        }
        try {
            connection.commit();
            console.println("Commit completed", true);
        } catch (SQLException e) {
            console.printError(e, false);
        }
    }

    void rollback() {
        if (connection == null) {
            console.printErr("You are not connected to a database.", true);
            return;
        }
        try {
            connection.rollback();
            console.println("Transaction rolled back", true);
        } catch (SQLException e) {
            console.printError(e, false);
        }
    }

    @ReviewTag(
        issue = "89:portal-sql-injection",
        author = "jsmith",
        date = "2021-03-30"
    )
    boolean execute(String sql, boolean showResult) {
        if (connection == null) {
            console.printErr("You are not connected to a database.", true);
            return false;
        }
        try {
            if (statement.execute(sql)) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    if (showResult) {
                        console.printGrid(resultSet);
                    } else {
                        // Without display the rows are still read to the end before the result set
                        // closes.
                        while (resultSet.next()) {}
                    }
                }
            } else {
                int updateCount = statement.getUpdateCount();
                // Per JDBC, -1 means there is no update count, so nothing is printed for such
                // statements.
                if (updateCount > -1) {
                    console.println("Update count = " + updateCount, true);
                }
            }
            return true;
        } catch (SQLException e) {
            console.printError(e, false);
            return false;
        }
    }

    /**
     * A null pattern becomes "%" on the system-table path, and is passed straight to getSchemas on
     * the metadata path.
     */
    void listSchemas(String schemaPattern) {
        if (connection == null) {
            console.printErr(NOT_CONNECTED_MESSAGE, true);
            return;
        }

        // The system-table query leaves out the INFORMATION_SCHEMA and SYSTEM_LOBS schemas, which
        // the metadata fallback does not do.
        if (hasSystemTables) {
            runPrepared("SELECT TABLE_SCHEM,TABLE_CATALOG,IS_DEFAULT FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS s WHERE s.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND s.TABLE_SCHEM LIKE ? ORDER BY s.TABLE_SCHEM", new String[] {schemaPattern});
        } else {
            try (ResultSet schemas = connection.getMetaData().getSchemas(null, schemaPattern)) {
                ColumnTypeNames.showGrid(console.getOut(), schemas, true);
            } catch (SQLException e) {
                console.printError(e, false);
            }
        }
    }

    /**
     * Binds the schema pattern and then the table pattern to the two LIKE placeholders in that
     * order.
     */
    void listTables(String schemaPattern, String tablePattern) {
        if (connection == null) {
            console.printErr(NOT_CONNECTED_MESSAGE, true);
            return;
        }

        if (hasSystemTables) {
            runPrepared("SELECT TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,NORMALIZATION_TYPE FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ? ORDER BY t.TABLE_SCHEM,t.TABLE_NAME", new String[]{schemaPattern, tablePattern});

        } else {
            // A null type array asks the driver for tables of every type.
            try (ResultSet tables = connection.getMetaData().getTables(null, schemaPattern, tablePattern, null)) {
                ColumnTypeNames.showGrid(console.getOut(), tables, true);
            } catch (SQLException e) {
                console.printError(e, false);
            }
        }
    }

    /**
     * The primary-key join is outer, so KEY_SEQ is null for columns that are not part of a key.
     */
    void listColumns(String schemaPattern, String tablePattern, String columnPattern) {
        if (connection == null) {
            console.printErr(NOT_CONNECTED_MESSAGE, true);
            return;
        }

        if (hasSystemTables) {
            runPrepared("SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,c.TYPE_NAME,c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,t.NORMALIZATION_TYPE,k.KEY_SEQ FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ? AND c.COLUMN_NAME LIKE ? ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION", new String[]{schemaPattern, tablePattern, columnPattern});
        } else {
            try (ResultSet columns = connection.getMetaData().getColumns(null, schemaPattern, tablePattern, columnPattern)) {
                ColumnTypeNames.showGrid(console.getOut(), columns, true);
            } catch (SQLException e) {
                console.printError(e, false);
            }
        }
    }

    private static final String SCHEMAS_QUERY = "SELECT TABLE_SCHEM,TABLE_CATALOG,IS_DEFAULT FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS s WHERE s.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND s.TABLE_SCHEM LIKE ? ORDER BY s.TABLE_SCHEM";

    private static final String TABLES_QUERY = "SELECT TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,NORMALIZATION_TYPE FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ? ORDER BY t.TABLE_SCHEM,t.TABLE_NAME";

    private static final String COLUMNS_QUERY = "SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,c.TYPE_NAME,c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,t.NORMALIZATION_TYPE,k.KEY_SEQ FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_SCHEM LIKE ? AND t.TABLE_NAME LIKE ? AND c.COLUMN_NAME LIKE ? ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";

    @ReviewTag(
        issue = "89:generated-sql",
        author = "jsmith",
        date = "2024-07-01"
    )
    void runPrepared(String query, String[] parameters) {
        // This local statement hides the field, so the shared statement used by execute is never
        // replaced or closed here.
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(query);
            for (int i = 0; i < parameters.length; i++) {
                String param = parameters[i];
                // A null parameter becomes "%", which under LIKE matches every value.
                statement.setString(i+1, param == null ? "%" : param);
            }
            resultSet = statement.executeQuery();
            ColumnTypeNames.showGrid(console.getOut(), resultSet, true);
        } catch (SQLException ex) {
            console.printError(ex, false);
        } finally {
            // Closes the result set before the statement whether the query succeeded or failed.
            ConnectionHelper.closeQuietly(resultSet);
            ConnectionHelper.closeQuietly(statement);
        }
    }
}
