package adobe.jdbc.postgresql.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The driver's java.sql.DatabaseMetaData, and the base of the server-specific provider
 * (PgDatabaseMetaData). The provider fills the protected capability fields and overrides the
 * hooks (getTableTypeList, getTypeInfoList, getMetadataQuery, executeMetadataQuery, ...); the
 * object handed to the user is built around a provider (the class creators call
 * BaseDatabaseMetaData(connection, provider)) and answers from it. A catalog call stores its
 * arguments in a ResultRow under the result columns they restrict, describes its result columns,
 * runs the provider's query through an impl statement whose metadataFunction is the call's code
 * (so DatabaseMetaDataCursor reshapes the rows) and filters on the client what the SQL did not.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
  // Metadata function codes (BaseStatement.metadataFunction), as DatabaseMetaDataCursor reads them.
  public static final int TABLES = 1;
  public static final int COLUMNS = 2;
  public static final int TABLE_TYPES = 3;
  public static final int TYPE_INFO = 4;
  public static final int PROCEDURES = 5;
  public static final int PROCEDURE_COLUMNS = 6;
  public static final int BEST_ROW_IDENTIFIER = 7;
  public static final int CATALOGS = 8;
  public static final int COLUMN_PRIVILEGES = 9;
  public static final int IMPORTED_KEYS = 10;
  public static final int EXPORTED_KEYS = 11;
  public static final int CROSS_REFERENCE = 12;
  public static final int INDEX_INFO = 13;
  public static final int PRIMARY_KEYS = 14;
  public static final int SCHEMAS = 15;
  public static final int TABLE_PRIVILEGES = 16;
  public static final int UDTS = 17;
  public static final int VERSION_COLUMNS = 18;
  public static final int SUPER_TYPES = 19;
  public static final int SUPER_TABLES = 20;
  public static final int ATTRIBUTES = 21;
  public static final int CLIENT_INFO_PROPERTIES = 22;
  public static final int FUNCTIONS = 23;
  public static final int FUNCTION_COLUMNS = 24;
  public static final int PSEUDO_COLUMNS = 25;

  private static final int S = Types.VARCHAR;
  private static final int I = Types.INTEGER;
  private static final int SH = Types.SMALLINT;
  private static final int B = Types.BOOLEAN;
  private static final int L = Types.BIGINT;

  protected BaseConnection connection;
  protected BaseDatabaseMetaData provider;
  protected BaseExceptions exceptions;

  // Capability answers, set by the provider (PgDatabaseMetaData). A null Boolean answers false.
  protected Boolean allProceduresAreCallable, allTablesAreSelectable, catalogAtStart,
      dataDefinitionCausesTransactionCommit, dataDefinitionIgnoredInTransactions,
      deletesDetectedForwardOnly, deletesDetectedScrollInsensitive, deletesDetectedScrollSensitive,
      insertsDetectedForwardOnly, insertsDetectedScrollInsensitive, insertsDetectedScrollSensitive,
      maxRowSizeIncludesBlobs, nullPlusNonNullIsNull, nullsAreSortedAtEnd, nullsAreSortedAtStart,
      nullsAreSortedHigh, nullsAreSortedLow, othersDeletesVisibleForwardOnly,
      othersDeletesVisibleScrollInsensitive, othersDeletesVisibleScrollSensitive,
      othersInsertsVisibleForwardOnly, othersInsertsVisibleScrollInsensitive,
      othersInsertsVisibleScrollSensitive, othersUpdatesVisibleForwardOnly,
      othersUpdatesVisibleScrollInsensitive, othersUpdatesVisibleScrollSensitive,
      ownDeletesVisibleForwardOnly, ownDeletesVisibleScrollInsensitive,
      ownDeletesVisibleScrollSensitive, ownInsertsVisibleForwardOnly,
      ownInsertsVisibleScrollInsensitive, ownInsertsVisibleScrollSensitive,
      ownUpdatesVisibleForwardOnly, ownUpdatesVisibleScrollInsensitive,
      ownUpdatesVisibleScrollSensitive, readOnly, storesLowerCaseIdentifiers,
      storesLowerCaseQuotedIdentifiers, storesMixedCaseIdentifiers,
      storesMixedCaseQuotedIdentifiers, storesUpperCaseIdentifiers,
      storesUpperCaseQuotedIdentifiers, supportsANSI92EntryLevelSQL, supportsANSI92FullSQL,
      supportsANSI92IntermediateSQL, supportsAlterTableWithAddColumn,
      supportsAlterTableWithDropColumn, supportsBatchUpdates, supportsCatalogsInDataManipulation,
      supportsCatalogsInIndexDefinitions, supportsCatalogsInPrivilegeDefinitions,
      supportsCatalogsInProcedureCalls, supportsCatalogsInTableDefinitions, supportsColumnAliasing,
      supportsConvertFunction, supportsCoreSQLGrammar, supportsCorrelatedSubqueries,
      supportsDataDefinitionAndDataManipulationTransactions,
      supportsDataManipulationTransactionsOnly, supportsDifferentTableCorrelationNames,
      supportsExpressionsInOrderBy, supportsExtendedSQLGrammar, supportsForwardOnlyResultSets,
      supportsFullOuterJoins, supportsGetGeneratedKeys, supportsGroupBy,
      supportsGroupByBeyondSelect, supportsGroupByUnrelated, supportsIntegrityEnhancementFacility,
      supportsLikeEscapeClause, supportsLimitedOuterJoins, supportsMinimumSQLGrammar,
      supportsMixedCaseIdentifiers, supportsMixedCaseQuotedIdentifiers,
      supportsMultipleOpenResults, supportsMultipleResultSets, supportsMultipleTransactions,
      supportsNamedParameters, supportsNonNullableColumns, supportsOpenCursorsAcrossCommit,
      supportsOpenCursorsAcrossRollback, supportsOpenStatementsAcrossCommit,
      supportsOpenStatementsAcrossRollback, supportsOrderByUnrelated, supportsOuterJoins,
      supportsPositionedDelete, supportsPositionedUpdate, supportsSavepoints,
      supportsSchemasInDataManipulation, supportsSchemasInIndexDefinitions,
      supportsSchemasInPrivilegeDefinitions, supportsSchemasInProcedureCalls,
      supportsSchemasInTableDefinitions, supportsScrollInsensitiveResultSets,
      supportsScrollSensitiveResultSets, supportsSelectForUpdate, supportsStoredProcedures,
      supportsSubqueriesInComparisons, supportsSubqueriesInExists, supportsSubqueriesInIns,
      supportsSubqueriesInQuantifieds, supportsTableCorrelationNames, supportsTransactions,
      supportsUnion, supportsUnionAll, supportsUpdatableForwardOnly, supportsUpdatableResultSets,
      supportsUpdatableScrollInsensitive, supportsUpdatableScrollSensitive,
      updatesDetectedForwardOnly, updatesDetectedScrollInsensitive, updatesDetectedScrollSensitive,
      usesLocalFilePerTable, usesLocalFiles;
  protected Boolean supportsStoredFunctionsUsingCallSyntax = Boolean.TRUE;
  protected int databaseMajorVersion, databaseMinorVersion, defaultTransactionIsolation,
      maxBinaryLiteralLength, maxCatalogNameLength, maxCharLiteralLength, maxColumnNameLength,
      maxColumnsInGroupBy, maxColumnsInIndex, maxColumnsInOrderBy, maxColumnsInSelect,
      maxColumnsInTable, maxConnections, maxCursorNameLength, maxIndexLength, maxLogicalLobSize,
      maxProcedureNameLength, maxRowSize, maxSchemaNameLength, maxStatementLength, maxStatements,
      maxTableNameLength, maxTablesInSelect, maxUserNameLength, resultSetHoldability,
      rowIdLifetime, sqlStateType;
  protected String catalogSeparator, catalogTerm, databaseProductName, databaseProductVersion,
      extraNameCharacters, identifierQuoteString, numericFunctions, procedureTerm, schemaTerm,
      searchStringEscape, sqlKeywords, stringFunctions, systemFunctions, timeDateFunctions;

  public BaseDatabaseMetaData()
  {
  }

  public BaseDatabaseMetaData(BaseConnection connection, BaseDatabaseMetaData provider)
  {
    initialize(connection, provider);
  }

  /**
   * Binds this object to the connection and the provider it answers from (itself when null).
   */
  public void initialize(BaseConnection connection, BaseDatabaseMetaData provider)
  {
    this.connection = connection;
    this.provider = provider;
    this.exceptions = connection == null ? null : connection.exceptions;
    if (provider != null && provider != this) {
      provider.connection = connection;
      provider.exceptions = this.exceptions;
    }
  }

  private BaseDatabaseMetaData p()
  {
    return provider != null ? provider : this;
  }

  private static boolean is(Boolean b)
  {
    return b != null && b.booleanValue();
  }

  // *** Hooks for the provider ***************************************************************

  /** The table types of getTableTypes. */
  protected StringList getTableTypeList() throws SQLException
  {
    return new StringList();
  }

  /** The rows of getTypeInfo. */
  protected MetadataRowList getTypeInfoList(ServerInfo serverInfo) throws SQLException
  {
    return new MetadataRowList();
  }

  /** The catalog SQL for a function code, with its arguments registered in row; null for none. */
  protected String getMetadataQuery(int function, ResultRow row, ServerInfo serverInfo) throws SQLException
  {
    return null;
  }

  /**
   * Runs the catalog query of a function code and returns its rows: the rows of an impl statement
   * whose metadataFunction is function, behind a FilterResultSet when the row holds values the
   * SQL did not apply. No query gives no rows.
   */
  protected ExecuteHandle executeMetadataQuery(int function, ResultRow row, ServerInfo serverInfo,
      FieldDescriptor fields) throws SQLException
  {
    String sql = getMetadataQuery(function, row, serverInfo);
    if (sql == null) {
      return new EmptyResultSet();
    }
    BaseConnection con = serverInfo.connection;
    BaseStatement st = con.createImplStatement(con.warnings);
    ExecuteHandle rows = st.executeMetadataQuery(sql, row == null ? null : row.getParameters(), function);
    if (rows instanceof EmptyResultSet) {
      st.close();
      return rows;
    }
    if (row != null && row.getFilterCount() > 0) {
      FilterResultSet filter = new FilterResultSet();
      filter.attach(rows, fields, con);
      filter.setRowSource(row);
      return filter;
    }
    return rows;
  }

  /** The name of the connected user. */
  @Override
  public String getUserName() throws SQLException
  {
    return p() != this ? p().getUserName() : null;
  }

  @Override
  public boolean supportsConvert(int fromType, int toType) throws SQLException
  {
    return p() != this && p().supportsConvert(fromType, toType);
  }

  /** The server-side name of a name given by the user; null keeps it as given. */
  protected String translateName(String name) throws SQLException
  {
    return null;
  }

  protected boolean isTypeSupported(int type)
  {
    return false;
  }

  protected short[] getTypeAttributes(int type) throws SQLException
  {
    return null;
  }

  protected short getTypeAttribute(int type) throws SQLException
  {
    return 0;
  }

  /** True when the catalog calls run server queries. */
  protected boolean usesServerQueries()
  {
    return true;
  }

  // *** Result sets ****************************************************************************

  /** Describes result columns: name, java.sql.Types code, name, type, ... */
  private static FieldDescriptor describe(Object... columns)
  {
    FieldDescriptor fields = new FieldDescriptor();
    for (int i = 0; i < columns.length; i += 2) {
      FieldMetadata f = new FieldMetadata();
      f.label = (String) columns[i];
      f.columnName = f.label;
      f.columnType = ((Integer) columns[i + 1]).intValue();
      f.columnTypeName = f.columnType == S ? "VARCHAR" : f.columnType == I ? "INTEGER"
          : f.columnType == SH ? "SMALLINT" : f.columnType == B ? "BOOLEAN" : "BIGINT";
      f.columnPrecision = f.columnType == S ? 128 : f.columnType == B ? 1 : f.columnType == L ? 19 : 10;
      f.columnDisplaySize = f.columnPrecision;
      f.columnRadix = f.columnType == S ? 0 : 10;
      f.columnNullable = java.sql.ResultSetMetaData.columnNullable;
      f.typeCode = ColumnValue.forSqlType(f.columnType);
      fields.addColumn(f);
    }
    return fields;
  }

  /**
   * The JDBC result set over rows. Its rows are read at once into the result set's cache, so the
   * connection is free for the next statement (a getColumns inside a getTables loop); its
   * statement only carries the defaults and is closed.
   */
  private ResultSet toResultSet(FieldDescriptor fields, ExecuteHandle rows) throws SQLException
  {
    SimpleStatement owner = (SimpleStatement) connection.createStatement();
    try {
      RowResultSet rs = ConnectionFactory.classCreator.createResultSet(owner, fields, rows);
      rs.cacheRemainingRows();
      return rs;
    } finally {
      owner.close();
    }
  }

  private ServerInfo serverInfo() throws SQLException
  {
    connection.checkOpen();
    return new ServerInfo(connection);
  }

  /** Runs a catalog call whose arguments are in row. */
  private ResultSet query(int function, ResultRow row, FieldDescriptor fields) throws SQLException
  {
    return toResultSet(fields, p().executeMetadataQuery(function, row, serverInfo(), fields));
  }

  /** A result from rows of Java values (String, Integer, Short, Long, Boolean or null). */
  private ResultSet rows(FieldDescriptor fields, List<Object[]> data) throws SQLException
  {
    ColumnValue[][] values = new ColumnValue[data.size()][];
    for (int r = 0; r < values.length; r++) {
      Object[] src = data.get(r);
      values[r] = new ColumnValue[src.length];
      for (int c = 0; c < src.length; c++) {
        int type = fields.getField(c + 1).typeCode;
        Object v = src[c];
        if (v instanceof Short && type == ColumnValue.TYPE_INT) {
          v = Integer.valueOf(((Short) v).intValue());
        }
        values[r][c] = ColumnValue.newValue(connection, type, v);
      }
    }
    return toResultSet(fields, new ArrayResultSet(values));
  }

  private static ResultRow args(int slots, Object... columnValueMode)
  {
    ResultRow row = new ResultRow(slots);
    for (int i = 0; i < columnValueMode.length; i += 3) {
      row.set(((Integer) columnValueMode[i]).intValue(), columnValueMode[i + 1],
          ((Integer) columnValueMode[i + 2]).intValue());
    }
    return row;
  }

  private static final int ARG = ResultRow.ARGUMENT;
  private static final int EXACT = ResultRow.EXACT;
  private static final int LIKE = ResultRow.PATTERN;

  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
      throws SQLException
  {
    return query(PROCEDURES, args(9, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, procedureNamePattern, LIKE),
        describe("PROCEDURE_CAT", S, "PROCEDURE_SCHEM", S, "PROCEDURE_NAME", S, "RESERVED1", S, "RESERVED2", S,
            "RESERVED3", S, "REMARKS", S, "PROCEDURE_TYPE", SH, "SPECIFIC_NAME", S));
  }

  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
      String columnNamePattern) throws SQLException
  {
    return query(PROCEDURE_COLUMNS, args(20, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, procedureNamePattern,
        LIKE, 4, columnNamePattern, LIKE),
        describe("PROCEDURE_CAT", S, "PROCEDURE_SCHEM", S, "PROCEDURE_NAME", S, "COLUMN_NAME", S,
            "COLUMN_TYPE", SH, "DATA_TYPE", I, "TYPE_NAME", S, "PRECISION", I, "LENGTH", I, "SCALE", SH,
            "RADIX", SH, "NULLABLE", SH, "REMARKS", S, "COLUMN_DEF", S, "SQL_DATA_TYPE", I,
            "SQL_DATETIME_SUB", I, "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I, "IS_NULLABLE", S,
            "SPECIFIC_NAME", S));
  }

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
      throws SQLException
  {
    return query(TABLES, args(10, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, tableNamePattern, LIKE, 4, types,
        EXACT),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "TABLE_TYPE", S, "REMARKS", S, "TYPE_CAT", S,
            "TYPE_SCHEM", S, "TYPE_NAME", S, "SELF_REFERENCING_COL_NAME", S, "REF_GENERATION", S));
  }

  @Override
  public ResultSet getSchemas() throws SQLException
  {
    return getSchemas(null, null);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
  {
    return query(SCHEMAS, args(2, 1, schemaPattern, LIKE, 2, catalog, ARG),
        describe("TABLE_SCHEM", S, "TABLE_CATALOG", S));
  }

  @Override
  public ResultSet getCatalogs() throws SQLException
  {
    return query(CATALOGS, null, describe("TABLE_CAT", S));
  }

  @Override
  public ResultSet getTableTypes() throws SQLException
  {
    serverInfo();
    List<Object[]> data = new ArrayList<Object[]>();
    for (String type : p().getTableTypeList()) {
      data.add(new Object[] {type});
    }
    return rows(describe("TABLE_TYPE", S), data);
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException
  {
    return query(COLUMNS, args(24, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, tableNamePattern, LIKE, 4,
        columnNamePattern, LIKE),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S, "DATA_TYPE", I,
            "TYPE_NAME", S, "COLUMN_SIZE", I, "BUFFER_LENGTH", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I,
            "NULLABLE", I, "REMARKS", S, "COLUMN_DEF", S, "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I,
            "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I, "IS_NULLABLE", S, "SCOPE_CATALOG", S,
            "SCOPE_SCHEMA", S, "SCOPE_TABLE", S, "SOURCE_DATA_TYPE", SH, "IS_AUTOINCREMENT", S,
            "IS_GENERATEDCOLUMN", S));
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
      throws SQLException
  {
    return query(COLUMN_PRIVILEGES, args(8, 1, catalog, ARG, 2, schema, EXACT, 3, table, EXACT, 4,
        columnNamePattern, LIKE),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S, "GRANTOR", S, "GRANTEE", S,
            "PRIVILEGE", S, "IS_GRANTABLE", S));
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException
  {
    return query(TABLE_PRIVILEGES, args(7, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, tableNamePattern, LIKE),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "GRANTOR", S, "GRANTEE", S, "PRIVILEGE", S,
            "IS_GRANTABLE", S));
  }

  // The 8 columns of getBestRowIdentifier and getVersionColumns. They have no catalog, schema or
  // table column, so those arguments sit in slots 9 to 13.
  private static FieldDescriptor rowIdColumns()
  {
    return describe("SCOPE", SH, "COLUMN_NAME", S, "DATA_TYPE", I, "TYPE_NAME", S, "COLUMN_SIZE", I,
        "BUFFER_LENGTH", I, "DECIMAL_DIGITS", SH, "PSEUDO_COLUMN", SH);
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
      throws SQLException
  {
    return query(BEST_ROW_IDENTIFIER, args(13, 9, catalog, ARG, 10, schema, ARG, 11, table, ARG, 12,
        Integer.valueOf(scope), ARG, 13, Boolean.valueOf(nullable), ARG), rowIdColumns());
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
  {
    return query(VERSION_COLUMNS, args(11, 9, catalog, ARG, 10, schema, ARG, 11, table, ARG), rowIdColumns());
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
  {
    return query(PRIMARY_KEYS, args(6, 1, catalog, ARG, 2, schema, EXACT, 3, table, EXACT),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S, "KEY_SEQ", SH,
            "PK_NAME", S));
  }

  private static FieldDescriptor keyColumns()
  {
    return describe("PKTABLE_CAT", S, "PKTABLE_SCHEM", S, "PKTABLE_NAME", S, "PKCOLUMN_NAME", S, "FKTABLE_CAT", S,
        "FKTABLE_SCHEM", S, "FKTABLE_NAME", S, "FKCOLUMN_NAME", S, "KEY_SEQ", SH, "UPDATE_RULE", SH,
        "DELETE_RULE", SH, "FK_NAME", S, "PK_NAME", S, "DEFERRABILITY", SH);
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
  {
    return query(IMPORTED_KEYS, args(14, 1, catalog, ARG, 6, schema, EXACT, 7, table, EXACT), keyColumns());
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
  {
    return query(EXPORTED_KEYS, args(14, 1, catalog, ARG, 2, schema, EXACT, 3, table, EXACT), keyColumns());
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
      String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
  {
    return query(CROSS_REFERENCE, args(14, 1, parentCatalog, ARG, 2, parentSchema, EXACT, 3, parentTable, EXACT,
        5, foreignCatalog, ARG, 6, foreignSchema, EXACT, 7, foreignTable, EXACT), keyColumns());
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException
  {
    List<ColumnMetadata> types = new ArrayList<ColumnMetadata>(p().getTypeInfoList(serverInfo()));
    // JDBC orders the rows by DATA_TYPE; the sort is stable, so each type keeps the provider's order.
    types.sort(Comparator.comparingInt(t -> t.dataType == null ? 0 : t.dataType.intValue()));
    List<Object[]> data = new ArrayList<Object[]>();
    for (ColumnMetadata type : types) {
      data.add(type.toRow());
    }
    return rows(describe("TYPE_NAME", S, "DATA_TYPE", I, "PRECISION", I, "LITERAL_PREFIX", S, "LITERAL_SUFFIX", S,
        "CREATE_PARAMS", S, "NULLABLE", SH, "CASE_SENSITIVE", B, "SEARCHABLE", SH, "UNSIGNED_ATTRIBUTE", B,
        "FIXED_PREC_SCALE", B, "AUTO_INCREMENT", B, "LOCAL_TYPE_NAME", S, "MINIMUM_SCALE", SH, "MAXIMUM_SCALE", SH,
        "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "NUM_PREC_RADIX", I), data);
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException
  {
    return query(INDEX_INFO, args(14, 1, catalog, ARG, 2, schema, EXACT, 3, table, EXACT, 4,
        unique ? Boolean.FALSE : null, EXACT, 14, Boolean.valueOf(approximate), ARG),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "NON_UNIQUE", B, "INDEX_QUALIFIER", S,
            "INDEX_NAME", S, "TYPE", SH, "ORDINAL_POSITION", SH, "COLUMN_NAME", S, "ASC_OR_DESC", S,
            "CARDINALITY", L, "PAGES", L, "FILTER_CONDITION", S));
  }

  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
      throws SQLException
  {
    return query(UDTS, args(8, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, typeNamePattern, LIKE, 8, types, ARG),
        describe("TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "CLASS_NAME", S, "DATA_TYPE", I, "REMARKS", S,
            "BASE_TYPE", SH));
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
      throws SQLException
  {
    return query(SUPER_TYPES, args(6, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, typeNamePattern, LIKE),
        describe("TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "SUPERTYPE_CAT", S, "SUPERTYPE_SCHEM", S,
            "SUPERTYPE_NAME", S));
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException
  {
    return query(SUPER_TABLES, args(4, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, tableNamePattern, LIKE),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "SUPERTABLE_NAME", S));
  }

  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
      String attributeNamePattern) throws SQLException
  {
    return query(ATTRIBUTES, args(21, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, typeNamePattern, LIKE, 4,
        attributeNamePattern, LIKE),
        describe("TYPE_CAT", S, "TYPE_SCHEM", S, "TYPE_NAME", S, "ATTR_NAME", S, "DATA_TYPE", I,
            "ATTR_TYPE_NAME", S, "ATTR_SIZE", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I, "NULLABLE", I,
            "REMARKS", S, "ATTR_DEF", S, "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "CHAR_OCTET_LENGTH", I,
            "ORDINAL_POSITION", I, "IS_NULLABLE", S, "SCOPE_CATALOG", S, "SCOPE_SCHEMA", S, "SCOPE_TABLE", S,
            "SOURCE_DATA_TYPE", SH));
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException
  {
    serverInfo();
    // The names BaseConnection gives a meaning: ApplicationName is the server's application_name
    // (cut to 63 bytes), the others are kept by the connection for its ExtConnection getters.
    int n = Integer.MAX_VALUE;
    List<Object[]> data = List.of(new Object[] {"AccountingInfo", n, null, "Accounting information"},
        new Object[] {"ApplicationName", 63, "", "The server's application_name of the session"},
        new Object[] {"ClientAccountingInfo", n, null, "Client accounting information"},
        new Object[] {"ClientHostname", n, null, "Client host name"},
        new Object[] {"ClientProgramID", n, null, "Client program ID"},
        new Object[] {"ClientUser", n, null, "Client user name"},
        new Object[] {"ProgramID", n, null, "Program ID"});
    return rows(describe("NAME", S, "MAX_LEN", I, "DEFAULT_VALUE", S, "DESCRIPTION", S), data);
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
      throws SQLException
  {
    return query(FUNCTIONS, args(6, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, functionNamePattern, LIKE),
        describe("FUNCTION_CAT", S, "FUNCTION_SCHEM", S, "FUNCTION_NAME", S, "REMARKS", S, "FUNCTION_TYPE", SH,
            "SPECIFIC_NAME", S));
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
      String columnNamePattern) throws SQLException
  {
    return query(FUNCTION_COLUMNS, args(17, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, functionNamePattern,
        LIKE, 4, columnNamePattern, LIKE),
        describe("FUNCTION_CAT", S, "FUNCTION_SCHEM", S, "FUNCTION_NAME", S, "COLUMN_NAME", S, "COLUMN_TYPE", SH,
            "DATA_TYPE", I, "TYPE_NAME", S, "PRECISION", I, "LENGTH", I, "SCALE", SH, "RADIX", SH,
            "NULLABLE", SH, "REMARKS", S, "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I, "IS_NULLABLE", S,
            "SPECIFIC_NAME", S));
  }

  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException
  {
    return query(PSEUDO_COLUMNS, args(12, 1, catalog, ARG, 2, schemaPattern, LIKE, 3, tableNamePattern, LIKE, 4,
        columnNamePattern, LIKE),
        describe("TABLE_CAT", S, "TABLE_SCHEM", S, "TABLE_NAME", S, "COLUMN_NAME", S, "DATA_TYPE", I,
            "COLUMN_SIZE", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I, "COLUMN_USAGE", S, "REMARKS", S,
            "CHAR_OCTET_LENGTH", I, "IS_NULLABLE", S));
  }

  // *** Answers computed here ****************************************************************

  @Override
  public String getURL() throws SQLException
  {
    BaseConnectionProperties props = connection.properties;
    String host = props == null ? null : props.getProperty("serverName");
    if (host == null) {
      return null;
    }
    String port = props.getProperty("portNumber");
    String db = props.getProperty("databaseName");
    return BaseDriver.urlPrefix(connection.driverName) + "//" + host + (port != null ? ":" + port : "")
        + (db != null ? "/" + db : "");
  }

  private Driver driver()
  {
    try {
      return DriverManager.getDriver(BaseDriver.urlPrefix(connection.driverName));
    } catch (SQLException e) {
      return null;
    }
  }

  @Override
  public String getDriverName() throws SQLException
  {
    return BaseDriver.SUBPROTOCOL + " " + connection.driverName + " JDBC driver";
  }

  @Override
  public String getDriverVersion() throws SQLException
  {
    Driver d = driver();
    return d == null ? "" : d.getMajorVersion() + "." + d.getMinorVersion()
        + (d instanceof BaseDriver ? "." + ((BaseDriver) d).getPatchVersion() : "");
  }

  @Override
  public int getDriverMajorVersion()
  {
    Driver d = driver();
    return d == null ? 0 : d.getMajorVersion();
  }

  @Override
  public int getDriverMinorVersion()
  {
    Driver d = driver();
    return d == null ? 0 : d.getMinorVersion();
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return connection;
  }

  @Override
  public boolean supportsResultSetType(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.supportsForwardOnlyResultSets, m.supportsScrollInsensitiveResultSets,
        m.supportsScrollSensitiveResultSets);
  }

  // The answer of the field for the result set type: forward-only, scroll-insensitive, -sensitive.
  private boolean byType(int type, Boolean forwardOnly, Boolean insensitive, Boolean sensitive)
  {
    switch (type) {
    case ResultSet.TYPE_FORWARD_ONLY:
      return is(forwardOnly);
    case ResultSet.TYPE_SCROLL_INSENSITIVE:
      return is(insensitive);
    case ResultSet.TYPE_SCROLL_SENSITIVE:
      return is(sensitive);
    default:
      return false;
    }
  }

  @Override
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    if (!supportsResultSetType(type)) {
      return false;
    }
    if (concurrency == ResultSet.CONCUR_READ_ONLY) {
      return true;
    }
    return concurrency == ResultSet.CONCUR_UPDATABLE && byType(type, m.supportsUpdatableForwardOnly,
        m.supportsUpdatableScrollInsensitive, m.supportsUpdatableScrollSensitive);
  }

  @Override
  public boolean ownUpdatesAreVisible(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.ownUpdatesVisibleForwardOnly, m.ownUpdatesVisibleScrollInsensitive,
        m.ownUpdatesVisibleScrollSensitive);
  }

  @Override
  public boolean ownDeletesAreVisible(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.ownDeletesVisibleForwardOnly, m.ownDeletesVisibleScrollInsensitive,
        m.ownDeletesVisibleScrollSensitive);
  }

  @Override
  public boolean ownInsertsAreVisible(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.ownInsertsVisibleForwardOnly, m.ownInsertsVisibleScrollInsensitive,
        m.ownInsertsVisibleScrollSensitive);
  }

  @Override
  public boolean othersUpdatesAreVisible(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.othersUpdatesVisibleForwardOnly, m.othersUpdatesVisibleScrollInsensitive,
        m.othersUpdatesVisibleScrollSensitive);
  }

  @Override
  public boolean othersDeletesAreVisible(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.othersDeletesVisibleForwardOnly, m.othersDeletesVisibleScrollInsensitive,
        m.othersDeletesVisibleScrollSensitive);
  }

  @Override
  public boolean othersInsertsAreVisible(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.othersInsertsVisibleForwardOnly, m.othersInsertsVisibleScrollInsensitive,
        m.othersInsertsVisibleScrollSensitive);
  }

  @Override
  public boolean updatesAreDetected(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.updatesDetectedForwardOnly, m.updatesDetectedScrollInsensitive,
        m.updatesDetectedScrollSensitive);
  }

  @Override
  public boolean deletesAreDetected(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.deletesDetectedForwardOnly, m.deletesDetectedScrollInsensitive,
        m.deletesDetectedScrollSensitive);
  }

  @Override
  public boolean insertsAreDetected(int type) throws SQLException
  {
    BaseDatabaseMetaData m = p();
    return byType(type, m.insertsDetectedForwardOnly, m.insertsDetectedScrollInsensitive,
        m.insertsDetectedScrollSensitive);
  }

  @Override
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException
  {
    return supportsTransactions() && (level == Connection.TRANSACTION_READ_UNCOMMITTED
        || level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ
        || level == Connection.TRANSACTION_SERIALIZABLE);
  }

  /** 0 in the field means the row caches' CLOSE_CURSORS_AT_COMMIT. */
  @Override
  public int getResultSetHoldability() throws SQLException
  {
    int h = p().resultSetHoldability;
    return h != 0 ? h : ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public boolean supportsResultSetHoldability(int holdability) throws SQLException
  {
    return holdability == getResultSetHoldability();
  }

  /** 0 in the field means sqlStateSQL: the server reports SQL-standard states. */
  @Override
  public int getSQLStateType() throws SQLException
  {
    int t = p().sqlStateType;
    return t != 0 ? t : DatabaseMetaData.sqlStateSQL;
  }

  @Override
  public RowIdLifetime getRowIdLifetime() throws SQLException
  {
    RowIdLifetime[] all = RowIdLifetime.values();
    int i = p().rowIdLifetime;
    return i >= 0 && i < all.length ? all[i] : RowIdLifetime.ROWID_UNSUPPORTED;
  }

  @Override
  public long getMaxLogicalLobSize() throws SQLException
  {
    return p().maxLogicalLobSize;
  }

  @Override
  public int getJDBCMajorVersion() throws SQLException
  {
    return 4;
  }

  @Override
  public int getJDBCMinorVersion() throws SQLException
  {
    return 2;
  }

  @Override
  public boolean locatorsUpdateCopy() throws SQLException
  {
    return true;
  }

  @Override
  public boolean supportsStatementPooling() throws SQLException
  {
    return false;
  }

  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException
  {
    return false;
  }

  @Override
  public boolean generatedKeyAlwaysReturned() throws SQLException
  {
    return supportsGetGeneratedKeys();
  }

  @Override
  public boolean supportsRefCursors() throws SQLException
  {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }

  // *** Answers from the provider's fields ***************************************************

  @Override
  public boolean allProceduresAreCallable() throws SQLException
  {
    return is(p().allProceduresAreCallable);
  }

  @Override
  public boolean allTablesAreSelectable() throws SQLException
  {
    return is(p().allTablesAreSelectable);
  }

  @Override
  public boolean isCatalogAtStart() throws SQLException
  {
    return is(p().catalogAtStart);
  }

  @Override
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException
  {
    return is(p().dataDefinitionCausesTransactionCommit);
  }

  @Override
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException
  {
    return is(p().dataDefinitionIgnoredInTransactions);
  }

  @Override
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
  {
    return is(p().maxRowSizeIncludesBlobs);
  }

  @Override
  public boolean nullPlusNonNullIsNull() throws SQLException
  {
    return is(p().nullPlusNonNullIsNull);
  }

  @Override
  public boolean nullsAreSortedAtEnd() throws SQLException
  {
    return is(p().nullsAreSortedAtEnd);
  }

  @Override
  public boolean nullsAreSortedAtStart() throws SQLException
  {
    return is(p().nullsAreSortedAtStart);
  }

  @Override
  public boolean nullsAreSortedHigh() throws SQLException
  {
    return is(p().nullsAreSortedHigh);
  }

  @Override
  public boolean nullsAreSortedLow() throws SQLException
  {
    return is(p().nullsAreSortedLow);
  }

  @Override
  public boolean isReadOnly() throws SQLException
  {
    return is(p().readOnly);
  }

  @Override
  public boolean storesLowerCaseIdentifiers() throws SQLException
  {
    return is(p().storesLowerCaseIdentifiers);
  }

  @Override
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
  {
    return is(p().storesLowerCaseQuotedIdentifiers);
  }

  @Override
  public boolean storesMixedCaseIdentifiers() throws SQLException
  {
    return is(p().storesMixedCaseIdentifiers);
  }

  @Override
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
  {
    return is(p().storesMixedCaseQuotedIdentifiers);
  }

  @Override
  public boolean storesUpperCaseIdentifiers() throws SQLException
  {
    return is(p().storesUpperCaseIdentifiers);
  }

  @Override
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
  {
    return is(p().storesUpperCaseQuotedIdentifiers);
  }

  @Override
  public boolean supportsANSI92EntryLevelSQL() throws SQLException
  {
    return is(p().supportsANSI92EntryLevelSQL);
  }

  @Override
  public boolean supportsANSI92FullSQL() throws SQLException
  {
    return is(p().supportsANSI92FullSQL);
  }

  @Override
  public boolean supportsANSI92IntermediateSQL() throws SQLException
  {
    return is(p().supportsANSI92IntermediateSQL);
  }

  @Override
  public boolean supportsAlterTableWithAddColumn() throws SQLException
  {
    return is(p().supportsAlterTableWithAddColumn);
  }

  @Override
  public boolean supportsAlterTableWithDropColumn() throws SQLException
  {
    return is(p().supportsAlterTableWithDropColumn);
  }

  @Override
  public boolean supportsBatchUpdates() throws SQLException
  {
    return is(p().supportsBatchUpdates);
  }

  @Override
  public boolean supportsCatalogsInDataManipulation() throws SQLException
  {
    return is(p().supportsCatalogsInDataManipulation);
  }

  @Override
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException
  {
    return is(p().supportsCatalogsInIndexDefinitions);
  }

  @Override
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
  {
    return is(p().supportsCatalogsInPrivilegeDefinitions);
  }

  @Override
  public boolean supportsCatalogsInProcedureCalls() throws SQLException
  {
    return is(p().supportsCatalogsInProcedureCalls);
  }

  @Override
  public boolean supportsCatalogsInTableDefinitions() throws SQLException
  {
    return is(p().supportsCatalogsInTableDefinitions);
  }

  @Override
  public boolean supportsColumnAliasing() throws SQLException
  {
    return is(p().supportsColumnAliasing);
  }

  @Override
  public boolean supportsConvert() throws SQLException
  {
    return is(p().supportsConvertFunction);
  }

  @Override
  public boolean supportsCoreSQLGrammar() throws SQLException
  {
    return is(p().supportsCoreSQLGrammar);
  }

  @Override
  public boolean supportsCorrelatedSubqueries() throws SQLException
  {
    return is(p().supportsCorrelatedSubqueries);
  }

  @Override
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
  {
    return is(p().supportsDataDefinitionAndDataManipulationTransactions);
  }

  @Override
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException
  {
    return is(p().supportsDataManipulationTransactionsOnly);
  }

  @Override
  public boolean supportsDifferentTableCorrelationNames() throws SQLException
  {
    return is(p().supportsDifferentTableCorrelationNames);
  }

  @Override
  public boolean supportsExpressionsInOrderBy() throws SQLException
  {
    return is(p().supportsExpressionsInOrderBy);
  }

  @Override
  public boolean supportsExtendedSQLGrammar() throws SQLException
  {
    return is(p().supportsExtendedSQLGrammar);
  }

  @Override
  public boolean supportsFullOuterJoins() throws SQLException
  {
    return is(p().supportsFullOuterJoins);
  }

  @Override
  public boolean supportsGetGeneratedKeys() throws SQLException
  {
    return is(p().supportsGetGeneratedKeys);
  }

  @Override
  public boolean supportsGroupBy() throws SQLException
  {
    return is(p().supportsGroupBy);
  }

  @Override
  public boolean supportsGroupByBeyondSelect() throws SQLException
  {
    return is(p().supportsGroupByBeyondSelect);
  }

  @Override
  public boolean supportsGroupByUnrelated() throws SQLException
  {
    return is(p().supportsGroupByUnrelated);
  }

  @Override
  public boolean supportsIntegrityEnhancementFacility() throws SQLException
  {
    return is(p().supportsIntegrityEnhancementFacility);
  }

  @Override
  public boolean supportsLikeEscapeClause() throws SQLException
  {
    return is(p().supportsLikeEscapeClause);
  }

  @Override
  public boolean supportsLimitedOuterJoins() throws SQLException
  {
    return is(p().supportsLimitedOuterJoins);
  }

  @Override
  public boolean supportsMinimumSQLGrammar() throws SQLException
  {
    return is(p().supportsMinimumSQLGrammar);
  }

  @Override
  public boolean supportsMixedCaseIdentifiers() throws SQLException
  {
    return is(p().supportsMixedCaseIdentifiers);
  }

  @Override
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
  {
    return is(p().supportsMixedCaseQuotedIdentifiers);
  }

  @Override
  public boolean supportsMultipleOpenResults() throws SQLException
  {
    return is(p().supportsMultipleOpenResults);
  }

  @Override
  public boolean supportsMultipleResultSets() throws SQLException
  {
    return is(p().supportsMultipleResultSets);
  }

  @Override
  public boolean supportsMultipleTransactions() throws SQLException
  {
    return is(p().supportsMultipleTransactions);
  }

  @Override
  public boolean supportsNamedParameters() throws SQLException
  {
    return is(p().supportsNamedParameters);
  }

  @Override
  public boolean supportsNonNullableColumns() throws SQLException
  {
    return is(p().supportsNonNullableColumns);
  }

  @Override
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException
  {
    return is(p().supportsOpenCursorsAcrossCommit);
  }

  @Override
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException
  {
    return is(p().supportsOpenCursorsAcrossRollback);
  }

  @Override
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException
  {
    return is(p().supportsOpenStatementsAcrossCommit);
  }

  @Override
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException
  {
    return is(p().supportsOpenStatementsAcrossRollback);
  }

  @Override
  public boolean supportsOrderByUnrelated() throws SQLException
  {
    return is(p().supportsOrderByUnrelated);
  }

  @Override
  public boolean supportsOuterJoins() throws SQLException
  {
    return is(p().supportsOuterJoins);
  }

  @Override
  public boolean supportsPositionedDelete() throws SQLException
  {
    return is(p().supportsPositionedDelete);
  }

  @Override
  public boolean supportsPositionedUpdate() throws SQLException
  {
    return is(p().supportsPositionedUpdate);
  }

  @Override
  public boolean supportsSavepoints() throws SQLException
  {
    return is(p().supportsSavepoints);
  }

  @Override
  public boolean supportsSchemasInDataManipulation() throws SQLException
  {
    return is(p().supportsSchemasInDataManipulation);
  }

  @Override
  public boolean supportsSchemasInIndexDefinitions() throws SQLException
  {
    return is(p().supportsSchemasInIndexDefinitions);
  }

  @Override
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
  {
    return is(p().supportsSchemasInPrivilegeDefinitions);
  }

  @Override
  public boolean supportsSchemasInProcedureCalls() throws SQLException
  {
    return is(p().supportsSchemasInProcedureCalls);
  }

  @Override
  public boolean supportsSchemasInTableDefinitions() throws SQLException
  {
    return is(p().supportsSchemasInTableDefinitions);
  }

  @Override
  public boolean supportsSelectForUpdate() throws SQLException
  {
    return is(p().supportsSelectForUpdate);
  }

  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
  {
    return is(p().supportsStoredFunctionsUsingCallSyntax);
  }

  @Override
  public boolean supportsStoredProcedures() throws SQLException
  {
    return is(p().supportsStoredProcedures);
  }

  @Override
  public boolean supportsSubqueriesInComparisons() throws SQLException
  {
    return is(p().supportsSubqueriesInComparisons);
  }

  @Override
  public boolean supportsSubqueriesInExists() throws SQLException
  {
    return is(p().supportsSubqueriesInExists);
  }

  @Override
  public boolean supportsSubqueriesInIns() throws SQLException
  {
    return is(p().supportsSubqueriesInIns);
  }

  @Override
  public boolean supportsSubqueriesInQuantifieds() throws SQLException
  {
    return is(p().supportsSubqueriesInQuantifieds);
  }

  @Override
  public boolean supportsTableCorrelationNames() throws SQLException
  {
    return is(p().supportsTableCorrelationNames);
  }

  @Override
  public boolean supportsTransactions() throws SQLException
  {
    return is(p().supportsTransactions);
  }

  @Override
  public boolean supportsUnion() throws SQLException
  {
    return is(p().supportsUnion);
  }

  @Override
  public boolean supportsUnionAll() throws SQLException
  {
    return is(p().supportsUnionAll);
  }

  @Override
  public boolean usesLocalFilePerTable() throws SQLException
  {
    return is(p().usesLocalFilePerTable);
  }

  @Override
  public boolean usesLocalFiles() throws SQLException
  {
    return is(p().usesLocalFiles);
  }

  @Override
  public int getDatabaseMajorVersion() throws SQLException
  {
    return p().databaseMajorVersion;
  }

  @Override
  public int getDatabaseMinorVersion() throws SQLException
  {
    return p().databaseMinorVersion;
  }

  @Override
  public int getDefaultTransactionIsolation() throws SQLException
  {
    return p().defaultTransactionIsolation;
  }

  @Override
  public int getMaxBinaryLiteralLength() throws SQLException
  {
    return p().maxBinaryLiteralLength;
  }

  @Override
  public int getMaxCatalogNameLength() throws SQLException
  {
    return p().maxCatalogNameLength;
  }

  @Override
  public int getMaxCharLiteralLength() throws SQLException
  {
    return p().maxCharLiteralLength;
  }

  @Override
  public int getMaxColumnNameLength() throws SQLException
  {
    return p().maxColumnNameLength;
  }

  @Override
  public int getMaxColumnsInGroupBy() throws SQLException
  {
    return p().maxColumnsInGroupBy;
  }

  @Override
  public int getMaxColumnsInIndex() throws SQLException
  {
    return p().maxColumnsInIndex;
  }

  @Override
  public int getMaxColumnsInOrderBy() throws SQLException
  {
    return p().maxColumnsInOrderBy;
  }

  @Override
  public int getMaxColumnsInSelect() throws SQLException
  {
    return p().maxColumnsInSelect;
  }

  @Override
  public int getMaxColumnsInTable() throws SQLException
  {
    return p().maxColumnsInTable;
  }

  @Override
  public int getMaxConnections() throws SQLException
  {
    return p().maxConnections;
  }

  @Override
  public int getMaxCursorNameLength() throws SQLException
  {
    return p().maxCursorNameLength;
  }

  @Override
  public int getMaxIndexLength() throws SQLException
  {
    return p().maxIndexLength;
  }

  @Override
  public int getMaxProcedureNameLength() throws SQLException
  {
    return p().maxProcedureNameLength;
  }

  @Override
  public int getMaxRowSize() throws SQLException
  {
    return p().maxRowSize;
  }

  @Override
  public int getMaxSchemaNameLength() throws SQLException
  {
    return p().maxSchemaNameLength;
  }

  @Override
  public int getMaxStatementLength() throws SQLException
  {
    return p().maxStatementLength;
  }

  @Override
  public int getMaxStatements() throws SQLException
  {
    return p().maxStatements;
  }

  @Override
  public int getMaxTableNameLength() throws SQLException
  {
    return p().maxTableNameLength;
  }

  @Override
  public int getMaxTablesInSelect() throws SQLException
  {
    return p().maxTablesInSelect;
  }

  @Override
  public int getMaxUserNameLength() throws SQLException
  {
    return p().maxUserNameLength;
  }

  @Override
  public String getCatalogSeparator() throws SQLException
  {
    return p().catalogSeparator;
  }

  @Override
  public String getCatalogTerm() throws SQLException
  {
    return p().catalogTerm;
  }

  @Override
  public String getDatabaseProductName() throws SQLException
  {
    return p().databaseProductName;
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException
  {
    return p().databaseProductVersion;
  }

  @Override
  public String getExtraNameCharacters() throws SQLException
  {
    return p().extraNameCharacters;
  }

  @Override
  public String getIdentifierQuoteString() throws SQLException
  {
    return p().identifierQuoteString;
  }

  @Override
  public String getNumericFunctions() throws SQLException
  {
    return p().numericFunctions;
  }

  @Override
  public String getProcedureTerm() throws SQLException
  {
    return p().procedureTerm;
  }

  @Override
  public String getSchemaTerm() throws SQLException
  {
    return p().schemaTerm;
  }

  @Override
  public String getSearchStringEscape() throws SQLException
  {
    return p().searchStringEscape;
  }

  @Override
  public String getSQLKeywords() throws SQLException
  {
    return p().sqlKeywords;
  }

  @Override
  public String getStringFunctions() throws SQLException
  {
    return p().stringFunctions;
  }

  @Override
  public String getSystemFunctions() throws SQLException
  {
    return p().systemFunctions;
  }

  @Override
  public String getTimeDateFunctions() throws SQLException
  {
    return p().timeDateFunctions;
  }
}
