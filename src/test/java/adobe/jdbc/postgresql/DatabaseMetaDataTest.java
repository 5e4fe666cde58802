package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connection.getMetaData() end to end: the capability answers the provider computes, and the rows
 * each catalog call returns (catalog SQL, the cursor's row layouts, the client-side pattern filter)
 * for tables, keys, indexes, a view, functions and a procedure in the schema t6_meta.
 */
class DatabaseMetaDataTest
{
    private static final String S = "t6_meta";
    private static Connection con;
    private static DatabaseMetaData md;
    private static String db;

    @BeforeAll
    static void createObjects() throws SQLException
    {
        con = TestDb.connect();
        md = con.getMetaData();
        db = con.getCatalog();
        try (Statement st = con.createStatement()) {
            for (String sql : new String[] {"DROP SCHEMA IF EXISTS t6_meta CASCADE", "CREATE SCHEMA t6_meta",
                "SET search_path = t6_meta, public",
                "CREATE TABLE t6_parent (a int, b varchar(20), note text NOT NULL, PRIMARY KEY (b, a))",
                "CREATE TABLE t6_child (id serial PRIMARY KEY, pa int, pb varchar(20), junk int,"
                    + " amount numeric(10,2) DEFAULT 0, gid int GENERATED ALWAYS AS IDENTITY,"
                    + " twice int GENERATED ALWAYS AS (pa * 2) STORED, CONSTRAINT t6_child_fk FOREIGN KEY (pb, pa)"
                    + " REFERENCES t6_parent (b, a) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)",
                "ALTER TABLE t6_child DROP COLUMN junk",
                "CREATE UNIQUE INDEX t6_child_amt ON t6_child (amount DESC)",
                "CREATE INDEX t6_child_expr ON t6_child (lower(pb), pa) WHERE pa > 0",
                "CREATE VIEW t6_view AS SELECT a, b FROM t6_parent",
                "CREATE MATERIALIZED VIEW t6_mv AS SELECT 1 AS one",
                "CREATE FUNCTION t6_add(x int, y int) RETURNS int LANGUAGE sql AS 'SELECT x + y'",
                "CREATE FUNCTION t6_rows(n int) RETURNS TABLE(k int, v text) LANGUAGE sql AS 'SELECT n, ''v'''",
                "CREATE FUNCTION t6_cur() RETURNS refcursor LANGUAGE sql AS 'SELECT CAST(NULL AS refcursor)'",
                "CREATE PROCEDURE t6_proc(INOUT n int, s text) LANGUAGE plpgsql AS $$ BEGIN n := n + 1; END $$",
                "COMMENT ON TABLE t6_parent IS 'parent rows'", "COMMENT ON COLUMN t6_parent.note IS 'a note'",
                "COMMENT ON FUNCTION t6_add(int, int) IS 'adds'", "COMMENT ON PROCEDURE t6_proc IS 'bumps'",
                "CREATE TYPE t6_pair AS (x int, y int)",
                "GRANT SELECT ON t6_parent TO PUBLIC", "GRANT UPDATE (note) ON t6_parent TO PUBLIC",
                "RESET search_path"}) {
                st.execute(sql);
            }
        }
    }

    @AfterAll
    static void dropObjects() throws SQLException
    {
        try (Statement st = con.createStatement()) {
            st.execute("DROP SCHEMA t6_meta CASCADE");
        } finally {
            con.close();
        }
    }

    /** The rows of rs, each as its labelled values joined by '|'; closes rs. */
    private static List<String> rows(ResultSet rs, String... labels) throws SQLException
    {
        List<String> out = new ArrayList<String>();
        try (ResultSet r = rs) {
            while (r.next()) {
                StringBuilder sb = new StringBuilder();
                for (String l : labels) {
                    sb.append(sb.length() == 0 ? "" : "|").append(r.getString(l));
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    private static String one(Connection c, String sql) throws SQLException
    {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void capabilitiesFollowTheServerAndTheConnection() throws SQLException
    {
        int v = Integer.parseInt(one(con, "SHOW server_version_num"));
        assertEquals(v / 10000, md.getDatabaseMajorVersion());
        assertEquals(v % 10000, md.getDatabaseMinorVersion());
        assertTrue(one(con, "SHOW server_version").startsWith(md.getDatabaseProductVersion()));
        assertEquals(one(con, "SELECT current_user"), md.getUserName());
        assertTrue(md.getStringFunctions().contains("BIT_LENGTH"));
        assertTrue(md.supportsGetGeneratedKeys());
        assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
        assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
        assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
        assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
        assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, md.getResultSetHoldability());
        assertEquals(DatabaseMetaData.sqlStateSQL, md.getSQLStateType());
        assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
        assertFalse(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_NONE));
        assertEquals("database", md.getCatalogTerm());
        assertEquals(63, md.getMaxCatalogNameLength());
        assertEquals(Arrays.asList(db), rows(md.getCatalogs(), "TABLE_CAT"));
        try (Connection again = java.sql.DriverManager.getConnection(md.getURL(), TestDb.env("PGTEST_USER"),
            TestDb.env("PGTEST_PASSWORD"))) {
            assertEquals(db, again.getCatalog());
        }

        // Without catalog emulation: no catalog term, column or row, and a named catalog matches
        // nothing; getProcedures also lists functions when asked to.
        try (Connection c = TestDb.connect(";supportsCatalogs=false;includeFunctionsInGetProceduresCall=true")) {
            DatabaseMetaData m = c.getMetaData();
            assertEquals("", m.getCatalogTerm());
            assertEquals(0, m.getMaxCatalogNameLength());
            assertFalse(m.supportsCatalogsInDataManipulation());
            assertEquals(Arrays.asList(), rows(m.getCatalogs(), "TABLE_CAT"));
            assertEquals(Arrays.asList("null|t6_parent"), rows(m.getTables(null, S, "t6_parent", null), "TABLE_CAT",
                "TABLE_NAME"));
            assertEquals(Arrays.asList(), rows(m.getTables(db, S, "t6_parent", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("t6_add", "t6_cur", "t6_proc", "t6_rows"),
                rows(m.getProcedures(null, S, "%"), "PROCEDURE_NAME"));
            c.close();
            SQLException e = assertThrows(SQLException.class, () -> m.getTables(null, S, "%", null));
            assertEquals("08003", e.getSQLState());
        }
    }

    @Test
    void tablesByTypeAndPattern() throws SQLException
    {
        String[] cols = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"};
        assertEquals(Arrays.asList(db + "|t6_meta|t6_child|TABLE|null", db + "|t6_meta|t6_parent|TABLE|parent rows"),
            rows(md.getTables(null, S, "%", new String[] {"TABLE"}), cols));
        // A materialized view is a VIEW; rows come ordered by type, then name.
        assertEquals(Arrays.asList("t6_child|TABLE", "t6_parent|TABLE", "t6_mv|VIEW", "t6_view|VIEW"),
            rows(md.getTables(null, S, null, null), "TABLE_NAME", "TABLE_TYPE"));
        assertEquals(Arrays.asList("t6_mv", "t6_view"), rows(md.getTables(null, S, "t6%", new String[] {"VIEW"}),
            "TABLE_NAME"));
        assertEquals(Arrays.asList("t6_child", "t6_parent"),
            rows(md.getTables(null, S, "%", new String[] {"table", "SYNONYM"}), "TABLE_NAME"));
        assertEquals(Arrays.asList("t6_parent"), rows(md.getTables(null, "t6\\_meta", "t6_p_ren%", null), "TABLE_NAME"));
        assertEquals(Arrays.asList("pg_catalog|pg_class|SYSTEM TABLE"),
            rows(md.getTables(null, "pg_catalog", "pg_clas_", new String[] {"SYSTEM TABLE"}), "TABLE_SCHEM",
                "TABLE_NAME", "TABLE_TYPE"));
        assertEquals(Arrays.asList("SYSTEM TABLE", "TABLE", "VIEW"), rows(md.getTableTypes(), "TABLE_TYPE"));

        // The rows are off the wire when the call returns: another catalog call inside the loop.
        List<String> keys = new ArrayList<String>();
        try (ResultSet t = md.getTables(null, S, "%", new String[] {"TABLE"})) {
            while (t.next()) {
                keys.addAll(rows(md.getPrimaryKeys(null, S, t.getString("TABLE_NAME")), "TABLE_NAME", "COLUMN_NAME"));
            }
        }
        assertEquals(Arrays.asList("t6_child|id", "t6_parent|a", "t6_parent|b"), keys);
    }

    @Test
    void columnsWithTypesNullabilityAndDefaults() throws SQLException
    {
        String[] cols = {"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE",
            "COLUMN_DEF", "ORDINAL_POSITION", "IS_NULLABLE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
        assertEquals(Arrays.asList("id|4|INTEGER|10|0|0|nextval('t6_meta.t6_child_id_seq'::regclass)|1|NO|YES|NO",
            "pa|4|INTEGER|10|0|1|null|2|YES|NO|NO", "pb|12|CHARACTER VARYING|20|0|1|null|3|YES|NO|NO",
            "amount|2|NUMERIC|10|2|1|0|4|YES|NO|NO", "gid|4|INTEGER|10|0|0|null|5|NO|YES|NO",
            "twice|4|INTEGER|10|0|1|(pa * 2)|6|YES|NO|YES"), rows(md.getColumns(null, S, "t6_child", null), cols));
        assertEquals(Arrays.asList(db + "|t6_parent|note|-1|TEXT|0|a note"), rows(md.getColumns(null, S,
            "t6\\_par%", "%o%"), "TABLE_CAT", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "NULLABLE",
            "REMARKS"));
        assertEquals(Arrays.asList("a|1", "b|2"), rows(md.getColumns(null, S, "t6_view", null), "COLUMN_NAME",
            "ORDINAL_POSITION"));
    }

    @Test
    void keysIndexesAndRowIdentifiers() throws SQLException
    {
        assertEquals(Arrays.asList(db + "|t6_parent|a|2|t6_parent_pkey", db + "|t6_parent|b|1|t6_parent_pkey"),
            rows(md.getPrimaryKeys(null, S, "t6_parent"), "TABLE_CAT", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ",
                "PK_NAME"));
        String[] cols = {"PKTABLE_CAT", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_NAME",
            "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
        List<String> fk = Arrays.asList(db + "|t6_parent|b|" + db + "|t6_child|pb|1|3|0|t6_child_fk|t6_parent_pkey|5",
            db + "|t6_parent|a|" + db + "|t6_child|pa|2|3|0|t6_child_fk|t6_parent_pkey|5");
        assertEquals(fk, rows(md.getImportedKeys(null, S, "t6_child"), cols));
        assertEquals(fk, rows(md.getExportedKeys(null, S, "t6_parent"), cols));
        assertEquals(fk, rows(md.getCrossReference(null, S, "t6_parent", db, S, "t6_child"), cols));
        assertEquals(Arrays.asList(), rows(md.getCrossReference(null, S, "t6_child", null, S, "t6_parent"), cols));
        assertEquals(Arrays.asList(), rows(md.getImportedKeys(null, S, "t6_parent"), cols));

        cols = new String[] {"NON_UNIQUE", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
            "FILTER_CONDITION"};
        List<String> unique = Arrays.asList("false|t6_child_amt|3|1|amount|D|null",
            "false|t6_child_pkey|3|1|id|A|null");
        List<String> all = new ArrayList<String>(unique);
        all.addAll(Arrays.asList("true|t6_child_expr|3|1|lower((pb)::text)|A|(pa > 0)",
            "true|t6_child_expr|3|2|pa|A|(pa > 0)"));
        assertEquals(all, rows(md.getIndexInfo(null, S, "t6_child", false, true), cols));
        assertEquals(unique, rows(md.getIndexInfo(db, S, "t6_child", true, false), cols));

        assertEquals(Arrays.asList("0|a|4|INTEGER|10|1", "0|b|12|CHARACTER VARYING|20|1"),
            rows(md.getBestRowIdentifier(db, S, "t6_parent", DatabaseMetaData.bestRowSession, false), "SCOPE",
                "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "PSEUDO_COLUMN"));
        assertEquals(Arrays.asList("xmin|1111|xid|2"), rows(md.getVersionColumns(db, S, "t6_child"), "COLUMN_NAME",
            "DATA_TYPE", "TYPE_NAME", "PSEUDO_COLUMN"));
    }

    @Test
    void proceduresFunctionsAndTheirColumns() throws SQLException
    {
        assertEquals(Arrays.asList(db + "|t6_proc|bumps|2|t6_proc"), rows(md.getProcedures(null, S, "t6%"),
            "PROCEDURE_CAT", "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"));
        assertEquals(Arrays.asList("n|2|4|INTEGER|1|t6_proc", "s|1|-1|TEXT|2|t6_proc"),
            rows(md.getProcedureColumns(null, S, "t6%", null), "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
                "TYPE_NAME", "ORDINAL_POSITION", "SPECIFIC_NAME"));
        // FUNCTION_TYPE 2 (returns a table) marks the refcursor function.
        assertEquals(Arrays.asList(db + "|t6_add|adds|1|t6_add", db + "|t6_cur|null|2|t6_cur",
            db + "|t6_rows|null|1|t6_rows"), rows(md.getFunctions(null, S, "t6%"), "FUNCTION_CAT", "FUNCTION_NAME",
                "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME"));
        String[] cols = {"FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "ORDINAL_POSITION",
            "SPECIFIC_NAME"};
        assertEquals(Arrays.asList("t6_add|returnValue|4|4|INTEGER|0|t6_add", "t6_add|x|1|4|INTEGER|1|t6_add",
            "t6_add|y|1|4|INTEGER|2|t6_add"), rows(md.getFunctionColumns(null, S, "t6_add", null), cols));
        assertEquals(Arrays.asList("t6_rows|n|1|4|INTEGER|1|t6_rows", "t6_rows|k|5|4|INTEGER|2|t6_rows",
            "t6_rows|v|5|-1|TEXT|3|t6_rows"), rows(md.getFunctionColumns(null, S, "t6_rows", null), cols));
        assertEquals(Arrays.asList("t6_rows|v"), rows(md.getFunctionColumns(null, S, "%", "v"), "FUNCTION_NAME",
            "COLUMN_NAME"));
    }

    @Test
    void typeInfoSchemasAndPrivileges() throws SQLException
    {
        List<String> types = rows(md.getTypeInfo(), "DATA_TYPE", "TYPE_NAME", "PRECISION", "NULLABLE",
            "CASE_SENSITIVE", "SEARCHABLE", "AUTO_INCREMENT", "NUM_PREC_RADIX");
        for (int i = 1; i < types.size(); i++) {
            assertTrue(Integer.parseInt(types.get(i - 1).split("\\|")[0]) <= Integer.parseInt(types.get(i)
                .split("\\|")[0]), "ordered by DATA_TYPE");
        }
        assertTrue(types.containsAll(Arrays.asList("4|INTEGER|10|1|false|3|false|10", "4|SERIAL|10|0|false|3|true|10",
            "-1|TEXT|1073741823|1|true|3|null|null")), types.toString());
        assertTrue(types.stream().anyMatch(t -> t.startsWith(Types.SQLXML + "|XML|")), "XML from 8.3 on");

        // getSchemas filters on the client: LIKE with % and _, \ escapes, case kept, whole name.
        for (String p : new String[] {"t6\\_meta", "t6_met_", "t6%a", "t6\\_%"}) {
            assertEquals(Arrays.asList("t6_meta|" + db), rows(md.getSchemas(db, p), "TABLE_SCHEM", "TABLE_CATALOG"), p);
        }
        for (String p : new String[] {"T6_META", "t6\\%meta", "t6_met", "t6_meta\\"}) {
            assertEquals(Arrays.asList(), rows(md.getSchemas(null, p), "TABLE_SCHEM"), p);
        }
        assertTrue(rows(md.getSchemas(), "TABLE_SCHEM").containsAll(Arrays.asList("public", S)));

        String user = md.getUserName();
        List<String> tp = rows(md.getTablePrivileges(null, S, "t6_par%"), "TABLE_CAT", "TABLE_NAME", "GRANTOR",
            "GRANTEE", "PRIVILEGE", "IS_GRANTABLE");
        assertTrue(tp.containsAll(Arrays.asList(db + "|t6_parent|" + user + "|PUBLIC|SELECT|NO",
            db + "|t6_parent|" + user + "|" + user + "|UPDATE|YES")), tp.toString());
        assertFalse(tp.contains(db + "|t6_parent|" + user + "|PUBLIC|UPDATE|NO"));
        List<String> cp = rows(md.getColumnPrivileges(null, S, "t6_parent", "%"), "COLUMN_NAME", "GRANTEE",
            "PRIVILEGE");
        assertTrue(cp.containsAll(Arrays.asList("a|PUBLIC|SELECT", "note|PUBLIC|SELECT", "note|PUBLIC|UPDATE")));
        assertFalse(cp.contains("a|PUBLIC|UPDATE"));
        assertTrue(rows(md.getColumnPrivileges(null, S, "t6_parent", "a"), "GRANTEE", "PRIVILEGE", "IS_GRANTABLE")
            .contains(user + "|UPDATE|YES"), "the owner may grant");
    }

    @Test
    void clientInfoPropertiesAreTheNamesSetClientInfoTakes() throws SQLException
    {
        List<String> names = rows(md.getClientInfoProperties(), "NAME", "MAX_LEN", "DEFAULT_VALUE");
        assertTrue(names.contains("ApplicationName|63|"), names.toString());
        assertEquals(7, names.size(), names.toString());
        try (Connection c = TestDb.connect()) {
            for (String row : names) {
                String name = row.split("\\|")[0];
                c.setClientInfo(name, "v".repeat(70));
                assertEquals(Math.min(70, Integer.parseInt(row.split("\\|")[1])), c.getClientInfo(name).length());
            }
            assertEquals("v".repeat(70), c.unwrap(adobe.jdbc.extensions.ExtConnection.class).getClientHostName());
        }
    }

    @Test
    void patternsAndCatalogsMatchingNothingGiveNoRows() throws SQLException
    {
        ResultSet[] none = {md.getTables(null, S, "t6\\_nomatch%", null), md.getColumns(null, S, "t6_parent", "zz%"),
            md.getProcedures(null, S, "zz%"), md.getProcedureColumns(null, S, "t6_proc", "zz"),
            md.getFunctions(null, S, "zz%"), md.getFunctionColumns(null, S, "t6_add", "zz"),
            md.getTablePrivileges(null, S, "zz"), md.getColumnPrivileges(null, S, "t6_parent", "zz"),
            md.getSchemas(null, "zz%"), md.getUDTs(null, S, "%", null), md.getPrimaryKeys(null, S, "zz"),
            md.getTables("zz", S, "%", null), md.getPrimaryKeys("zz", S, "t6_parent"),
            md.getBestRowIdentifier("zz", S, "t6_parent", DatabaseMetaData.bestRowSession, true),
            md.getVersionColumns("zz", S, "t6_parent"), md.getCrossReference(null, S, "t6_parent", "zz", S, "t6_child"),
            md.getSchemas("zz", null)};
        for (int i = 0; i < none.length; i++) {
            assertEquals(Arrays.asList(), rows(none[i]), "call " + i);
        }
    }
}
