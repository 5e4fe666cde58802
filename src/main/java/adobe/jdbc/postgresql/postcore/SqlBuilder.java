package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ResultRow;
import adobe.jdbc.postgresql.base.ServerInfo;

/**
 * The catalog queries behind DatabaseMetaData. Each builder reads the call's arguments from the
 * ResultRow (stored by result column, see BaseDatabaseMetaData) and puts every one it uses into
 * the SQL as a '?' parameter registered in the row; none is pasted into the text. The column
 * layouts are the source rows that DatabaseMetaDataCursor rewrites for the function code.
 */
final class SqlBuilder
{
  private static final String RELKINDS = " IN ('r','p','v','m','f')";
  private static final String SYSTEM_SCHEMA =
      "(n.nspname IN ('pg_catalog','information_schema') OR n.nspname LIKE 'pg!_toast%' ESCAPE '!')";

  private SqlBuilder()
  {
  }

  /**
   * Adds "AND expr = ?" (exact value) or "AND expr LIKE ?" (pattern) for the row's value in column,
   * and marks it applied. Nothing is added for a null value or the pattern "%".
   */
  private static void filter(StringBuilder sb, ResultRow row, int column, String expr, String type)
  {
    String value = row == null ? null : row.getString(column);
    if (value == null)
      return;
    row.markApplied(column);
    if (!row.isPattern(column))
      sb.append(" AND ").append(expr).append(" = CAST(").append(row.param(value)).append(" AS ").append(type).append(')');
    else if (!value.equals("%"))
      sb.append(" AND ").append(expr).append(" LIKE CAST(").append(row.param(value)).append(" AS text)");
  }

  private static void filterName(StringBuilder sb, ResultRow row, int column, String expr)
  {
    filter(sb, row, column, expr, "name");
  }

  private static boolean hasRoutineKinds(PostgresConnectionImpl conn)
  {
    return conn.isStandardPostgres && conn.majorVersion >= 11;
  }

  /** The routines getProcedures (procedures true) or getFunctions lists. */
  private static String routineKindFilter(PostgresConnectionImpl conn, boolean procedures)
  {
    if (!hasRoutineKinds(conn))
      return " AND NOT p.proisagg";
    if (!procedures)
      return " AND p.prokind <> 'p'";
    return conn.getIncludeFunctionsInGetProcedures() ? " AND p.prokind IN ('p','f')" : " AND p.prokind = 'p'";
  }

  /**
   * Tables (code 1): TABLE_CAT, TABLE_SCHEM, TABLE_NAME, type code (T table, V view, S system
   * table), REMARKS. Columns 2 and 3 are patterns, column 4 a String[] of table types.
   */
  static String buildTablesQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info, boolean modern)
  {
    String kind = "CASE WHEN " + SYSTEM_SCHEMA + " THEN 'S' WHEN c.relkind IN ('v','m') THEN 'V' ELSE 'T' END";
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS table_cat, n.nspname AS table_schem,"
        + " c.relname AS table_name, " + kind + " AS table_type, d.description AS remarks"
        + " FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " LEFT JOIN pg_catalog.pg_description d ON d.objoid = c.oid AND d.objsubid = 0"
        + " AND d.classoid = CAST('pg_catalog.pg_class' AS regclass)"
        + " WHERE c.relkind" + (modern ? RELKINDS : " IN ('r','v')"));
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "c.relname");
    Object types = row == null ? null : row.getValue(4);
    if (types instanceof String[]) {
      row.markApplied(4);
      StringBuilder codes = new StringBuilder();
      for (String type : (String[]) types) {
        String code = "TABLE".equalsIgnoreCase(type) ? "T" : "VIEW".equalsIgnoreCase(type) ? "V"
            : "SYSTEM TABLE".equalsIgnoreCase(type) ? "S" : null;
        if (code != null)
          codes.append(codes.length() == 0 ? "" : ", ").append("CAST(").append(row.param(code)).append(" AS text)");
      }
      sb.append(codes.length() == 0 ? " AND FALSE" : " AND " + kind + " IN (" + codes + ")");
    }
    return sb.append(" ORDER BY 4, 2, 3").toString();
  }

  /**
   * Columns (code 2), 24 source columns: TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, type
   * oid, length, type modifier, REMARKS, COLUMN_DEF, ORDINAL_POSITION, nullable (0 or 1), identity
   * flag, eleven unused columns, IS_GENERATEDCOLUMN.
   */
  static String buildColumnsQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    boolean v10 = conn.isStandardPostgres && conn.majorVersion >= 10;
    boolean v12 = conn.isStandardPostgres && conn.majorVersion >= 12;
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS table_cat, n.nspname AS table_schem,"
        + " c.relname AS table_name, a.attname AS column_name,"
        + " CASE WHEN t.typtype = 'd' THEN t.typbasetype ELSE a.atttypid END AS type_oid,"
        + " a.attlen AS type_length,"
        + " CASE WHEN t.typtype = 'd' THEN t.typtypmod ELSE a.atttypmod END AS type_modifier,"
        + " pg_catalog.col_description(c.oid, a.attnum) AS remarks,"
        + " pg_catalog.pg_get_expr(ad.adbin, ad.adrelid) AS column_def,"
        + " (SELECT CAST(count(*) AS int4) FROM pg_catalog.pg_attribute b WHERE b.attrelid = a.attrelid"
        + " AND b.attnum > 0 AND b.attnum <= a.attnum AND NOT b.attisdropped) AS ordinal_position,"
        + " CASE WHEN a.attnotnull OR (t.typtype = 'd' AND t.typnotnull) THEN 0 ELSE 1 END AS nullable,"
        + (v10 ? " CAST(a.attidentity AS text)" : " CAST('' AS text)") + " AS identity_flag");
    for (int i = 13; i <= 23; i++)
      sb.append(", NULL AS unused").append(i);
    sb.append(v12 ? ", CASE WHEN a.attgenerated <> '' THEN 'YES' ELSE 'NO' END" : ", 'NO'")
        .append(" AS is_generatedcolumn"
        + " FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON c.oid = a.attrelid"
        + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " JOIN pg_catalog.pg_type t ON t.oid = a.atttypid"
        + " LEFT JOIN pg_catalog.pg_attrdef ad ON ad.adrelid = a.attrelid AND ad.adnum = a.attnum"
        + " WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind" + RELKINDS);
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "c.relname");
    filterName(sb, row, 4, "a.attname");
    return sb.append(" ORDER BY 2, 3, 10").toString();
  }

  /**
   * Procedures (code 5; procedures true) and functions (code 23). Procedures: cat, schema, name,
   * remarks. Functions: cat, schema, name, return type oid, remarks.
   */
  static String buildRoutinesQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info, boolean procedures)
  {
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS routine_cat, n.nspname AS routine_schem,"
        + " p.proname AS routine_name,"
        + (procedures ? "" : " p.prorettype AS return_type,")
        + " d.description AS remarks"
        + " FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace"
        + " LEFT JOIN pg_catalog.pg_description d ON d.objoid = p.oid AND d.objsubid = 0"
        + " AND d.classoid = CAST('pg_catalog.pg_proc' AS regclass)"
        + " WHERE TRUE");
    sb.append(routineKindFilter(conn, procedures));
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "p.proname");
    return sb.append(" ORDER BY 2, 3, p.oid").toString();
  }

  /**
   * The arguments of routines, one row each, after a row for the return value: schema, name, oid,
   * argument name, mode (i, b, o, t, v, or r for the return value), type oid, position (0 for the
   * return value). withReturn keeps the return row for every routine, void included; otherwise
   * it comes only for a function with a result and no OUT arguments.
   */
  private static String argumentRows(boolean withReturn)
  {
    return "SELECT n.nspname, p.proname, p.oid, CAST('returnValue' AS text) AS arg_name,"
        + " CAST('r' AS text) AS arg_mode, p.prorettype AS arg_type, CAST(0 AS int4) AS arg_position"
        + " FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace"
        + (withReturn ? "" : " WHERE p.prorettype <> CAST('pg_catalog.void' AS regtype)"
            + " AND NOT COALESCE(p.proargmodes && CAST('{o,b,t}' AS \"char\"[]), FALSE)")
        + " UNION ALL"
        + " SELECT n.nspname, p.proname, p.oid, COALESCE(p.proargnames[a.pos], ''),"
        + " CAST(COALESCE(p.proargmodes[a.pos], 'i') AS text), a.typ, CAST(a.pos AS int4)"
        + " FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace"
        + " CROSS JOIN LATERAL pg_catalog.unnest(COALESCE(p.proallargtypes, CAST(p.proargtypes AS oid[])))"
        + " WITH ORDINALITY AS a(typ, pos)";
  }

  /**
   * Procedure columns (code 6) and function columns (code 24; functions true): cat, schema,
   * routine name, COLUMN_NAME, COLUMN_TYPE (the procedure or function constants), type oid,
   * ORDINAL_POSITION.
   */
  static String buildRoutineColumnsQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info, boolean functions)
  {
    // JDBC's codes: procedure In 1, InOut 2, Result 3, Out 4, Return 5; function In 1, InOut 2,
    // Out 3, Return 4, Result 5.
    String type = functions
        ? "CASE x.arg_mode WHEN 'i' THEN 1 WHEN 'v' THEN 1 WHEN 'b' THEN 2 WHEN 'o' THEN 3 WHEN 'r' THEN 4 WHEN 't' THEN 5 ELSE 0 END"
        : "CASE x.arg_mode WHEN 'i' THEN 1 WHEN 'v' THEN 1 WHEN 'b' THEN 2 WHEN 't' THEN 3 WHEN 'o' THEN 4 WHEN 'r' THEN 5 ELSE 0 END";
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS routine_cat, x.nspname AS routine_schem,"
        + " x.proname AS routine_name, x.arg_name AS column_name, CAST(" + type + " AS int2) AS column_type,"
        + " x.arg_type AS type_oid, x.arg_position AS ordinal_position FROM ("
        + argumentRows(false)
        + ") x JOIN pg_catalog.pg_proc p ON p.oid = x.oid WHERE TRUE");
    sb.append(routineKindFilter(conn, !functions));
    filterName(sb, row, 2, "x.nspname");
    filterName(sb, row, 3, "x.proname");
    filter(sb, row, 4, "x.arg_name", "text");
    return sb.append(" ORDER BY 2, 3, x.oid, 7").toString();
  }

  /**
   * The arguments of the routines called name for a {call}: 1 schema, 2 name, 3 oid, 4 argument
   * name, 5 mode (1 IN, 2 INOUT, 3 OUT, 0 return value), 6 type oid, 7 position (0 = return
   * value, then 1..n), ordered by routine and position. name may be schema-qualified and quoted as
   * written in the call; an unqualified name finds the routines visible on the search path. Bind
   * name and then, when schema is not null, schema as the parameters.
   */
  static String buildCursorLookup(PostgresConnectionImpl conn, String schema, String name, ServerInfo info,
      boolean withReturn)
  {
    return "SELECT x.nspname, x.proname, x.oid, x.arg_name,"
        + " CASE x.arg_mode WHEN 'i' THEN 1 WHEN 'v' THEN 1 WHEN 'b' THEN 2 WHEN 'o' THEN 3 WHEN 't' THEN 3 ELSE 0 END,"
        + " x.arg_type, x.arg_position FROM ("
        + argumentRows(withReturn)
        + ") x CROSS JOIN (SELECT CAST(? AS text) AS n) w"
        + " WHERE w.n IN (x.proname, pg_catalog.quote_ident(x.proname), x.nspname || '.' || x.proname,"
        + " pg_catalog.quote_ident(x.nspname) || '.' || pg_catalog.quote_ident(x.proname))"
        + " AND (pg_catalog.strpos(w.n, '.') > 0 OR pg_catalog.pg_function_is_visible(x.oid))"
        + (schema != null ? " AND x.nspname = CAST(? AS name)" : "")
        + " ORDER BY x.oid, x.arg_position";
  }

  /**
   * Primary keys (code 14): TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME.
   */
  static String buildPrimaryKeysQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS table_cat, n.nspname AS table_schem,"
        + " c.relname AS table_name, a.attname AS column_name, CAST(k.seq AS int2) AS key_seq,"
        + " con.conname AS pk_name"
        + " FROM pg_catalog.pg_constraint con JOIN pg_catalog.pg_class c ON c.oid = con.conrelid"
        + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " CROSS JOIN LATERAL pg_catalog.unnest(con.conkey) WITH ORDINALITY AS k(attnum, seq)"
        + " JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum = k.attnum"
        + " WHERE con.contype = 'p'");
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "c.relname");
    return sb.append(" ORDER BY 2, 3, 4").toString();
  }

  /**
   * The 14 columns of imported keys, exported keys and cross references, for all foreign keys.
   */
  private static StringBuilder keysQuery()
  {
    String rule = " WHEN 'c' THEN 0 WHEN 'r' THEN 1 WHEN 'n' THEN 2 WHEN 'd' THEN 4 ELSE 3 END AS int2)";
    return new StringBuilder("SELECT CAST(NULL AS text) AS pktable_cat, pn.nspname AS pktable_schem,"
        + " pc.relname AS pktable_name, pa.attname AS pkcolumn_name, CAST(NULL AS text) AS fktable_cat,"
        + " fn.nspname AS fktable_schem, fc.relname AS fktable_name, fa.attname AS fkcolumn_name,"
        + " CAST(k.seq AS int2) AS key_seq,"
        + " CAST(CASE con.confupdtype" + rule + " AS update_rule,"
        + " CAST(CASE con.confdeltype" + rule + " AS delete_rule,"
        + " con.conname AS fk_name,"
        + " COALESCE((SELECT u.conname FROM pg_catalog.pg_constraint u WHERE u.conrelid = con.confrelid"
        + " AND u.conindid = con.conindid AND u.contype IN ('p','u') LIMIT 1), ic.relname) AS pk_name,"
        + " CAST(CASE WHEN con.condeferrable AND con.condeferred THEN 5 WHEN con.condeferrable THEN 6 ELSE 7 END"
        + " AS int2) AS deferrability"
        + " FROM pg_catalog.pg_constraint con"
        + " JOIN pg_catalog.pg_class fc ON fc.oid = con.conrelid"
        + " JOIN pg_catalog.pg_namespace fn ON fn.oid = fc.relnamespace"
        + " JOIN pg_catalog.pg_class pc ON pc.oid = con.confrelid"
        + " JOIN pg_catalog.pg_namespace pn ON pn.oid = pc.relnamespace"
        + " LEFT JOIN pg_catalog.pg_class ic ON ic.oid = con.conindid"
        + " CROSS JOIN LATERAL ROWS FROM (pg_catalog.unnest(con.conkey), pg_catalog.unnest(con.confkey)) WITH ORDINALITY AS k(fattnum, pattnum, seq)"
        + " JOIN pg_catalog.pg_attribute fa ON fa.attrelid = fc.oid AND fa.attnum = k.fattnum"
        + " JOIN pg_catalog.pg_attribute pa ON pa.attrelid = pc.oid AND pa.attnum = k.pattnum"
        + " WHERE con.contype = 'f'");
  }

  /** Imported keys (code 10): the foreign keys of the table in columns 6 and 7. */
  static String buildImportedKeysQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = keysQuery();
    filterName(sb, row, 6, "fn.nspname");
    filterName(sb, row, 7, "fc.relname");
    return sb.append(" ORDER BY 2, 3, 9").toString();
  }

  /** Exported keys (code 11): the foreign keys that refer to the table in columns 2 and 3. */
  static String buildExportedKeysQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = keysQuery();
    filterName(sb, row, 2, "pn.nspname");
    filterName(sb, row, 3, "pc.relname");
    return sb.append(" ORDER BY 6, 7, 9").toString();
  }

  /** Cross reference (code 12): the parent table in columns 2 and 3, the foreign one in 6 and 7. */
  static String buildCrossReferenceQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = keysQuery();
    filterName(sb, row, 2, "pn.nspname");
    filterName(sb, row, 3, "pc.relname");
    filterName(sb, row, 6, "fn.nspname");
    filterName(sb, row, 7, "fc.relname");
    return sb.append(" ORDER BY 6, 7, 9").toString();
  }

  /**
   * Index info (code 13): the 13 columns of getIndexInfo, one row per index column. A
   * Boolean.FALSE in column 4 (NON_UNIQUE) keeps only unique indexes.
   */
  static String buildIndexInfoQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    boolean v11 = conn.isStandardPostgres && conn.majorVersion >= 11;
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS table_cat, n.nspname AS table_schem,"
        + " c.relname AS table_name, NOT i.indisunique AS non_unique, CAST(NULL AS text) AS index_qualifier,"
        + " ic.relname AS index_name,"
        + " CAST(CASE WHEN i.indisclustered THEN 1 WHEN am.amname = 'hash' THEN 2 ELSE 3 END AS int2) AS type,"
        + " CAST(k.seq AS int2) AS ordinal_position,"
        + " CASE WHEN k.attnum = 0 THEN pg_catalog.pg_get_indexdef(i.indexrelid, CAST(k.seq AS int4), FALSE)"
        + " ELSE a.attname END AS column_name,"
        + " CASE WHEN am.amname <> 'btree'" + (v11 ? " OR k.seq > i.indnkeyatts" : "") + " THEN NULL"
        + " WHEN (i.indoption[k.seq - 1] & 1) = 1 THEN 'D' ELSE 'A' END AS asc_or_desc,"
        + " CAST(GREATEST(ic.reltuples, 0) AS int8) AS cardinality, CAST(ic.relpages AS int8) AS pages,"
        + " pg_catalog.pg_get_expr(i.indpred, i.indrelid) AS filter_condition"
        + " FROM pg_catalog.pg_index i JOIN pg_catalog.pg_class c ON c.oid = i.indrelid"
        + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " JOIN pg_catalog.pg_class ic ON ic.oid = i.indexrelid"
        + " JOIN pg_catalog.pg_am am ON am.oid = ic.relam"
        + " CROSS JOIN LATERAL pg_catalog.unnest(CAST(i.indkey AS int2[])) WITH ORDINALITY AS k(attnum, seq)"
        + " LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum = k.attnum"
        + " WHERE TRUE");
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "c.relname");
    if (row != null && Boolean.FALSE.equals(row.getValue(4))) {
      row.markApplied(4);
      sb.append(" AND i.indisunique");
    }
    return sb.append(" ORDER BY 4, 7, 6, 8").toString();
  }

  /**
   * Best row identifier (code 7): the primary key columns of the table in slots 10 and 11:
   * scope, COLUMN_NAME, type oid, length, type modifier.
   */
  static String buildBestRowIdentifierQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS int2) AS scope, a.attname AS column_name,"
        + " a.atttypid AS type_oid, a.attlen AS type_length, a.atttypmod AS type_modifier"
        + " FROM pg_catalog.pg_index i JOIN pg_catalog.pg_class c ON c.oid = i.indrelid"
        + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY (i.indkey)"
        + " WHERE i.indisprimary");
    filterName(sb, row, 10, "n.nspname");
    filterName(sb, row, 11, "c.relname");
    return sb.append(" ORDER BY a.attnum").toString();
  }

  /**
   * Version columns (code 18), in the 8 columns of getVersionColumns: the xmin system column, the
   * row version PostgreSQL changes on every update, for the table in slots 10 and 11.
   */
  static String buildVersionColumnsQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS int2) AS scope, CAST('xmin' AS text) AS column_name,"
        + " CAST(1111 AS int4) AS data_type, CAST('xid' AS text) AS type_name, CAST(NULL AS int4) AS column_size,"
        + " CAST(NULL AS int4) AS buffer_length, CAST(NULL AS int2) AS decimal_digits,"
        + " CAST(2 AS int2) AS pseudo_column"
        + " FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " WHERE c.relkind IN ('r','p','m')");
    filterName(sb, row, 10, "n.nspname");
    filterName(sb, row, 11, "c.relname");
    return sb.toString();
  }

  /** Catalogs (code 8): the connection's database when catalogs are supported, else none. */
  static String buildCatalogsQuery(PostgresConnectionImpl conn, ServerInfo info)
  {
    return "SELECT CAST(pg_catalog.current_database() AS text) AS table_cat"
        + (conn.getSupportsCatalogs() ? "" : " WHERE FALSE");
  }

  /** Schemas (code 15): TABLE_SCHEM, TABLE_CATALOG; toast and temporary schemas are left out. */
  static String buildSchemasQuery(PostgresConnectionImpl conn, ServerInfo info)
  {
    return "SELECT n.nspname AS table_schem, CAST(NULL AS text) AS table_catalog"
        + " FROM pg_catalog.pg_namespace n WHERE n.nspname NOT LIKE 'pg!_toast%' ESCAPE '!'"
        + " AND n.nspname NOT LIKE 'pg!_temp!_%' ESCAPE '!' ORDER BY 1";
  }

  private static final String GRANT_COLUMNS =
      " pg_catalog.pg_get_userbyid(x.grantor) AS grantor,"
      + " CASE WHEN x.grantee = 0 THEN 'PUBLIC' ELSE pg_catalog.pg_get_userbyid(x.grantee) END AS grantee,"
      + " x.privilege_type AS privilege,"
      + " CASE WHEN x.is_grantable OR x.grantee = c.relowner THEN 'YES' ELSE 'NO' END AS is_grantable";

  /** Table privileges (code 16): the 7 columns of getTablePrivileges. */
  static String buildTablePrivilegesQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS table_cat, n.nspname AS table_schem,"
        + " c.relname AS table_name," + GRANT_COLUMNS
        + " FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " CROSS JOIN LATERAL pg_catalog.aclexplode(COALESCE(c.relacl, pg_catalog.acldefault('r', c.relowner))) x"
        + " WHERE c.relkind" + RELKINDS);
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "c.relname");
    return sb.append(" ORDER BY 2, 3, 6, 5").toString();
  }

  /** Column privileges (code 9): the 8 columns of getColumnPrivileges, table grants included. */
  static String buildColumnPrivilegesQuery(PostgresConnectionImpl conn, ResultRow row, ServerInfo info)
  {
    StringBuilder sb = new StringBuilder("SELECT CAST(NULL AS text) AS table_cat, n.nspname AS table_schem,"
        + " c.relname AS table_name, a.attname AS column_name," + GRANT_COLUMNS
        + " FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON c.oid = a.attrelid"
        + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
        + " CROSS JOIN LATERAL (SELECT * FROM pg_catalog.aclexplode(COALESCE(c.relacl,"
        + " pg_catalog.acldefault('r', c.relowner))) UNION SELECT * FROM pg_catalog.aclexplode(a.attacl)) x"
        + " WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind" + RELKINDS
        + " AND x.privilege_type IN ('SELECT','INSERT','UPDATE','REFERENCES')");
    filterName(sb, row, 2, "n.nspname");
    filterName(sb, row, 3, "c.relname");
    filterName(sb, row, 4, "a.attname");
    return sb.append(" ORDER BY 4, 7, 6").toString();
  }
}
