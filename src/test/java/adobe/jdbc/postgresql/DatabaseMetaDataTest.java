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
 * for tables, keys, indexes, a view, functions and a procedure in the schema meta_test.
 */
class DatabaseMetaDataTest
{
    private static final String S = "meta_test";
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
            for (String sql : new String[] {"DROP SCHEMA IF EXISTS meta_test CASCADE", "CREATE SCHEMA meta_test",
                "SET search_path = meta_test, public",
                "CREATE TABLE meta_parent (a int, b varchar(20), note text NOT NULL, PRIMARY KEY (b, a))",
                "CREATE TABLE meta_child (id serial PRIMARY KEY, pa int, pb varchar(20), junk int,"
                    + " amount numeric(10,2) DEFAULT 0, gid int GENERATED ALWAYS AS IDENTITY,"
                    + " twice int GENERATED ALWAYS AS (pa * 2) STORED, CONSTRAINT meta_child_fk FOREIGN KEY (pb, pa)"
                    + " REFERENCES meta_parent (b, a) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)",
                "ALTER TABLE meta_child DROP COLUMN junk",
                "CREATE UNIQUE INDEX meta_child_amt ON meta_child (amount DESC)",
                "CREATE INDEX meta_child_expr ON meta_child (lower(pb), pa) WHERE pa > 0",
                "CREATE VIEW meta_view AS SELECT a, b FROM meta_parent",
                "CREATE MATERIALIZED VIEW meta_mv AS SELECT 1 AS one",
                "CREATE FUNCTION meta_add(x int, y int) RETURNS int LANGUAGE sql AS 'SELECT x + y'",
                "CREATE FUNCTION meta_rows(n int) RETURNS TABLE(k int, v text) LANGUAGE sql AS 'SELECT n, ''v'''",
                "CREATE FUNCTION meta_cur() RETURNS refcursor LANGUAGE sql AS 'SELECT CAST(NULL AS refcursor)'",
                "CREATE PROCEDURE meta_proc(INOUT n int, s text) LANGUAGE plpgsql AS $$ BEGIN n := n + 1; END $$",
                "COMMENT ON TABLE meta_parent IS 'parent rows'", "COMMENT ON COLUMN meta_parent.note IS 'a note'",
                "COMMENT ON FUNCTION meta_add(int, int) IS 'adds'", "COMMENT ON PROCEDURE meta_proc IS 'bumps'",
                "CREATE TYPE meta_pair AS (x int, y int)",
                "GRANT SELECT ON meta_parent TO PUBLIC", "GRANT UPDATE (note) ON meta_parent TO PUBLIC",
                "RESET search_path"}) {
                st.execute(sql);
            }
        }
    }

    @AfterAll
    static void dropObjects() throws SQLException
    {
        try (Statement st = con.createStatement()) {
            st.execute("DROP SCHEMA meta_test CASCADE");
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
            assertEquals(Arrays.asList("null|meta_parent"), rows(m.getTables(null, S, "meta_parent", null), "TABLE_CAT",
                "TABLE_NAME"));
            assertEquals(Arrays.asList(), rows(m.getTables(db, S, "meta_parent", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("meta_add", "meta_cur", "meta_proc", "meta_rows"),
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
        assertEquals(Arrays.asList(db + "|meta_test|meta_child|TABLE|null", db + "|meta_test|meta_parent|TABLE|parent rows"),
            rows(md.getTables(null, S, "%", new String[] {"TABLE"}), cols));
        // A materialized view is a VIEW; rows come ordered by type, then name.
        assertEquals(Arrays.asList("meta_child|TABLE", "meta_parent|TABLE", "meta_mv|VIEW", "meta_view|VIEW"),
            rows(md.getTables(null, S, null, null), "TABLE_NAME", "TABLE_TYPE"));
        assertEquals(Arrays.asList("meta_mv", "meta_view"), rows(md.getTables(null, S, "meta%", new String[] {"VIEW"}),
            "TABLE_NAME"));
        assertEquals(Arrays.asList("meta_child", "meta_parent"),
            rows(md.getTables(null, S, "%", new String[] {"table", "SYNONYM"}), "TABLE_NAME"));
        assertEquals(Arrays.asList("meta_parent"), rows(md.getTables(null, "meta\\_test", "meta_p_ren%", null), "TABLE_NAME"));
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
        assertEquals(Arrays.asList("meta_child|id", "meta_parent|a", "meta_parent|b"), keys);
    }

    @Test
    void columnsWithTypesNullabilityAndDefaults() throws SQLException
    {
        String[] cols = {"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE",
            "COLUMN_DEF", "ORDINAL_POSITION", "IS_NULLABLE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"};
        assertEquals(Arrays.asList("id|4|INTEGER|10|0|0|nextval('meta_test.meta_child_id_seq'::regclass)|1|NO|YES|NO",
            "pa|4|INTEGER|10|0|1|null|2|YES|NO|NO", "pb|12|CHARACTER VARYING|20|0|1|null|3|YES|NO|NO",
            "amount|2|NUMERIC|10|2|1|0|4|YES|NO|NO", "gid|4|INTEGER|10|0|0|null|5|NO|YES|NO",
            "twice|4|INTEGER|10|0|1|(pa * 2)|6|YES|NO|YES"), rows(md.getColumns(null, S, "meta_child", null), cols));
        assertEquals(Arrays.asList(db + "|meta_parent|note|-1|TEXT|0|a note"), rows(md.getColumns(null, S,
            "meta\\_par%", "%o%"), "TABLE_CAT", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "NULLABLE",
            "REMARKS"));
        assertEquals(Arrays.asList("a|1", "b|2"), rows(md.getColumns(null, S, "meta_view", null), "COLUMN_NAME",
            "ORDINAL_POSITION"));
    }

    @Test
    void keysIndexesAndRowIdentifiers() throws SQLException
    {
        assertEquals(Arrays.asList(db + "|meta_parent|a|2|meta_parent_pkey", db + "|meta_parent|b|1|meta_parent_pkey"),
            rows(md.getPrimaryKeys(null, S, "meta_parent"), "TABLE_CAT", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ",
                "PK_NAME"));
        String[] cols = {"PKTABLE_CAT", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_NAME",
            "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
        List<String> fk = Arrays.asList(db + "|meta_parent|b|" + db + "|meta_child|pb|1|3|0|meta_child_fk|meta_parent_pkey|5",
            db + "|meta_parent|a|" + db + "|meta_child|pa|2|3|0|meta_child_fk|meta_parent_pkey|5");
        assertEquals(fk, rows(md.getImportedKeys(null, S, "meta_child"), cols));
        assertEquals(fk, rows(md.getExportedKeys(null, S, "meta_parent"), cols));
        assertEquals(fk, rows(md.getCrossReference(null, S, "meta_parent", db, S, "meta_child"), cols));
        assertEquals(Arrays.asList(), rows(md.getCrossReference(null, S, "meta_child", null, S, "meta_parent"), cols));
        assertEquals(Arrays.asList(), rows(md.getImportedKeys(null, S, "meta_parent"), cols));

        cols = new String[] {"NON_UNIQUE", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
            "FILTER_CONDITION"};
        List<String> unique = Arrays.asList("false|meta_child_amt|3|1|amount|D|null",
            "false|meta_child_pkey|3|1|id|A|null");
        List<String> all = new ArrayList<String>(unique);
        all.addAll(Arrays.asList("true|meta_child_expr|3|1|lower((pb)::text)|A|(pa > 0)",
            "true|meta_child_expr|3|2|pa|A|(pa > 0)"));
        assertEquals(all, rows(md.getIndexInfo(null, S, "meta_child", false, true), cols));
        assertEquals(unique, rows(md.getIndexInfo(db, S, "meta_child", true, false), cols));

        assertEquals(Arrays.asList("0|a|4|INTEGER|10|1", "0|b|12|CHARACTER VARYING|20|1"),
            rows(md.getBestRowIdentifier(db, S, "meta_parent", DatabaseMetaData.bestRowSession, false), "SCOPE",
                "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "PSEUDO_COLUMN"));
        assertEquals(Arrays.asList("xmin|1111|xid|2"), rows(md.getVersionColumns(db, S, "meta_child"), "COLUMN_NAME",
            "DATA_TYPE", "TYPE_NAME", "PSEUDO_COLUMN"));
    }

    @Test
    void proceduresFunctionsAndTheirColumns() throws SQLException
    {
        assertEquals(Arrays.asList(db + "|meta_proc|bumps|2|meta_proc"), rows(md.getProcedures(null, S, "meta%"),
            "PROCEDURE_CAT", "PROCEDURE_NAME", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"));
        assertEquals(Arrays.asList("n|2|4|INTEGER|1|meta_proc", "s|1|-1|TEXT|2|meta_proc"),
            rows(md.getProcedureColumns(null, S, "meta%", null), "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE",
                "TYPE_NAME", "ORDINAL_POSITION", "SPECIFIC_NAME"));
        // FUNCTION_TYPE 2 (returns a table) marks the refcursor function.
        assertEquals(Arrays.asList(db + "|meta_add|adds|1|meta_add", db + "|meta_cur|null|2|meta_cur",
            db + "|meta_rows|null|1|meta_rows"), rows(md.getFunctions(null, S, "meta%"), "FUNCTION_CAT", "FUNCTION_NAME",
                "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME"));
        String[] cols = {"FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "ORDINAL_POSITION",
            "SPECIFIC_NAME"};
        assertEquals(Arrays.asList("meta_add|returnValue|4|4|INTEGER|0|meta_add", "meta_add|x|1|4|INTEGER|1|meta_add",
            "meta_add|y|1|4|INTEGER|2|meta_add"), rows(md.getFunctionColumns(null, S, "meta_add", null), cols));
        assertEquals(Arrays.asList("meta_rows|n|1|4|INTEGER|1|meta_rows", "meta_rows|k|5|4|INTEGER|2|meta_rows",
            "meta_rows|v|5|-1|TEXT|3|meta_rows"), rows(md.getFunctionColumns(null, S, "meta_rows", null), cols));
        assertEquals(Arrays.asList("meta_rows|v"), rows(md.getFunctionColumns(null, S, "%", "v"), "FUNCTION_NAME",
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
        for (String p : new String[] {"meta\\_test", "meta_tes_", "meta%t", "meta\\_%"}) {
            assertEquals(Arrays.asList("meta_test|" + db), rows(md.getSchemas(db, p), "TABLE_SCHEM", "TABLE_CATALOG"), p);
        }
        for (String p : new String[] {"META_TEST", "meta\\%test", "meta_tes", "meta_test\\"}) {
            assertEquals(Arrays.asList(), rows(md.getSchemas(null, p), "TABLE_SCHEM"), p);
        }
        assertTrue(rows(md.getSchemas(), "TABLE_SCHEM").containsAll(Arrays.asList("public", S)));

        String user = md.getUserName();
        List<String> tp = rows(md.getTablePrivileges(null, S, "meta_par%"), "TABLE_CAT", "TABLE_NAME", "GRANTOR",
            "GRANTEE", "PRIVILEGE", "IS_GRANTABLE");
        assertTrue(tp.containsAll(Arrays.asList(db + "|meta_parent|" + user + "|PUBLIC|SELECT|NO",
            db + "|meta_parent|" + user + "|" + user + "|UPDATE|YES")), tp.toString());
        assertFalse(tp.contains(db + "|meta_parent|" + user + "|PUBLIC|UPDATE|NO"));
        List<String> cp = rows(md.getColumnPrivileges(null, S, "meta_parent", "%"), "COLUMN_NAME", "GRANTEE",
            "PRIVILEGE");
        assertTrue(cp.containsAll(Arrays.asList("a|PUBLIC|SELECT", "note|PUBLIC|SELECT", "note|PUBLIC|UPDATE")));
        assertFalse(cp.contains("a|PUBLIC|UPDATE"));
        assertTrue(rows(md.getColumnPrivileges(null, S, "meta_parent", "a"), "GRANTEE", "PRIVILEGE", "IS_GRANTABLE")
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
        ResultSet[] none = {md.getTables(null, S, "meta\\_nomatch%", null), md.getColumns(null, S, "meta_parent", "zz%"),
            md.getProcedures(null, S, "zz%"), md.getProcedureColumns(null, S, "meta_proc", "zz"),
            md.getFunctions(null, S, "zz%"), md.getFunctionColumns(null, S, "meta_add", "zz"),
            md.getTablePrivileges(null, S, "zz"), md.getColumnPrivileges(null, S, "meta_parent", "zz"),
            md.getSchemas(null, "zz%"), md.getUDTs(null, S, "%", null), md.getPrimaryKeys(null, S, "zz"),
            md.getTables("zz", S, "%", null), md.getPrimaryKeys("zz", S, "meta_parent"),
            md.getBestRowIdentifier("zz", S, "meta_parent", DatabaseMetaData.bestRowSession, true),
            md.getVersionColumns("zz", S, "meta_parent"), md.getCrossReference(null, S, "meta_parent", "zz", S, "meta_child"),
            md.getSchemas("zz", null)};
        for (int i = 0; i < none.length; i++) {
            assertEquals(Arrays.asList(), rows(none[i]), "call " + i);
        }
    }
}
