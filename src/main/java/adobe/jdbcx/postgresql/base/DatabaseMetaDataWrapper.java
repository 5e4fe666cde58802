package adobe.jdbcx.postgresql.base;

import adobe.jdbc.postgresql.base.ConnectionFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData handle of a pooled connection: forwards each call to the driver metadata,
 * wraps the result sets it returns and gives the connection handle as its connection.
 */
public class DatabaseMetaDataWrapper extends ForwardingWrapper implements DatabaseMetaData
{
	protected DatabaseMetaData metaData;

	protected BaseConnectionWrapper connectionWrapper;

	public DatabaseMetaDataWrapper() {
	}

	public DatabaseMetaDataWrapper(DatabaseMetaData aMetaData, BaseConnectionWrapper wrapper) {
		attach(aMetaData, wrapper);
	}

	public void attach(DatabaseMetaData aMetaData, BaseConnectionWrapper wrapper) {
		metaData = aMetaData;
		connectionWrapper = wrapper;
		exceptionListener = wrapper;
	}

	public void initialize(DatabaseMetaData aMetaData, BaseConnectionWrapper wrapper) {
		attach(aMetaData, wrapper);
	}

	/** Detaches the handle from the driver metadata. */
	public void release() {
		metaData = null;
	}

	protected boolean isReleased() {
		return metaData == null;
	}

	/** The result set handle of a driver result set, or null. */
	protected ResultSet wrap(ResultSet rs) throws SQLException {
		return rs == null ? null : ConnectionFactory.classCreator.createResultSetWrapper(rs, connectionWrapper);
	}

	public Connection getConnection() throws SQLException {
		return call(() -> connectionWrapper);
	}

	public boolean allProceduresAreCallable() throws SQLException { return call(() -> metaData.allProceduresAreCallable()); }
	public boolean allTablesAreSelectable() throws SQLException { return call(() -> metaData.allTablesAreSelectable()); }
	public String getURL() throws SQLException { return call(() -> metaData.getURL()); }
	public String getUserName() throws SQLException { return call(() -> metaData.getUserName()); }
	public boolean isReadOnly() throws SQLException { return call(() -> metaData.isReadOnly()); }
	public boolean nullsAreSortedHigh() throws SQLException { return call(() -> metaData.nullsAreSortedHigh()); }
	public boolean nullsAreSortedLow() throws SQLException { return call(() -> metaData.nullsAreSortedLow()); }
	public boolean nullsAreSortedAtStart() throws SQLException { return call(() -> metaData.nullsAreSortedAtStart()); }
	public boolean nullsAreSortedAtEnd() throws SQLException { return call(() -> metaData.nullsAreSortedAtEnd()); }
	public String getDatabaseProductName() throws SQLException { return call(() -> metaData.getDatabaseProductName()); }
	public String getDatabaseProductVersion() throws SQLException { return call(() -> metaData.getDatabaseProductVersion()); }
	public String getDriverName() throws SQLException { return call(() -> metaData.getDriverName()); }
	public String getDriverVersion() throws SQLException { return call(() -> metaData.getDriverVersion()); }
	public int getDriverMajorVersion() { return metaData.getDriverMajorVersion(); }
	public int getDriverMinorVersion() { return metaData.getDriverMinorVersion(); }
	public boolean usesLocalFiles() throws SQLException { return call(() -> metaData.usesLocalFiles()); }
	public boolean usesLocalFilePerTable() throws SQLException { return call(() -> metaData.usesLocalFilePerTable()); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return call(() -> metaData.supportsMixedCaseIdentifiers()); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return call(() -> metaData.storesUpperCaseIdentifiers()); }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return call(() -> metaData.storesLowerCaseIdentifiers()); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return call(() -> metaData.storesMixedCaseIdentifiers()); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return call(() -> metaData.supportsMixedCaseQuotedIdentifiers()); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return call(() -> metaData.storesUpperCaseQuotedIdentifiers()); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return call(() -> metaData.storesLowerCaseQuotedIdentifiers()); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return call(() -> metaData.storesMixedCaseQuotedIdentifiers()); }
	public String getIdentifierQuoteString() throws SQLException { return call(() -> metaData.getIdentifierQuoteString()); }
	public String getSQLKeywords() throws SQLException { return call(() -> metaData.getSQLKeywords()); }
	public String getNumericFunctions() throws SQLException { return call(() -> metaData.getNumericFunctions()); }
	public String getStringFunctions() throws SQLException { return call(() -> metaData.getStringFunctions()); }
	public String getSystemFunctions() throws SQLException { return call(() -> metaData.getSystemFunctions()); }
	public String getTimeDateFunctions() throws SQLException { return call(() -> metaData.getTimeDateFunctions()); }
	public String getSearchStringEscape() throws SQLException { return call(() -> metaData.getSearchStringEscape()); }
	public String getExtraNameCharacters() throws SQLException { return call(() -> metaData.getExtraNameCharacters()); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return call(() -> metaData.supportsAlterTableWithAddColumn()); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return call(() -> metaData.supportsAlterTableWithDropColumn()); }
	public boolean supportsColumnAliasing() throws SQLException { return call(() -> metaData.supportsColumnAliasing()); }
	public boolean nullPlusNonNullIsNull() throws SQLException { return call(() -> metaData.nullPlusNonNullIsNull()); }
	public boolean supportsConvert() throws SQLException { return call(() -> metaData.supportsConvert()); }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return call(() -> metaData.supportsConvert(fromType, toType)); }
	public boolean supportsTableCorrelationNames() throws SQLException { return call(() -> metaData.supportsTableCorrelationNames()); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return call(() -> metaData.supportsDifferentTableCorrelationNames()); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return call(() -> metaData.supportsExpressionsInOrderBy()); }
	public boolean supportsOrderByUnrelated() throws SQLException { return call(() -> metaData.supportsOrderByUnrelated()); }
	public boolean supportsGroupBy() throws SQLException { return call(() -> metaData.supportsGroupBy()); }
	public boolean supportsGroupByUnrelated() throws SQLException { return call(() -> metaData.supportsGroupByUnrelated()); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return call(() -> metaData.supportsGroupByBeyondSelect()); }
	public boolean supportsLikeEscapeClause() throws SQLException { return call(() -> metaData.supportsLikeEscapeClause()); }
	public boolean supportsMultipleResultSets() throws SQLException { return call(() -> metaData.supportsMultipleResultSets()); }
	public boolean supportsMultipleTransactions() throws SQLException { return call(() -> metaData.supportsMultipleTransactions()); }
	public boolean supportsNonNullableColumns() throws SQLException { return call(() -> metaData.supportsNonNullableColumns()); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return call(() -> metaData.supportsMinimumSQLGrammar()); }
	public boolean supportsCoreSQLGrammar() throws SQLException { return call(() -> metaData.supportsCoreSQLGrammar()); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return call(() -> metaData.supportsExtendedSQLGrammar()); }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return call(() -> metaData.supportsANSI92EntryLevelSQL()); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return call(() -> metaData.supportsANSI92IntermediateSQL()); }
	public boolean supportsANSI92FullSQL() throws SQLException { return call(() -> metaData.supportsANSI92FullSQL()); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return call(() -> metaData.supportsIntegrityEnhancementFacility()); }
	public boolean supportsOuterJoins() throws SQLException { return call(() -> metaData.supportsOuterJoins()); }
	public boolean supportsFullOuterJoins() throws SQLException { return call(() -> metaData.supportsFullOuterJoins()); }
	public boolean supportsLimitedOuterJoins() throws SQLException { return call(() -> metaData.supportsLimitedOuterJoins()); }
	public String getSchemaTerm() throws SQLException { return call(() -> metaData.getSchemaTerm()); }
	public String getProcedureTerm() throws SQLException { return call(() -> metaData.getProcedureTerm()); }
	public String getCatalogTerm() throws SQLException { return call(() -> metaData.getCatalogTerm()); }
	public boolean isCatalogAtStart() throws SQLException { return call(() -> metaData.isCatalogAtStart()); }
	public String getCatalogSeparator() throws SQLException { return call(() -> metaData.getCatalogSeparator()); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return call(() -> metaData.supportsSchemasInDataManipulation()); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return call(() -> metaData.supportsSchemasInProcedureCalls()); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return call(() -> metaData.supportsSchemasInTableDefinitions()); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return call(() -> metaData.supportsSchemasInIndexDefinitions()); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return call(() -> metaData.supportsSchemasInPrivilegeDefinitions()); }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return call(() -> metaData.supportsCatalogsInDataManipulation()); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return call(() -> metaData.supportsCatalogsInProcedureCalls()); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return call(() -> metaData.supportsCatalogsInTableDefinitions()); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return call(() -> metaData.supportsCatalogsInIndexDefinitions()); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return call(() -> metaData.supportsCatalogsInPrivilegeDefinitions()); }
	public boolean supportsPositionedDelete() throws SQLException { return call(() -> metaData.supportsPositionedDelete()); }
	public boolean supportsPositionedUpdate() throws SQLException { return call(() -> metaData.supportsPositionedUpdate()); }
	public boolean supportsSelectForUpdate() throws SQLException { return call(() -> metaData.supportsSelectForUpdate()); }
	public boolean supportsStoredProcedures() throws SQLException { return call(() -> metaData.supportsStoredProcedures()); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return call(() -> metaData.supportsSubqueriesInComparisons()); }
	public boolean supportsSubqueriesInExists() throws SQLException { return call(() -> metaData.supportsSubqueriesInExists()); }
	public boolean supportsSubqueriesInIns() throws SQLException { return call(() -> metaData.supportsSubqueriesInIns()); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return call(() -> metaData.supportsSubqueriesInQuantifieds()); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return call(() -> metaData.supportsCorrelatedSubqueries()); }
	public boolean supportsUnion() throws SQLException { return call(() -> metaData.supportsUnion()); }
	public boolean supportsUnionAll() throws SQLException { return call(() -> metaData.supportsUnionAll()); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return call(() -> metaData.supportsOpenCursorsAcrossCommit()); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return call(() -> metaData.supportsOpenCursorsAcrossRollback()); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return call(() -> metaData.supportsOpenStatementsAcrossCommit()); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return call(() -> metaData.supportsOpenStatementsAcrossRollback()); }
	public int getMaxBinaryLiteralLength() throws SQLException { return call(() -> metaData.getMaxBinaryLiteralLength()); }
	public int getMaxCharLiteralLength() throws SQLException { return call(() -> metaData.getMaxCharLiteralLength()); }
	public int getMaxColumnNameLength() throws SQLException { return call(() -> metaData.getMaxColumnNameLength()); }
	public int getMaxColumnsInGroupBy() throws SQLException { return call(() -> metaData.getMaxColumnsInGroupBy()); }
	public int getMaxColumnsInIndex() throws SQLException { return call(() -> metaData.getMaxColumnsInIndex()); }
	public int getMaxColumnsInOrderBy() throws SQLException { return call(() -> metaData.getMaxColumnsInOrderBy()); }
	public int getMaxColumnsInSelect() throws SQLException { return call(() -> metaData.getMaxColumnsInSelect()); }
	public int getMaxColumnsInTable() throws SQLException { return call(() -> metaData.getMaxColumnsInTable()); }
	public int getMaxConnections() throws SQLException { return call(() -> metaData.getMaxConnections()); }
	public int getMaxCursorNameLength() throws SQLException { return call(() -> metaData.getMaxCursorNameLength()); }
	public int getMaxIndexLength() throws SQLException { return call(() -> metaData.getMaxIndexLength()); }
	public int getMaxSchemaNameLength() throws SQLException { return call(() -> metaData.getMaxSchemaNameLength()); }
	public int getMaxProcedureNameLength() throws SQLException { return call(() -> metaData.getMaxProcedureNameLength()); }
	public int getMaxCatalogNameLength() throws SQLException { return call(() -> metaData.getMaxCatalogNameLength()); }
	public int getMaxRowSize() throws SQLException { return call(() -> metaData.getMaxRowSize()); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return call(() -> metaData.doesMaxRowSizeIncludeBlobs()); }
	public int getMaxStatementLength() throws SQLException { return call(() -> metaData.getMaxStatementLength()); }
	public int getMaxStatements() throws SQLException { return call(() -> metaData.getMaxStatements()); }
	public int getMaxTableNameLength() throws SQLException { return call(() -> metaData.getMaxTableNameLength()); }
	public int getMaxTablesInSelect() throws SQLException { return call(() -> metaData.getMaxTablesInSelect()); }
	public int getMaxUserNameLength() throws SQLException { return call(() -> metaData.getMaxUserNameLength()); }
	public int getDefaultTransactionIsolation() throws SQLException { return call(() -> metaData.getDefaultTransactionIsolation()); }
	public boolean supportsTransactions() throws SQLException { return call(() -> metaData.supportsTransactions()); }
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return call(() -> metaData.supportsTransactionIsolationLevel(level)); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return call(() -> metaData.supportsDataDefinitionAndDataManipulationTransactions()); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return call(() -> metaData.supportsDataManipulationTransactionsOnly()); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return call(() -> metaData.dataDefinitionCausesTransactionCommit()); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return call(() -> metaData.dataDefinitionIgnoredInTransactions()); }
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { return call(() -> wrap(metaData.getProcedures(catalog, schemaPattern, procedureNamePattern))); }
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { return call(() -> wrap(metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern))); }
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { return call(() -> wrap(metaData.getTables(catalog, schemaPattern, tableNamePattern, types))); }
	public ResultSet getSchemas() throws SQLException { return call(() -> wrap(metaData.getSchemas())); }
	public ResultSet getCatalogs() throws SQLException { return call(() -> wrap(metaData.getCatalogs())); }
	public ResultSet getTableTypes() throws SQLException { return call(() -> wrap(metaData.getTableTypes())); }
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return call(() -> wrap(metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern))); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return call(() -> wrap(metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern))); }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return call(() -> wrap(metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern))); }
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return call(() -> wrap(metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable))); }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return call(() -> wrap(metaData.getVersionColumns(catalog, schema, table))); }
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return call(() -> wrap(metaData.getPrimaryKeys(catalog, schema, table))); }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return call(() -> wrap(metaData.getImportedKeys(catalog, schema, table))); }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return call(() -> wrap(metaData.getExportedKeys(catalog, schema, table))); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return call(() -> wrap(metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable))); }
	public ResultSet getTypeInfo() throws SQLException { return call(() -> wrap(metaData.getTypeInfo())); }
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { return call(() -> wrap(metaData.getIndexInfo(catalog, schema, table, unique, approximate))); }
	public boolean supportsResultSetType(int type) throws SQLException { return call(() -> metaData.supportsResultSetType(type)); }
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return call(() -> metaData.supportsResultSetConcurrency(type, concurrency)); }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return call(() -> metaData.ownUpdatesAreVisible(type)); }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return call(() -> metaData.ownDeletesAreVisible(type)); }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return call(() -> metaData.ownInsertsAreVisible(type)); }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return call(() -> metaData.othersUpdatesAreVisible(type)); }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return call(() -> metaData.othersDeletesAreVisible(type)); }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return call(() -> metaData.othersInsertsAreVisible(type)); }
	public boolean updatesAreDetected(int type) throws SQLException { return call(() -> metaData.updatesAreDetected(type)); }
	public boolean deletesAreDetected(int type) throws SQLException { return call(() -> metaData.deletesAreDetected(type)); }
	public boolean insertsAreDetected(int type) throws SQLException { return call(() -> metaData.insertsAreDetected(type)); }
	public boolean supportsBatchUpdates() throws SQLException { return call(() -> metaData.supportsBatchUpdates()); }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { return call(() -> wrap(metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types))); }
	public boolean supportsSavepoints() throws SQLException { return call(() -> metaData.supportsSavepoints()); }
	public boolean supportsNamedParameters() throws SQLException { return call(() -> metaData.supportsNamedParameters()); }
	public boolean supportsMultipleOpenResults() throws SQLException { return call(() -> metaData.supportsMultipleOpenResults()); }
	public boolean supportsGetGeneratedKeys() throws SQLException { return call(() -> metaData.supportsGetGeneratedKeys()); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { return call(() -> wrap(metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern))); }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return call(() -> wrap(metaData.getSuperTables(catalog, schemaPattern, tableNamePattern))); }
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { return call(() -> wrap(metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern))); }
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return call(() -> metaData.supportsResultSetHoldability(holdability)); }
	public int getResultSetHoldability() throws SQLException { return call(() -> metaData.getResultSetHoldability()); }
	public int getDatabaseMajorVersion() throws SQLException { return call(() -> metaData.getDatabaseMajorVersion()); }
	public int getDatabaseMinorVersion() throws SQLException { return call(() -> metaData.getDatabaseMinorVersion()); }
	public int getJDBCMajorVersion() throws SQLException { return call(() -> metaData.getJDBCMajorVersion()); }
	public int getJDBCMinorVersion() throws SQLException { return call(() -> metaData.getJDBCMinorVersion()); }
	public int getSQLStateType() throws SQLException { return call(() -> metaData.getSQLStateType()); }
	public boolean locatorsUpdateCopy() throws SQLException { return call(() -> metaData.locatorsUpdateCopy()); }
	public boolean supportsStatementPooling() throws SQLException { return call(() -> metaData.supportsStatementPooling()); }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return call(() -> metaData.getRowIdLifetime()); }
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { return call(() -> wrap(metaData.getSchemas(catalog, schemaPattern))); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return call(() -> metaData.supportsStoredFunctionsUsingCallSyntax()); }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return call(() -> metaData.autoCommitFailureClosesAllResultSets()); }
	public ResultSet getClientInfoProperties() throws SQLException { return call(() -> wrap(metaData.getClientInfoProperties())); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { return call(() -> wrap(metaData.getFunctions(catalog, schemaPattern, functionNamePattern))); }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { return call(() -> wrap(metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern))); }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return call(() -> wrap(metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern))); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return call(() -> metaData.generatedKeyAlwaysReturned()); }
}
