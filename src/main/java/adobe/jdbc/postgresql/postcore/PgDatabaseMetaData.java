/*
 * Describes a PostgreSQL-family server to JDBC callers in three ways: it fills the capability
 * fields inherited from BaseDatabaseMetaData, it builds the list of supported data types, and it
 * chooses the SQL text for each catalog query. The constructor reads the product name, the version
 * numbers and the server-kind flags from the PostgresConnectionImpl once and stores fixed answers,
 * so later capability calls return stored values. getTypeInfoList appends type rows in a fixed
 * order and uses small builder methods for the types whose rows share a shape.
 * executeMetadataQuery checks the database name taken from the query arguments against the
 * connected database before handing the call to the base class. getMetadataQuery maps each numeric
 * query kind to one SqlBuilder call.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.BaseDatabaseMetaData;
import adobe.jdbc.postgresql.base.ColumnMetadata;
import adobe.jdbc.postgresql.base.EmptyResultSet;
import adobe.jdbc.postgresql.base.ExecuteHandle;
import adobe.jdbc.postgresql.base.FieldDescriptor;
import adobe.jdbc.postgresql.base.MetadataRowList;
import adobe.jdbc.postgresql.base.ResultRow;
import adobe.jdbc.postgresql.base.ServerInfo;
import adobe.jdbc.postgresql.base.StringList;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Everything this class reports comes from one connection object. The capability fields are set
 * only in the constructor, and the type list is rebuilt on every getTypeInfoList call.
 */
public class PgDatabaseMetaData extends BaseDatabaseMetaData {

	static private String footprint = "$Revision$";
	/**
	 * The connection is the source of every server fact used here: the product name, versions,
	 * kind flags, maxVarcharSize, oidTypeNames, the current user and the current database. It is
	 * assigned once, in the constructor.
	 */
	protected PostgresConnectionImpl connectionInfo;
	/**
	 * Set at the end of the constructor and read only when getMetadataQuery builds the tables
	 * query. For example, isStandardPostgres with major 8 and minor 4 gives true, 8 and 3 gives
	 * false, and 9 and 0 gives true. With isGreenplum it is true only when major is at least 6.
	 */
	boolean useModernQueries;

	/**
	 * Cinfo must be non-null, and its serverProduct must be non-null too, because
	 * databaseProductName.equals is called on it further down. Every field below is written
	 * exactly once, except supportsGetGeneratedKeys.
	 */
	public PgDatabaseMetaData(PostgresConnectionImpl Cinfo)
			throws java.sql.SQLException {

		this.connectionInfo = Cinfo;

		// Determine the various properties of this server, so the metadata can
		// be correct.
		databaseProductName = connectionInfo.serverProduct;
		// The four version fields are copied before any branch that tests them. The
		// useModernQueries check at the end reads databaseMajorVersion and databaseMinorVersion,
		// not the connection fields.
		databaseProductVersion = connectionInfo.serverVersion;
		databaseMajorVersion = connectionInfo.majorVersion;
		databaseMinorVersion = connectionInfo.minorVersion;

		// Fields not assigned here keep whatever value BaseDatabaseMetaData gives them. Adding a
		// capability to this list changes what callers see only if the base class reads that
		// field.
		supportsFullOuterJoins = Boolean.TRUE;
		schemaTerm = "schema";
		procedureTerm = "procedure";
		// the catalog is the database when catalogs are supported
		if (connectionInfo.getSupportsCatalogs())
			catalogTerm = "database";
		else
			catalogTerm = "";

		// Null ordering is reported as sorted high. Only that one of the four null-sort flags is
		// true.
		readOnly = Boolean.FALSE;
		nullsAreSortedHigh = Boolean.TRUE;
		nullsAreSortedLow = Boolean.FALSE;
		nullsAreSortedAtStart = Boolean.FALSE;
		nullsAreSortedAtEnd = Boolean.FALSE;

		nullPlusNonNullIsNull = Boolean.TRUE;

		// Unquoted identifiers are reported as stored in lower case. All three quoted-identifier
		// storage flags are false, while supportsMixedCaseQuotedIdentifiers is set true further
		// down.
		storesUpperCaseIdentifiers = Boolean.FALSE;
		storesLowerCaseIdentifiers = Boolean.TRUE;
		storesMixedCaseIdentifiers = Boolean.FALSE;

		storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
		storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
		storesMixedCaseQuotedIdentifiers = Boolean.FALSE;

		// A comma-separated list with no spaces, as JDBC getSQLKeywords expects. Callers split on
		// the comma, so an added word needs a leading comma and no blanks.
		sqlKeywords = "ANALYSE,ANALYZE,ARRAY,ASYMMETRIC,"
				+ "BINARY,CURRENT_ROLE,DO,FREEZE,ILIKE,ISNULL,"
				+ "LIMIT,LOCALTIME,LOCALTIMESTAMP,NEW,NOTNULL,OFF,OFFSET,OLD,"
				+ "PLACING,SIMILAR,SYMMETRIC,VERBOSE";

		// Maths functions
		numericFunctions = "ABS,ACOS,ASIN,ATAN,ATAN2,COS,COT,DEGREES,EXP,FLOOR,LOG,"
				+ "LOG10,MOD,PI,POWER,RADIANS,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";

		// String functions
		stringFunctions = "ASCII,CHAR,CONCAT,LCASE,LOCATE,"
				+ "LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SUBSTRING,UCASE";

		// Time and date functions
		timeDateFunctions = "CURRENT_DATE,DAYOFMONTH,"
				+ "DAYOFWEEK,DAYOFYEAR,EXTRACT,MONTH,"
				+ "MONTHNAME,NOW,QUARTER,WEEK,YEAR,DAYNAME,TIMESTAMPDIFF";

		// System functions
		systemFunctions = "IFNULL";

		// Every list below gets a different suffix depending on isDenodo. Under that flag, MAX and
		// MIN are appended to the numeric, string and time-date lists, and SUBTRACT to both the
		// numeric and time-date lists, so the same name can appear in several lists.
		if (connectionInfo.isDenodo) {
			numericFunctions += ",CEIL,DIV,LN,MAX,MIN,MULT,SUBTRACT,SUM";
			stringFunctions += ",CHAR_LENGTH,INSTR,LEN,LOWER,MAX,MIN,POSITION,REGEXP,"
					+ "REMOVEACCENTS,REPLACEMAP,SPLIT,TEXTCONSTANT,TRIM,UPPER";
			systemFunctions += ",GETSESSION,NULLIF,ROWNUM";
			timeDateFunctions += ",ADDDAY,ADDHOUR,ADDMINUTE,ADDMONTH,ADDSECOND,ADDWEEK,"
					+ "ADDYEAR,FIRSTDAYOFMONTH,FIRSTDAYOFWEEK,FORMATDATE,"
					+ "GETDAY,GETDAYOFWEEK,GETDAYOFYEAR,GETDAYSBETWEEN,"
					+ "GETHOUR,GETMILLISECOND,GETMINUTE,GETMONTH,"
					+ "GETMONTHSBETWEEN,GETQUARTER,GETSECOND,GETTIMEINMILLIS,"
					+ "GETWEEK,GETYEAR,LASTDAYOFMONTH,LASTDAYOFWEEK,MAX,MIN,"
					+ "NEXTWEEKDAY,PREVIOUSWEEKDAY,SUBTRACT,TO_DATE,TRUNC";
		} else {
			// This branch covers every connection without isDenodo, including Redshift, Greenplum
			// and Yellowbrick ones. It adds CEILING here, where the isDenodo branch adds CEIL.
			numericFunctions += ",CEILING";

			stringFunctions += ",INSERT," + "LEFT,LENGTH,LOCATE_2,SPACE,CHAR_LENGTH,OCTET_LENGTH,POSITION";
			// BIT_LENGTH is skipped only for isStandardPostgres at older versions. Worked
			// examples: 7.1 fails because major is 7 and minor is not above 1; 7.2 passes; 6.5
			// fails on major >= 7; 8.0 passes because major is not 7. Connections without
			// isStandardPostgres always get it.
			if (!connectionInfo.isStandardPostgres
					|| ((connectionInfo.majorVersion >= 7) && (connectionInfo.majorVersion != 7 || connectionInfo.minorVersion > 1)))
				stringFunctions += ",BIT_LENGTH";

			// The system list starts as IFNULL. So this branch yields IFNULL,DATABASE,USER, and
			// the isDenodo branch yields IFNULL,GETSESSION,NULLIF,ROWNUM.
			systemFunctions += ",DATABASE,USER";
			timeDateFunctions += ",CURDATE,CURTIME,"
					+ "CURRENT_TIME,CURRENT_TIMESTAMP,HOUR,MINUTE,SECOND,TIMESTAMPADD";
		}

		// Adding and dropping columns are reported together, both false under isDenodo and both
		// true otherwise.
		if (connectionInfo.isDenodo) {
			supportsAlterTableWithAddColumn = Boolean.FALSE;
			supportsAlterTableWithDropColumn = Boolean.FALSE;
		} else {
			supportsAlterTableWithAddColumn = Boolean.TRUE;
			supportsAlterTableWithDropColumn = Boolean.TRUE;
		}
		supportsColumnAliasing = Boolean.TRUE;
		supportsTableCorrelationNames = Boolean.TRUE;
		supportsDifferentTableCorrelationNames = Boolean.FALSE;
		supportsExpressionsInOrderBy = Boolean.TRUE;

		// ORDER BY on columns not in the select list is reported true only when isDenodo or
		// isRedshift is set. GROUP BY of unrelated columns stays false for every kind.
		if (connectionInfo.isDenodo || connectionInfo.isRedshift)
			supportsOrderByUnrelated = Boolean.TRUE;
		else
			supportsOrderByUnrelated = Boolean.FALSE;

		supportsGroupBy = Boolean.TRUE;
		supportsGroupByUnrelated = Boolean.FALSE;
		supportsGroupByBeyondSelect = Boolean.TRUE;
		supportsLikeEscapeClause = Boolean.TRUE;
		supportsNonNullableColumns = Boolean.TRUE;
		supportsMinimumSQLGrammar = Boolean.TRUE;
		supportsCoreSQLGrammar = Boolean.TRUE;

		supportsExtendedSQLGrammar = Boolean.FALSE;
		supportsANSI92EntryLevelSQL = Boolean.TRUE;

		supportsANSI92IntermediateSQL = Boolean.FALSE;
		supportsANSI92FullSQL = Boolean.FALSE;
		supportsOuterJoins = Boolean.TRUE;
		supportsLimitedOuterJoins = Boolean.TRUE;

		// The three schema-usage flags for data manipulation, table definitions and privilege
		// definitions move together on isDenodo. Procedure calls and index definitions are decided
		// separately below.
		if (connectionInfo.isDenodo) {
			supportsSchemasInDataManipulation = Boolean.FALSE;
			supportsSchemasInTableDefinitions = Boolean.FALSE;
			supportsSchemasInPrivilegeDefinitions = Boolean.FALSE;
		} else {
			supportsSchemasInDataManipulation = Boolean.TRUE;
			supportsSchemasInTableDefinitions = Boolean.TRUE;
			supportsSchemasInPrivilegeDefinitions = Boolean.TRUE;
		}

		// The first test compares the product name text, not the isRedshift flag, so a connection
		// whose serverProduct differs from this literal is not affected even if isRedshift is set.
		if (databaseProductName.equals("Redshift") || connectionInfo.isDenodo) {
			supportsSchemasInProcedureCalls = Boolean.FALSE;
			supportsSchemasInIndexDefinitions = Boolean.FALSE;
		} else {
			supportsSchemasInProcedureCalls = Boolean.TRUE;
			supportsSchemasInIndexDefinitions = Boolean.TRUE;
		}

		// Catalog capabilities follow getSupportsCatalogs, which also sets catalogTerm and
		// maxCatalogNameLength. Index definitions stay false in both branches.
		catalogAtStart = Boolean.TRUE;

		if (connectionInfo.getSupportsCatalogs()) {
			supportsCatalogsInDataManipulation = Boolean.TRUE;
			supportsCatalogsInProcedureCalls = Boolean.TRUE;
			supportsCatalogsInTableDefinitions = Boolean.TRUE;
			supportsCatalogsInIndexDefinitions = Boolean.FALSE;
			supportsCatalogsInPrivilegeDefinitions = Boolean.TRUE;
		} else {
			supportsCatalogsInDataManipulation = Boolean.FALSE;
			supportsCatalogsInProcedureCalls = Boolean.FALSE;
			supportsCatalogsInTableDefinitions = Boolean.FALSE;
			supportsCatalogsInIndexDefinitions = Boolean.FALSE;
			supportsCatalogsInPrivilegeDefinitions = Boolean.FALSE;
		}

		supportsPositionedDelete = Boolean.FALSE;
		supportsPositionedUpdate = Boolean.FALSE;
		supportsSelectForUpdate = Boolean.FALSE;

		// When the product name matches neither literal, supportsStoredFunctionsUsingCallSyntax is
		// left untouched and keeps the base class value.
		if (databaseProductName.equals("HAWQ") || databaseProductName.equals("Redshift"))
			supportsStoredFunctionsUsingCallSyntax = Boolean.FALSE;

		// Stored procedures are reported false only when the product name equals the HAWQ literal.
		// The match is case-sensitive.
		if (databaseProductName.equals("HAWQ"))
			supportsStoredProcedures = Boolean.FALSE;
		else
			supportsStoredProcedures = Boolean.TRUE;

		supportsSubqueriesInComparisons = Boolean.TRUE;
		supportsSubqueriesInExists = Boolean.TRUE;
		supportsSubqueriesInIns = Boolean.TRUE;
		supportsSubqueriesInQuantifieds = Boolean.TRUE;
		supportsCorrelatedSubqueries = Boolean.TRUE;
		supportsUnion = Boolean.TRUE;
		supportsUnionAll = Boolean.TRUE;

		// Cursors are reported closed across commit and rollback, while statements stay open
		// across both.
		supportsOpenCursorsAcrossCommit = Boolean.FALSE;
		supportsOpenCursorsAcrossRollback = Boolean.FALSE;

		supportsOpenStatementsAcrossCommit = Boolean.TRUE;
		supportsOpenStatementsAcrossRollback = Boolean.TRUE;
		supportsScrollInsensitiveResultSets = Boolean.TRUE;
		supportsUpdatableResultSets = Boolean.FALSE;

		// In JDBC a zero from these limits means no limit or not known. Only the name lengths
		// below get a concrete value.
		maxConnections = 0;
		maxStatements = 0;
		maxColumnsInGroupBy = 0;
		maxColumnsInOrderBy = 0;
		maxColumnsInSelect = 0;
		maxColumnsInTable = 0;
		maxTablesInSelect = 0;
		maxColumnsInIndex = 0;
		maxRowSize = 0;
		maxBinaryLiteralLength = 0;
		maxCharLiteralLength = 0;
		// The procedure, cursor, column, schema, table and user name limits are all 63. The
		// catalog limit also takes 63 when catalogs are supported.
		maxProcedureNameLength = 63;
		maxCursorNameLength = 63;
		maxColumnNameLength = 63;
		maxSchemaNameLength = 63;
		// With catalogs off, the catalog name limit is 0, matching the empty catalogTerm set
		// earlier.
		if (connectionInfo.getSupportsCatalogs())
			maxCatalogNameLength = 63;
		else
			maxCatalogNameLength = 0;
		maxTableNameLength = 63;
		maxUserNameLength = 63;
		maxStatementLength = 0;
		maxIndexLength = 0;

		// Identifiers are quoted with a double quote. The search-string escape is one backslash
		// character, which callers put before _ or % in LIKE patterns passed to metadata calls.
		identifierQuoteString = "\"";
		catalogSeparator = ".";
		searchStringEscape = "\\";
		extraNameCharacters = "";

		// All thirty result-set visibility and detection flags below are false, whether the result
		// set is forward-only, scroll-insensitive or scroll-sensitive.
		supportsTransactions = Boolean.TRUE;
		supportsMultipleTransactions = Boolean.TRUE;
		supportsUpdatableForwardOnly = Boolean.FALSE;
		ownUpdatesVisibleForwardOnly = Boolean.FALSE;
		ownDeletesVisibleForwardOnly = Boolean.FALSE;
		ownInsertsVisibleForwardOnly = Boolean.FALSE;
		othersUpdatesVisibleForwardOnly = Boolean.FALSE;
		othersDeletesVisibleForwardOnly = Boolean.FALSE;
		othersInsertsVisibleForwardOnly = Boolean.FALSE;
		updatesDetectedForwardOnly = Boolean.FALSE;
		deletesDetectedForwardOnly = Boolean.FALSE;
		insertsDetectedForwardOnly = Boolean.FALSE;
		supportsUpdatableScrollInsensitive = Boolean.FALSE;
		ownUpdatesVisibleScrollInsensitive = Boolean.FALSE;
		ownDeletesVisibleScrollInsensitive = Boolean.FALSE;
		ownInsertsVisibleScrollInsensitive = Boolean.FALSE;
		othersUpdatesVisibleScrollInsensitive = Boolean.FALSE;
		othersDeletesVisibleScrollInsensitive = Boolean.FALSE;
		othersInsertsVisibleScrollInsensitive = Boolean.FALSE;
		updatesDetectedScrollInsensitive = Boolean.FALSE;
		deletesDetectedScrollInsensitive = Boolean.FALSE;
		insertsDetectedScrollInsensitive = Boolean.FALSE;
		supportsUpdatableScrollSensitive = Boolean.FALSE;
		ownUpdatesVisibleScrollSensitive = Boolean.FALSE;
		ownDeletesVisibleScrollSensitive = Boolean.FALSE;
		ownInsertsVisibleScrollSensitive = Boolean.FALSE;
		othersUpdatesVisibleScrollSensitive = Boolean.FALSE;
		othersDeletesVisibleScrollSensitive = Boolean.FALSE;
		othersInsertsVisibleScrollSensitive = Boolean.FALSE;
		updatesDetectedScrollSensitive = Boolean.FALSE;
		deletesDetectedScrollSensitive = Boolean.FALSE;
		insertsDetectedScrollSensitive = Boolean.FALSE;
		usesLocalFiles = Boolean.FALSE;
		usesLocalFilePerTable = Boolean.FALSE;

		supportsIntegrityEnhancementFacility = Boolean.FALSE;
		// supportsConvertFunction says true here, while the supportsConvert override further down
		// answers false for every type pair.
		maxRowSizeIncludesBlobs = Boolean.TRUE;
		supportsConvertFunction = Boolean.TRUE;
		supportsDataDefinitionAndDataManipulationTransactions = Boolean.TRUE;
		supportsDataManipulationTransactionsOnly = Boolean.TRUE;
		// DDL commit behaviour splits on the kind flags. isGreenplum or isDenodo gives false, and
		// every other kind gives true.
		if (connectionInfo.isGreenplum || connectionInfo.isDenodo)
			dataDefinitionCausesTransactionCommit = Boolean.FALSE;
		else
			dataDefinitionCausesTransactionCommit = Boolean.TRUE;
		// Only isDenodo reports that DDL is not ignored inside a transaction. Every other kind
		// reports true.
		if (connectionInfo.isDenodo)
			dataDefinitionIgnoredInTransactions = Boolean.FALSE;
		else
			dataDefinitionIgnoredInTransactions = Boolean.TRUE;
		defaultTransactionIsolation = 2; // TRANSACTION_READ_COMMITTED
		allProceduresAreCallable = Boolean.FALSE;
		allTablesAreSelectable = Boolean.TRUE;
		// Unquoted mixed case is reported as unsupported and quoted mixed case as supported, which
		// fits the lower-case storage flags above.
		supportsMixedCaseIdentifiers = Boolean.FALSE;
		supportsMixedCaseQuotedIdentifiers = Boolean.TRUE;
		supportsMultipleResultSets = Boolean.TRUE;
		supportsForwardOnlyResultSets = Boolean.TRUE;
		supportsScrollSensitiveResultSets = Boolean.FALSE;

		supportsSavepoints = Boolean.TRUE;
		supportsBatchUpdates = Boolean.TRUE;
		supportsNamedParameters = Boolean.FALSE;
		supportsMultipleOpenResults = Boolean.TRUE;
		supportsGetGeneratedKeys = Boolean.FALSE;
		if (connectionInfo.isStandardPostgres)
			supportsGetGeneratedKeys = Boolean.TRUE;
		else
			supportsGetGeneratedKeys = Boolean.FALSE;
		// These four are stored as plain zeros. The base class turns them into whatever its
		// getters return.
		rowIdLifetime = 0;
		maxLogicalLobSize = 0;
		resultSetHoldability = 0;
		sqlStateType = 0;

		// Determine whether we can take advantage of the easier queries.
		useModernQueries = (connectionInfo.isStandardPostgres && ((databaseMajorVersion >= 9) || (databaseMajorVersion == 8 && databaseMinorVersion >= 4)))
				|| (connectionInfo.isGreenplum && databaseMajorVersion >= 6);
	}

	/**
	 * Returns the types of tables on this database.
	 * 
	 * @return StringList containing "SYSTEM TABLE", "TABLE" and "VIEW"
	 * 
	 */
	@Override
	protected StringList getTableTypeList() throws SQLException {

		// The same three names come back in the same order for every server kind and version.
		StringList tableTypeList = new StringList();
		tableTypeList.add("SYSTEM TABLE");
		tableTypeList.add("TABLE");
		tableTypeList.add("VIEW");
		return tableTypeList;
	}

	/**
	 * Returns the list of data types supported by the server, depending on
	 * the server product and version.
	 */
	@Override
	protected MetadataRowList getTypeInfoList(ServerInfo serverInfo)
			throws java.sql.SQLException {
		// Rows are appended in the order written and nothing here sorts them, so moving a block
		// changes the order callers see. literalPrefix and literalSuffix hold the text written before
		// and after a literal of the type, such as ' and ', or {d' and '}. precision carries each
		// type's size value. Many rows depend on the server kind and on versionNumber thresholds.
		MetadataRowList so = new MetadataRowList();
		// These boxed constants are shared by every row. nullable uses short0 and short1.
		// searchable uses short0, short2 and short3, and rows at short0 cannot be used in a WHERE
		// clause.
		Short short0 = new Short((short) 0), short1 = new Short((short) 1), short2 = new Short(
				(short) 2), short3 = new Short((short) 3);

		// XML is added only for standard Postgres at or above 8030000, with size 1024 * 1024 * 10
		// = 10485760. The short0 argument lands in searchable, so XML reports searchable 0.
		if (this.connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)
			so.add(makeXmlType(short1, short0, new Integer(1024 * 1024 * 10),
					null));

		// The first BIT row reports Types.BIT with size 1 and searchable 2, which is different
		// from the second BIT row further down. Neither BIT row is added when isRedshift is set.
		if (!connectionInfo.isRedshift) {
			ColumnMetadata BIT = new ColumnMetadata();
			BIT.typeName = "BIT";
			BIT.autoIncrement = null;
			BIT.caseSensitive = Boolean.FALSE;
			BIT.createParams = null;
			BIT.dataType = (short) Types.BIT;
			BIT.fixedPrecScale = Boolean.FALSE;
			BIT.literalPrefix = "'";
			BIT.literalSuffix = "'";
			BIT.localTypeName = BIT.typeName;
			BIT.maximumScale = null;
			BIT.minimumScale = null;
			BIT.nullable = short1;
			BIT.numPrecRadix = null;
			BIT.precision = 1;
			BIT.searchable = short2;
			BIT.unsignedAttribute = null;
			so.add(BIT);
		}

		// By position, the arguments set autoIncrement null, nullable short1, searchable short2, a '
		// before and after literals, and unsignedAttribute null.
		so.add(makeBooleanType(null, short1, short2, "'", "'", null));

		// BIGINT is added for every server kind. It reports 19 decimal digits with radix 10 and
		// scale fixed at 0.
		ColumnMetadata BIGINT = new ColumnMetadata();
		BIGINT.typeName = "BIGINT";
		BIGINT.autoIncrement = Boolean.FALSE;
		BIGINT.caseSensitive = Boolean.FALSE;
		BIGINT.createParams = null;
		BIGINT.dataType = (short) Types.BIGINT;
		BIGINT.fixedPrecScale = Boolean.FALSE;
		BIGINT.literalPrefix = null;
		BIGINT.literalSuffix = null;
		BIGINT.localTypeName = BIGINT.typeName;
		BIGINT.maximumScale = (short) 0;
		BIGINT.minimumScale = short0;
		BIGINT.nullable = short1;
		BIGINT.numPrecRadix = 10;
		BIGINT.precision = 19;
		BIGINT.searchable = short3;
		BIGINT.unsignedAttribute = Boolean.FALSE;
		so.add(BIGINT);
		// BIGSERIAL, BYTEA, BIT VARYING and the second BIT row are all inside this one block, so
		// isRedshift drops all four at once.
		if (!connectionInfo.isRedshift){
		ColumnMetadata BIGSERIAL = new ColumnMetadata();
		BIGSERIAL.typeName = "BIGSERIAL";
		BIGSERIAL.autoIncrement = Boolean.TRUE;
		BIGSERIAL.caseSensitive = Boolean.FALSE;
		BIGSERIAL.createParams = null;
		BIGSERIAL.dataType = (short) Types.BIGINT;
		BIGSERIAL.fixedPrecScale = Boolean.FALSE;
		BIGSERIAL.literalPrefix = null;
		BIGSERIAL.literalSuffix = null;
		BIGSERIAL.localTypeName = BIGSERIAL.typeName;
		BIGSERIAL.maximumScale = null;
		BIGSERIAL.minimumScale = null;
		// BIGSERIAL reports nullable short0 and autoIncrement TRUE, while BIGINT reports short1
		// and FALSE, although both use Types.BIGINT.
		BIGSERIAL.nullable = short0;
		BIGSERIAL.numPrecRadix = 10;
		BIGSERIAL.precision = 19;
		BIGSERIAL.searchable = short3;
		BIGSERIAL.unsignedAttribute = null;
		so.add(BIGSERIAL);

		ColumnMetadata BYTEA = new ColumnMetadata();
		BYTEA.typeName = "BYTEA";
		BYTEA.autoIncrement = null;
		BYTEA.caseSensitive = Boolean.FALSE;
		BYTEA.createParams = null;
		BYTEA.dataType = (short) Types.LONGVARBINARY;
		BYTEA.fixedPrecScale = Boolean.FALSE;
		BYTEA.literalPrefix = "'";
		BYTEA.literalSuffix = "'";
		BYTEA.localTypeName = BYTEA.typeName;
		BYTEA.maximumScale = null;
		BYTEA.minimumScale = null;
		BYTEA.nullable = short1;
		BYTEA.numPrecRadix = null;
		// BYTEA maps to LONGVARBINARY and reports Integer.MAX_VALUE, which is 2147483647, as its
		// size.
		BYTEA.precision = Integer.MAX_VALUE;
		BYTEA.searchable = short3;
		BYTEA.unsignedAttribute = null;
		so.add(BYTEA);

		ColumnMetadata BITVARYING = new ColumnMetadata();
		BITVARYING.typeName = "BIT VARYING";
		BITVARYING.autoIncrement = null;
		BITVARYING.caseSensitive = Boolean.FALSE;
		BITVARYING.createParams = "max length";
		BITVARYING.dataType = (short) Types.VARBINARY;
		BITVARYING.fixedPrecScale = Boolean.FALSE;
		BITVARYING.literalPrefix = "'";
		BITVARYING.literalSuffix = "'";
		BITVARYING.localTypeName = BITVARYING.typeName;
		BITVARYING.maximumScale = null;
		BITVARYING.minimumScale = null;
		BITVARYING.nullable = short1;
		BITVARYING.numPrecRadix = null;
		// 5 * 16 * 1024 * 1024 = 83886080. The product fits in an int without overflow.
		BITVARYING.precision = 5 * 16 * 1024 * 1024;
		BITVARYING.searchable = short2;
		BITVARYING.unsignedAttribute = null;
		so.add(BITVARYING);

		// fixed length bit(n)
		ColumnMetadata BIT2 = new ColumnMetadata();
		// This second row is also named BIT. It differs from the first by dataType BINARY and
		// createParams "length", and has size 5 * 16 * 1024 * 1024 = 83886080, the same as BIT
		// VARYING. Non-Redshift servers therefore list BIT twice.
		BIT2.typeName = "BIT";
		BIT2.autoIncrement = null;
		BIT2.caseSensitive = Boolean.FALSE;
		BIT2.createParams = "length";
		BIT2.dataType = (short) Types.BINARY;
		BIT2.fixedPrecScale = Boolean.FALSE;
		BIT2.literalPrefix = "'";
		BIT2.literalSuffix = "'";
		BIT2.localTypeName = BIT2.typeName;
		BIT2.maximumScale = null;
		BIT2.minimumScale = null;
		BIT2.nullable = short1;
		BIT2.numPrecRadix = null;
		BIT2.precision = 5 * 16 * 1024 * 1024;
		BIT2.searchable = short2;
		BIT2.unsignedAttribute = null;
		so.add(BIT2);
		}

		// TEXT is added for every kind as LONGVARCHAR. Its size is 256 when isRedshift is set, and
		// otherwise 1024 * 1024 * 1024 - 1 = 1073741823, which stays below Integer.MAX_VALUE.
		so.add(makeTextType(short1, short3, (short) Types.LONGVARCHAR, null,
				connectionInfo.isRedshift ? 256 : (1024 * 1024 * 1024) - 1));

		ColumnMetadata CHARACTER = new ColumnMetadata();
		CHARACTER.typeName = "CHARACTER";
		CHARACTER.autoIncrement = null;
		// CHARACTER is case-sensitive, like TEXT, JSON and CHARACTER VARYING. The fixed-width BIT
		// rows and CITEXT are not.
		CHARACTER.caseSensitive = Boolean.TRUE;
		CHARACTER.createParams = "length";
		CHARACTER.dataType = (short) Types.CHAR;
		CHARACTER.fixedPrecScale = Boolean.FALSE;
		CHARACTER.literalPrefix = "'";
		CHARACTER.literalSuffix = "'";
		CHARACTER.localTypeName = CHARACTER.typeName;
		CHARACTER.maximumScale = null;
		CHARACTER.minimumScale = null;
		CHARACTER.nullable = short1;
		CHARACTER.numPrecRadix = null;

		CHARACTER.searchable = short3;
		CHARACTER.unsignedAttribute = null;

		// isRedshift is checked before isYellowbrick here. If both flags were set, CHARACTER would
		// get 4096. Otherwise Yellowbrick gets 64000 and other kinds get 10485760.
		if (connectionInfo.isRedshift) {
			CHARACTER.precision = 4 * 1024;
		} else if (connectionInfo.isYellowbrick) {
			CHARACTER.precision = 32000 * 2;
		} else {
			CHARACTER.precision = 10 * 1024 * 1024; // 10MB
		}

		so.add(CHARACTER);

		ColumnMetadata NUMERIC = new ColumnMetadata();
		NUMERIC.typeName = "NUMERIC";
		NUMERIC.autoIncrement = null;
		NUMERIC.caseSensitive = Boolean.FALSE;
		NUMERIC.createParams = "precision,scale";
		NUMERIC.dataType = (short) Types.NUMERIC;
		NUMERIC.fixedPrecScale = Boolean.FALSE;
		NUMERIC.literalPrefix = null;
		NUMERIC.literalSuffix = null;
		NUMERIC.localTypeName = NUMERIC.typeName;
		NUMERIC.nullable = short1;
		NUMERIC.numPrecRadix = null;
		NUMERIC.searchable = short3;
		NUMERIC.unsignedAttribute = Boolean.FALSE;

		// For isYellowbrick or isRedshift, NUMERIC allows 38 digits with scale 0 to 37. Otherwise
		// it allows 1000 digits with scale 0 to 999.
		if (connectionInfo.isYellowbrick || connectionInfo.isRedshift) {
			NUMERIC.maximumScale = (short) 37;
			NUMERIC.minimumScale = short0;
			NUMERIC.precision = 38;
		} else {
			NUMERIC.maximumScale = (short) 999;
			NUMERIC.minimumScale = short0;
			NUMERIC.precision = 1000;
		}

		so.add(NUMERIC);

		// INTEGER comes from makeIntegerType: 10 digits, radix 10, scale 0, never auto-increment.
		so.add(makeIntegerType(short1, short3, "INTEGER"));

		// SERIAL is omitted for isRedshift, the same as BIGSERIAL. It reports Types.INTEGER with
		// autoIncrement TRUE.
		if (!connectionInfo.isRedshift){
		ColumnMetadata SERIAL = new ColumnMetadata();
		SERIAL.typeName = "SERIAL";
		SERIAL.autoIncrement = Boolean.TRUE;
		SERIAL.caseSensitive = Boolean.FALSE;
		SERIAL.createParams = null;
		SERIAL.dataType = (short) Types.INTEGER;
		SERIAL.fixedPrecScale = Boolean.FALSE;
		SERIAL.literalPrefix = null;
		SERIAL.literalSuffix = null;
		SERIAL.localTypeName = SERIAL.typeName;
		SERIAL.maximumScale = (short) 0;
		SERIAL.minimumScale = short0;
		// Like BIGSERIAL, SERIAL reports nullable short0 while its plain counterpart reports
		// short1.
		SERIAL.nullable = short0;
		SERIAL.numPrecRadix = 10;
		SERIAL.precision = 10;
		SERIAL.searchable = short3;
		SERIAL.unsignedAttribute = Boolean.FALSE;
		so.add(SERIAL);
		}
		// SMALLINT is added for every kind and reports 5 decimal digits with scale 0.
		ColumnMetadata SMALLINT = new ColumnMetadata();
		SMALLINT.typeName = "SMALLINT";
		SMALLINT.autoIncrement = Boolean.FALSE;
		SMALLINT.caseSensitive = Boolean.FALSE;
		SMALLINT.createParams = null;
		SMALLINT.dataType = (short) Types.SMALLINT;
		SMALLINT.fixedPrecScale = Boolean.FALSE;
		SMALLINT.literalPrefix = null;
		SMALLINT.literalSuffix = null;
		SMALLINT.localTypeName = SMALLINT.typeName;
		SMALLINT.maximumScale = (short) 0;
		SMALLINT.minimumScale = short0;
		SMALLINT.nullable = short1;
		SMALLINT.numPrecRadix = 10;
		SMALLINT.precision = 5;
		SMALLINT.searchable = short3;
		SMALLINT.unsignedAttribute = Boolean.FALSE;
		so.add(SMALLINT);

		ColumnMetadata REAL = new ColumnMetadata();
		REAL.typeName = "REAL";
		REAL.autoIncrement = Boolean.FALSE;
		REAL.caseSensitive = Boolean.FALSE;
		REAL.createParams = "precision";
		REAL.dataType = (short) Types.REAL;
		REAL.fixedPrecScale = Boolean.FALSE;
		REAL.literalPrefix = null;
		REAL.literalSuffix = null;
		REAL.localTypeName = REAL.typeName;
		REAL.maximumScale = null;
		REAL.minimumScale = null;
		REAL.nullable = short1;
		// REAL and DOUBLE PRECISION give their sizes in binary digits, because numPrecRadix is 2:
		// 24 for REAL and 53 for DOUBLE PRECISION.
		REAL.numPrecRadix = 2;
		REAL.precision = 24;
		REAL.searchable = short3;
		REAL.unsignedAttribute = Boolean.FALSE;
		so.add(REAL);

		ColumnMetadata DOUBLEPRECISION = new ColumnMetadata();
		DOUBLEPRECISION.typeName = "DOUBLE PRECISION";
		DOUBLEPRECISION.autoIncrement = Boolean.FALSE;
		DOUBLEPRECISION.caseSensitive = Boolean.FALSE;
		DOUBLEPRECISION.createParams = null;
		DOUBLEPRECISION.dataType = (short) Types.DOUBLE;
		DOUBLEPRECISION.fixedPrecScale = Boolean.FALSE;
		DOUBLEPRECISION.literalPrefix = null;
		DOUBLEPRECISION.literalSuffix = null;
		DOUBLEPRECISION.localTypeName = DOUBLEPRECISION.typeName;
		DOUBLEPRECISION.maximumScale = null;
		DOUBLEPRECISION.minimumScale = null;

		DOUBLEPRECISION.nullable = short1;
		DOUBLEPRECISION.numPrecRadix = 2;
		DOUBLEPRECISION.precision = 53;
		DOUBLEPRECISION.searchable = short3;
		DOUBLEPRECISION.unsignedAttribute = Boolean.FALSE;
		so.add(DOUBLEPRECISION);

		ColumnMetadata Character_Varying = new ColumnMetadata();
		Character_Varying.typeName = "CHARACTER VARYING";
		Character_Varying.autoIncrement = null;
		Character_Varying.caseSensitive = Boolean.TRUE;
		Character_Varying.createParams = "max length";
		Character_Varying.dataType = (short) Types.VARCHAR;
		Character_Varying.fixedPrecScale = Boolean.FALSE;
		Character_Varying.literalPrefix = "'";
		Character_Varying.literalSuffix = "'";
		Character_Varying.localTypeName = Character_Varying.typeName;
		Character_Varying.maximumScale = null;
		Character_Varying.minimumScale = null;
		Character_Varying.nullable = short1;
		Character_Varying.numPrecRadix = null;
		Character_Varying.searchable = short3;
		Character_Varying.unsignedAttribute = null;

		// Here isYellowbrick is tested first, the reverse of CHARACTER. Sizes are 64000 for
		// isYellowbrick, 64 * 1024 - 1 = 65535 for isRedshift, and 10485760 for other kinds.
		if (connectionInfo.isYellowbrick) {
			Character_Varying.precision = 32000 * 2;
		} else if (connectionInfo.isRedshift) {
			Character_Varying.precision = 64 * 1024 - 1;
		} else {
			Character_Varying.precision = 1024 * 1024 * 10;
		}

		so.add(Character_Varying);

		// TIMESTAMP WITH TIME ZONE always reports Types.TIMESTAMP with size 34. Unlike the TIME
		// rows it does not depend on fetchTwfsAsTime.
		ColumnMetadata TIMESTAMPWITHTIMEZONE = new ColumnMetadata();
		TIMESTAMPWITHTIMEZONE.typeName = "TIMESTAMP WITH TIME ZONE";
		TIMESTAMPWITHTIMEZONE.autoIncrement = null;
		TIMESTAMPWITHTIMEZONE.caseSensitive = Boolean.FALSE;
		TIMESTAMPWITHTIMEZONE.createParams = "fractional_seconds_precision";
		TIMESTAMPWITHTIMEZONE.dataType = (short) Types.TIMESTAMP;
		TIMESTAMPWITHTIMEZONE.fixedPrecScale = Boolean.FALSE;
		TIMESTAMPWITHTIMEZONE.literalPrefix = "{ts'";
		TIMESTAMPWITHTIMEZONE.literalSuffix = "'}";
		TIMESTAMPWITHTIMEZONE.localTypeName = TIMESTAMPWITHTIMEZONE.typeName;
		TIMESTAMPWITHTIMEZONE.maximumScale = (short) 6;
		TIMESTAMPWITHTIMEZONE.minimumScale = short0;
		TIMESTAMPWITHTIMEZONE.nullable = short1;
		TIMESTAMPWITHTIMEZONE.numPrecRadix = null;
		TIMESTAMPWITHTIMEZONE.precision = 34;
		TIMESTAMPWITHTIMEZONE.searchable = short3;
		TIMESTAMPWITHTIMEZONE.unsignedAttribute = null;
		so.add(TIMESTAMPWITHTIMEZONE);

		// DATE reports size 10 and wraps literals in the JDBC escape {d' and '}.
		ColumnMetadata DATE_ = new ColumnMetadata();
		DATE_.typeName = "DATE";
		DATE_.autoIncrement = null;
		DATE_.caseSensitive = Boolean.FALSE;
		DATE_.createParams = null;
		DATE_.dataType = (short) Types.DATE;
		DATE_.fixedPrecScale = Boolean.FALSE;
		DATE_.literalPrefix = "{d'";
		DATE_.literalSuffix = "'}";
		DATE_.localTypeName = DATE_.typeName;
		DATE_.maximumScale = null;
		DATE_.minimumScale = null;
		DATE_.nullable = short1;
		DATE_.numPrecRadix = null;
		DATE_.precision = 10;
		DATE_.searchable = short3;
		DATE_.unsignedAttribute = null;
		so.add(DATE_);

		// TIME is reported as TIME or as TIMESTAMP depending on fetchTwfsAsTime
		int INT, MAX_9;
		// The flag changes both the JDBC type and the size. With fetchTwfsAsTime set, TIME reports
		// Types.TIME with size 15. Otherwise it reports 93, the value of Types.TIMESTAMP, with
		// size 26, the same size as the TIMESTAMP row.
		if (connectionInfo.fetchTwfsAsTime) {
			INT = Types.TIME;
			MAX_9 = 15;
		} else {
			INT = 93;
			MAX_9 = 26;
		}
		// The last argument caps the fractional seconds at 6, which matches maximumScale in
		// makeTimestampType.
		so.add(makeTimeType(short1, short3, "fractional_seconds_precision", "{t'", "'}", null, (short) INT, new Integer(MAX_9), (short) 6));

		// TIMESTAMP is always Types.TIMESTAMP with size 26, and it follows the TIME row in the
		// list.
		so.add(makeTimestampType(short1, short3, "fractional_seconds_precision", "{ts'", "'}", null));

		ColumnMetadata TIMEWITHTIMEZONE = new ColumnMetadata();
		TIMEWITHTIMEZONE.typeName = "TIME WITH TIME ZONE";
		TIMEWITHTIMEZONE.autoIncrement = null;
		TIMEWITHTIMEZONE.caseSensitive = Boolean.FALSE;
		TIMEWITHTIMEZONE.createParams = "fractional_seconds_precision";
		TIMEWITHTIMEZONE.fixedPrecScale = Boolean.FALSE;
		TIMEWITHTIMEZONE.literalPrefix = "{t'";
		TIMEWITHTIMEZONE.literalSuffix = "'}";
		TIMEWITHTIMEZONE.localTypeName = TIMEWITHTIMEZONE.typeName;
		TIMEWITHTIMEZONE.maximumScale = (short) 6;
		TIMEWITHTIMEZONE.minimumScale = short0;
		TIMEWITHTIMEZONE.nullable = short1;
		TIMEWITHTIMEZONE.numPrecRadix = null;
		TIMEWITHTIMEZONE.searchable = short3;
		TIMEWITHTIMEZONE.unsignedAttribute = null;
		// TIME WITH TIME ZONE follows the same flag as TIME. It reports Types.TIME with size 21
		// when fetchTwfsAsTime is set, and otherwise 93 (Types.TIMESTAMP) with size 32.
		if (connectionInfo.fetchTwfsAsTime) {
			TIMEWITHTIMEZONE.dataType = (short) Types.TIME;
			TIMEWITHTIMEZONE.precision = 21;
		} else {
			TIMEWITHTIMEZONE.dataType = (short) 93;
			TIMEWITHTIMEZONE.precision = 32;
		}
		so.add(TIMEWITHTIMEZONE);

		// JSON needs isGreenplum at versionNumber 5000000 or more, or isStandardPostgres at
		// 9020000 or more. It is reported as VARCHAR with size Integer.MAX_VALUE.
		if ((connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000)
				|| (connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9020000)) {
			ColumnMetadata JSON = new ColumnMetadata();
			JSON.typeName = "JSON";
			JSON.dataType = (short) Types.VARCHAR;
			JSON.precision = Integer.MAX_VALUE;
			JSON.literalPrefix = "'";
			JSON.literalSuffix = "'";
			JSON.createParams = null;
			JSON.nullable = short1;
			JSON.caseSensitive = Boolean.TRUE;
			JSON.searchable = short3;
			JSON.unsignedAttribute = null;
			JSON.fixedPrecScale = Boolean.FALSE;
			JSON.autoIncrement = null;
			JSON.localTypeName = JSON.typeName;
			JSON.minimumScale = null;
			JSON.maximumScale = null;
			JSON.numPrecRadix = null;
			so.add(JSON);
		}

		// JSONB is offered only for isStandardPostgres at 9040000 or more. No isGreenplum version
		// qualifies.
		if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9040000)) {
			ColumnMetadata JSONB = new ColumnMetadata();
			JSONB.typeName = "JSONB";
			JSONB.dataType = (short) Types.VARCHAR;
			JSONB.precision = Integer.MAX_VALUE;
			JSONB.literalPrefix = "'";
			JSONB.literalSuffix = "'";
			JSONB.createParams = null;
			JSONB.nullable = short1;
			JSONB.caseSensitive = Boolean.TRUE;
			JSONB.searchable = short3;
			JSONB.unsignedAttribute = null;
			JSONB.fixedPrecScale = Boolean.FALSE;
			JSONB.autoIncrement = null;
			JSONB.localTypeName = JSONB.typeName;
			JSONB.minimumScale = null;
			JSONB.maximumScale = null;
			JSONB.numPrecRadix = null;
			so.add(JSONB);
		}

		// UUID has size 36 and shares its version gate with TXID_SNAPSHOT below:
		// isStandardPostgres at 8030000 or more, or isGreenplum at 5000000 or more.
		if ((connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000)
				|| (connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)) {
			ColumnMetadata UUID = new ColumnMetadata();
			UUID.typeName = "UUID";
			UUID.dataType = (short) Types.VARCHAR;
			UUID.precision = 36;
			UUID.literalPrefix = "'";
			UUID.literalSuffix = "'";
			UUID.createParams = null;
			UUID.nullable = short1;
			UUID.caseSensitive = Boolean.FALSE;
			UUID.searchable = short3;
			UUID.unsignedAttribute = null;
			UUID.fixedPrecScale = Boolean.FALSE;
			UUID.autoIncrement = null;
			UUID.localTypeName = UUID.typeName;
			UUID.minimumScale = null;
			UUID.maximumScale = null;
			UUID.numPrecRadix = null;
			so.add(UUID);
		}

		if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)
				|| (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000)) {
			ColumnMetadata TXID_SNAPSHOT = new ColumnMetadata();
			TXID_SNAPSHOT.typeName = "TXID_SNAPSHOT";
			TXID_SNAPSHOT.dataType = (short) Types.VARCHAR;
			// The size comes from connectionInfo.maxVarcharSize, and searchable is short0 here
			// while most rows use short3.
			TXID_SNAPSHOT.precision = connectionInfo.maxVarcharSize;
			TXID_SNAPSHOT.literalPrefix = "'";
			TXID_SNAPSHOT.literalSuffix = "'";
			TXID_SNAPSHOT.createParams = null;
			TXID_SNAPSHOT.nullable = short1;
			TXID_SNAPSHOT.caseSensitive = Boolean.FALSE;
			TXID_SNAPSHOT.searchable = short0;
			TXID_SNAPSHOT.unsignedAttribute = null;
			TXID_SNAPSHOT.fixedPrecScale = Boolean.FALSE;
			TXID_SNAPSHOT.autoIncrement = null;
			TXID_SNAPSHOT.localTypeName = TXID_SNAPSHOT.typeName;
			TXID_SNAPSHOT.minimumScale = null;
			TXID_SNAPSHOT.maximumScale = null;
			TXID_SNAPSHOT.numPrecRadix = null;
			so.add(TXID_SNAPSHOT);
		}

		// geometric types
		if (!connectionInfo.isRedshift) {
			// The sizes work out as POINT 64, LSEG and BOX 128, and CIRCLE 64 + 32 = 96. PATH and
			// POLYGON have no case in the switch, so they keep connectionInfo.maxVarcharSize.
			String[] geometricTypes = { "POINT", "LSEG", "BOX", "PATH", "POLYGON", "CIRCLE" };
			for (int z = 0; z < geometricTypes.length; ++z) {
				int size = connectionInfo.maxVarcharSize;
				switch (geometricTypes[z]) {
				case "POINT":
					size = 1 * (16 * 4);
					break;
				case "LSEG":
				case "BOX":
					size = 2 * (16 * 4);
					break;
				case "CIRCLE":
					size = 1 * (16 * 4) + (16 * 2);
					break;
				}
				// Rows are added in array order, so the list shows POINT, LSEG, BOX, PATH,
				// POLYGON, CIRCLE, with LINE after them when it qualifies.
				so.add(makeGeometryType(short1, size, geometricTypes[z]));
			}

			// LINE is added for every isStandardPostgres version, but for isGreenplum only at
			// versionNumber 6000000 or more. Its size is maxVarcharSize.
			if (connectionInfo.isStandardPostgres || (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 6000000))
				so.add(makeGeometryType(short1, connectionInfo.maxVarcharSize, "LINE"));

			// network address types
			ColumnMetadata INET = new ColumnMetadata();
			INET.typeName = "INET";
			INET.autoIncrement = null;
			INET.caseSensitive = Boolean.FALSE;
			INET.createParams = null;
			INET.dataType = (short) Types.VARCHAR;
			INET.fixedPrecScale = Boolean.FALSE;
			INET.literalPrefix = "'";
			INET.literalSuffix = "'";
			INET.localTypeName = INET.typeName;
			INET.maximumScale = null;
			INET.minimumScale = null;
			INET.nullable = short1;
			INET.numPrecRadix = null;
			// INET and CIDR both report VARCHAR with size 128.
			INET.precision = 128;
			INET.searchable = short3;
			INET.unsignedAttribute = null;
			so.add(INET);

			ColumnMetadata CIDR = new ColumnMetadata();
			CIDR.typeName = "CIDR";
			CIDR.autoIncrement = null;
			CIDR.caseSensitive = Boolean.FALSE;
			CIDR.createParams = null;
			CIDR.dataType = (short) Types.VARCHAR;
			CIDR.fixedPrecScale = Boolean.FALSE;
			CIDR.literalPrefix = "'";
			CIDR.literalSuffix = "'";
			CIDR.localTypeName = CIDR.typeName;
			CIDR.maximumScale = null;
			CIDR.minimumScale = null;
			CIDR.nullable = short1;
			CIDR.numPrecRadix = null;
			CIDR.precision = 128;
			CIDR.searchable = short3;
			CIDR.unsignedAttribute = null;
			so.add(CIDR);

			ColumnMetadata MACADDR = new ColumnMetadata();
			MACADDR.typeName = "MACADDR";
			MACADDR.autoIncrement = null;
			MACADDR.caseSensitive = Boolean.FALSE;
			MACADDR.createParams = null;
			MACADDR.dataType = (short) Types.VARCHAR;
			MACADDR.fixedPrecScale = Boolean.FALSE;
			MACADDR.literalPrefix = "'";
			MACADDR.literalSuffix = "'";
			MACADDR.localTypeName = MACADDR.typeName;
			MACADDR.maximumScale = null;
			MACADDR.minimumScale = null;
			MACADDR.nullable = short1;
			MACADDR.numPrecRadix = null;
			// 6 * 3 - 1 = 17. PG_LSN and MACADDR8 reuse this same expression for their sizes.
			MACADDR.precision = 6 * 3 - 1;
			MACADDR.searchable = short3;
			MACADDR.unsignedAttribute = null;
			so.add(MACADDR);

			// MACADDR8 is offered only for isStandardPostgres at versionNumber 10000000 or more.
			if (connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 10000000) {
				ColumnMetadata MACADDR8 = new ColumnMetadata();
				MACADDR8.typeName = "MACADDR8";
				MACADDR8.autoIncrement = null;
				MACADDR8.caseSensitive = Boolean.FALSE;
				MACADDR8.createParams = null;
				MACADDR8.dataType = (short) Types.VARCHAR;
				MACADDR8.fixedPrecScale = Boolean.FALSE;
				MACADDR8.literalPrefix = "'";
				MACADDR8.literalSuffix = "'";
				MACADDR8.localTypeName = MACADDR8.typeName;
				MACADDR8.maximumScale = null;
				MACADDR8.minimumScale = null;
				MACADDR8.nullable = short1;
				MACADDR8.numPrecRadix = null;
				MACADDR8.precision = 6 * 3 - 1;
				MACADDR8.searchable = short3;
				MACADDR8.unsignedAttribute = null;
				so.add(MACADDR8);
			}

			// PG_LSN has the same gate as JSONB, isStandardPostgres at 9040000 or more.
			if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9040000)) {
				ColumnMetadata PG_LSN = new ColumnMetadata();
				PG_LSN.typeName = "PG_LSN";
				PG_LSN.autoIncrement = null;
				PG_LSN.caseSensitive = Boolean.FALSE;
				PG_LSN.createParams = null;
				PG_LSN.dataType = (short) Types.VARCHAR;
				PG_LSN.fixedPrecScale = Boolean.FALSE;
				PG_LSN.literalPrefix = "'";
				PG_LSN.literalSuffix = "'";
				PG_LSN.localTypeName = PG_LSN.typeName;
				PG_LSN.maximumScale = null;
				PG_LSN.minimumScale = null;
				PG_LSN.nullable = short1;
				PG_LSN.numPrecRadix = null;
				PG_LSN.precision = 6 * 3 - 1;
				PG_LSN.searchable = short3;
				PG_LSN.unsignedAttribute = null;
				so.add(PG_LSN);
			}

			ColumnMetadata MONEY = new ColumnMetadata();
			MONEY.typeName = "MONEY";
			MONEY.autoIncrement = null;
			MONEY.caseSensitive = Boolean.FALSE;
			MONEY.createParams = null;
			MONEY.dataType = (short) Types.VARCHAR;
			// MONEY is the only row here with fixedPrecScale TRUE. Its scale is fixed at exactly
			// 2.
			MONEY.fixedPrecScale = Boolean.TRUE;
			MONEY.literalPrefix = "'";
			MONEY.literalSuffix = "'";
			MONEY.localTypeName = MONEY.typeName;
			MONEY.searchable = short3;
			MONEY.unsignedAttribute = null;
			MONEY.nullable = short1;
			MONEY.numPrecRadix = null;
			MONEY.maximumScale = (short) 2;
			MONEY.minimumScale = (short) 2;
			// The size is 27 for isStandardPostgres at 8030000 or more, or isGreenplum at 5000000
			// or more, and 15 for any other kind or older version.
			if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)
					|| (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000))
				MONEY.precision = 27;
			else
				MONEY.precision = 15;
			so.add(MONEY);
		}

		// extension and user defined types known to the connection
		for (Map.Entry entry : connectionInfo.oidTypeNames.entrySet()) {
			// geometry types are skipped
			if ("GEOGRAPHY".equals(entry.getValue()) || "GEOMETRY".equals(entry.getValue()))
				continue;

			// include the citext extension type
			if ("CITEXT".equals(entry.getValue())){
				// CITEXT is reported like TEXT, as LONGVARCHAR with size 1073741823, but not
				// case-sensitive. The continue below stops the generic VARCHAR row from being
				// added as well.
				ColumnMetadata extensionType = new ColumnMetadata();
				extensionType.typeName = "CITEXT";
				extensionType.autoIncrement = null;
				extensionType.caseSensitive = Boolean.FALSE;
				extensionType.createParams = null;
				extensionType.dataType = (short) Types.LONGVARCHAR;
				extensionType.fixedPrecScale = Boolean.FALSE;
				extensionType.literalPrefix = "'";
				extensionType.literalSuffix = "'";
				extensionType.localTypeName = extensionType.typeName;
				extensionType.maximumScale = null;
				extensionType.minimumScale = null;
				extensionType.nullable = short1;
				extensionType.numPrecRadix = null;
				extensionType.precision = 1024 * 1024 * 1024 - 1;
				extensionType.searchable = short3;
				extensionType.unsignedAttribute = null;
				so.add(extensionType);

				continue;
			}

			ColumnMetadata extensionType = new ColumnMetadata();
			// Any other name is uppercased with the default locale and reported as VARCHAR with
			// size 10485760. The name tests above use case-sensitive equals, so a lower-case
			// "geometry" would not be skipped and would be listed as GEOMETRY. A null value would
			// throw NullPointerException here.
			extensionType.typeName = ((String) entry.getValue()).toUpperCase();
			extensionType.autoIncrement = null;
			extensionType.caseSensitive = Boolean.FALSE;
			extensionType.createParams = null;
			extensionType.dataType = (short) Types.VARCHAR;
			extensionType.fixedPrecScale = Boolean.FALSE;
			extensionType.literalPrefix = "'";
			extensionType.literalSuffix = "'";
			extensionType.localTypeName = extensionType.typeName;
			extensionType.maximumScale = null;
			extensionType.minimumScale = null;
			extensionType.nullable = short1;
			extensionType.numPrecRadix = null;
			extensionType.precision = 1024 * 1024 * 10;
			extensionType.searchable = short3;
			extensionType.unsignedAttribute = null;
			so.add(extensionType);
		}

		// INTERVAL is omitted for isRedshift and is reported as VARCHAR with size 64.
		if (!connectionInfo.isRedshift) {
			ColumnMetadata INTERVAL = new ColumnMetadata();
			INTERVAL.typeName = "INTERVAL";
			INTERVAL.dataType = (short) Types.VARCHAR;
			INTERVAL.precision = 64;
			INTERVAL.literalPrefix = "'";
			INTERVAL.literalSuffix = "'";
			INTERVAL.createParams = null;
			INTERVAL.nullable = short1;
			INTERVAL.caseSensitive = Boolean.FALSE;
			INTERVAL.searchable = short3;
			INTERVAL.unsignedAttribute = Boolean.TRUE;
			INTERVAL.fixedPrecScale = Boolean.FALSE;
			INTERVAL.autoIncrement = Boolean.FALSE;
			INTERVAL.localTypeName = INTERVAL.typeName;
			INTERVAL.minimumScale = short0;
			INTERVAL.maximumScale = short0;
			INTERVAL.numPrecRadix = 10;
			so.add(INTERVAL);
		}

		// range types
 		if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9020000) ||
 		    (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 6000000))  {
 			// All six range types share the same gate, isStandardPostgres at 9020000 or more or
 			// isGreenplum at 6000000 or more, and the same VARCHAR shape. Their sizes are 38, 56,
 			// 1350, 57, 65 and 25.
 			ColumnMetadata INT4RANGE = new ColumnMetadata();
 			INT4RANGE.typeName = "INT4RANGE";
 			INT4RANGE.dataType = (short) Types.VARCHAR;
 			INT4RANGE.precision = 38;
 			INT4RANGE.literalPrefix = "'";
 			INT4RANGE.literalSuffix = "'";
 			INT4RANGE.createParams = null;
 			INT4RANGE.nullable = short1;
 			INT4RANGE.caseSensitive = Boolean.FALSE;
 			INT4RANGE.searchable = short3;
 			INT4RANGE.unsignedAttribute = Boolean.TRUE;
 			INT4RANGE.fixedPrecScale = Boolean.FALSE;
 			INT4RANGE.autoIncrement = Boolean.FALSE;
 			INT4RANGE.localTypeName = INT4RANGE.typeName;
 			INT4RANGE.minimumScale = short0;
 			INT4RANGE.maximumScale = short0;
 			INT4RANGE.numPrecRadix = 10;
 			so.add(INT4RANGE);

 			ColumnMetadata INT8RANGE = new ColumnMetadata();
 			INT8RANGE.typeName = "INT8RANGE";
 			INT8RANGE.dataType = (short) Types.VARCHAR;
 			INT8RANGE.precision = 56;
 			INT8RANGE.literalPrefix = "'";
 			INT8RANGE.literalSuffix = "'";
 			INT8RANGE.createParams = null;
 			INT8RANGE.nullable = short1;
 			INT8RANGE.caseSensitive = Boolean.FALSE;
 			INT8RANGE.searchable = short3;
 			INT8RANGE.unsignedAttribute = Boolean.TRUE;
 			INT8RANGE.fixedPrecScale = Boolean.FALSE;
 			INT8RANGE.autoIncrement = Boolean.FALSE;
 			INT8RANGE.localTypeName = INT8RANGE.typeName;
 			INT8RANGE.minimumScale = short0;
 			INT8RANGE.maximumScale = short0;
 			INT8RANGE.numPrecRadix = 10;
 			so.add(INT8RANGE);

 			ColumnMetadata NUMRANGE = new ColumnMetadata();
 			NUMRANGE.typeName = "NUMRANGE";
 			NUMRANGE.dataType = (short) Types.VARCHAR;
 			NUMRANGE.precision = 1350;
 			NUMRANGE.literalPrefix = "'";
 			NUMRANGE.literalSuffix = "'";
 			NUMRANGE.createParams = null;
 			NUMRANGE.nullable = short1;
 			NUMRANGE.caseSensitive = Boolean.FALSE;
 			NUMRANGE.searchable = short3;
 			NUMRANGE.unsignedAttribute = Boolean.TRUE;
 			NUMRANGE.fixedPrecScale = Boolean.FALSE;
 			NUMRANGE.autoIncrement = Boolean.FALSE;
 			NUMRANGE.localTypeName = NUMRANGE.typeName;
 			NUMRANGE.minimumScale = short0;
 			NUMRANGE.maximumScale = short0;
 			NUMRANGE.numPrecRadix = 10;
 			so.add(NUMRANGE);

 			ColumnMetadata TSRANGE = new ColumnMetadata();
 			TSRANGE.typeName = "TSRANGE";
 			TSRANGE.dataType = (short) Types.VARCHAR;
 			TSRANGE.precision = 57;
 			TSRANGE.literalPrefix = "'";
 			TSRANGE.literalSuffix = "'";
 			TSRANGE.createParams = null;
 			TSRANGE.nullable = short1;
 			TSRANGE.caseSensitive = Boolean.FALSE;
 			TSRANGE.searchable = short3;
 			TSRANGE.unsignedAttribute = Boolean.TRUE;
 			TSRANGE.fixedPrecScale = Boolean.FALSE;
 			TSRANGE.autoIncrement = Boolean.FALSE;
 			TSRANGE.localTypeName = TSRANGE.typeName;
 			TSRANGE.minimumScale = short0;
 			TSRANGE.maximumScale = short0;
 			TSRANGE.numPrecRadix = 10;
 			so.add(TSRANGE);

 			ColumnMetadata TSTZRANGE = new ColumnMetadata();
 			TSTZRANGE.typeName = "TSTZRANGE";
 			TSTZRANGE.dataType = (short) Types.VARCHAR;
 			TSTZRANGE.precision = 65;
 			TSTZRANGE.literalPrefix = "'";
 			TSTZRANGE.literalSuffix = "'";
 			TSTZRANGE.createParams = null;
 			TSTZRANGE.nullable = short1;
 			TSTZRANGE.caseSensitive = Boolean.FALSE;
 			TSTZRANGE.searchable = short3;
 			TSTZRANGE.unsignedAttribute = Boolean.TRUE;
 			TSTZRANGE.fixedPrecScale = Boolean.FALSE;
 			TSTZRANGE.autoIncrement = Boolean.FALSE;
 			TSTZRANGE.localTypeName = TSTZRANGE.typeName;
 			TSTZRANGE.minimumScale = short0;
 			TSTZRANGE.maximumScale = short0;
 			TSTZRANGE.numPrecRadix = 10;
 			so.add(TSTZRANGE);

 			ColumnMetadata DATERANGE = new ColumnMetadata();
 			DATERANGE.typeName = "DATERANGE";
 			DATERANGE.dataType = (short) Types.VARCHAR;
 			DATERANGE.precision = 25;
 			DATERANGE.literalPrefix = "'";
 			DATERANGE.literalSuffix = "'";
 			DATERANGE.createParams = null;
 			DATERANGE.nullable = short1;
 			DATERANGE.caseSensitive = Boolean.FALSE;
 			DATERANGE.searchable = short3;
 			DATERANGE.unsignedAttribute = Boolean.TRUE;
 			DATERANGE.fixedPrecScale = Boolean.FALSE;
 			DATERANGE.autoIncrement = Boolean.FALSE;
 			DATERANGE.localTypeName = DATERANGE.typeName;
 			DATERANGE.minimumScale = short0;
 			DATERANGE.maximumScale = short0;
 			DATERANGE.numPrecRadix = 10;
 			so.add(DATERANGE);
 		}

		// The row order of the list is the order of the add calls above.
		return so;
	}

	/**
	 * By position, the arguments fill nullable, searchable, precision and unsignedAttribute.
	 */
	protected ColumnMetadata makeXmlType(Short nullable, Short searchable, Integer precision, Boolean unsignedAttribute) {
		// The name is fixed as XML with Types.SQLXML. Case sensitivity, the quote literals and the
		// null scales are fixed, and only the four arguments vary.
		ColumnMetadata XML = new ColumnMetadata();
		XML.typeName = "XML";
		XML.autoIncrement = null;
		XML.caseSensitive = Boolean.TRUE;
		XML.createParams = null;
		XML.dataType = (short) Types.SQLXML;
		XML.fixedPrecScale = Boolean.FALSE;
		XML.literalPrefix = "'";
		XML.literalSuffix = "'";
		XML.localTypeName = XML.typeName;
		XML.maximumScale = null;
		XML.minimumScale = null;
		XML.nullable = nullable;
		XML.numPrecRadix = null;
		XML.precision = precision;
		XML.searchable = searchable;
		XML.unsignedAttribute = unsignedAttribute;
		return XML;
	}

	/**
	 * By position, the arguments fill nullable, searchable, createParams, the text before and after
	 * a literal, and unsignedAttribute. The size is fixed at 26 and maximumScale at 6.
	 */
	protected ColumnMetadata makeTimestampType(final Short nullable, final Short searchable, final String createParams, final String literalPrefix, final String literalSuffix, final Boolean unsignedAttribute) {
		// Size 26 and scale 0 to 6 are fixed. The row is always TIMESTAMP with Types.TIMESTAMP, so
		// callers can only change the nullable, searchable and literal fields.
		ColumnMetadata TIMESTAMP = new ColumnMetadata();
		TIMESTAMP.typeName = "TIMESTAMP";
		TIMESTAMP.autoIncrement = null;
		TIMESTAMP.caseSensitive = Boolean.FALSE;
		TIMESTAMP.createParams = createParams;
		TIMESTAMP.dataType = (short) Types.TIMESTAMP;
		TIMESTAMP.fixedPrecScale = Boolean.FALSE;
		TIMESTAMP.literalPrefix = literalPrefix;
		TIMESTAMP.literalSuffix = literalSuffix;
		TIMESTAMP.localTypeName = TIMESTAMP.typeName;
		TIMESTAMP.minimumScale = (short) 0;
		TIMESTAMP.nullable = nullable;
		TIMESTAMP.numPrecRadix = null;
		TIMESTAMP.precision = 26;
		TIMESTAMP.maximumScale = (short) 6;
		TIMESTAMP.searchable = searchable;
		TIMESTAMP.unsignedAttribute = unsignedAttribute;
		return TIMESTAMP;
	}

	/**
	 * Unlike the other builders, dataType and size come from the caller, so this row can report
	 * TIME or TIMESTAMP.
	 */
	protected ColumnMetadata makeTimeType(final Short nullable,
			final Short searchable, final String createParams, final String literalPrefix,
			final String literalSuffix, final Boolean unsignedAttribute, final Short dataType,
			final Integer precision, final short maximumScale) {
		// minimumScale is always 0 and the name is always TIME. The dataType and precision
		// arguments are stored without checks, so a caller can pass any short and any Integer.
		ColumnMetadata TIME = new ColumnMetadata();
		TIME.typeName = "TIME";
		TIME.autoIncrement = null;
		TIME.caseSensitive = Boolean.FALSE;
		TIME.createParams = createParams;
		TIME.fixedPrecScale = Boolean.FALSE;
		TIME.literalPrefix = literalPrefix;
		TIME.literalSuffix = literalSuffix;
		TIME.localTypeName = TIME.typeName;
		TIME.maximumScale = maximumScale;
		TIME.minimumScale = (short) 0;
		TIME.nullable = nullable;
		TIME.numPrecRadix = null;
		TIME.searchable = searchable;
		TIME.unsignedAttribute = unsignedAttribute;
		TIME.dataType = dataType;
		TIME.precision = precision;
		return TIME;
	}

	/**
	 * Builds the TEXT row. dataType and precision come from the caller, so the same builder serves
	 * both the isRedshift size of 256 and the default size of 1073741823. The row is
	 * case-sensitive and quotes its literals.
	 */
	protected ColumnMetadata makeTextType(final Short nullable,
			final Short searchable, final Short dataType, final Boolean unsignedAttribute,
			final Integer precision) {
		ColumnMetadata TEXT = new ColumnMetadata();
		TEXT.typeName = "TEXT";
		TEXT.autoIncrement = null;
		TEXT.caseSensitive = Boolean.TRUE;
		TEXT.createParams = null;
		TEXT.dataType = dataType;
		TEXT.fixedPrecScale = Boolean.FALSE;
		TEXT.literalPrefix = "'";
		TEXT.literalSuffix = "'";
		TEXT.localTypeName = TEXT.typeName;
		TEXT.maximumScale = null;
		TEXT.minimumScale = null;
		TEXT.nullable = nullable;
		TEXT.numPrecRadix = null;
		TEXT.searchable = searchable;
		TEXT.unsignedAttribute = unsignedAttribute;
		TEXT.precision = precision;
		return TEXT;
	}

	/**
	 * Builds an INTEGER-shaped row: 10 decimal digits, scale 0, never auto-increment, never
	 * unsigned. Only the name, nullable and searchable vary, and localTypeName copies the name
	 * passed in.
	 */
	protected ColumnMetadata makeIntegerType(final Short nullable,
			final Short searchable, String typeName) {
		ColumnMetadata INTEGER = new ColumnMetadata();
		INTEGER.typeName = typeName;
		INTEGER.autoIncrement = Boolean.FALSE;
		INTEGER.caseSensitive = Boolean.FALSE;
		INTEGER.createParams = null;
		INTEGER.dataType = (short) Types.INTEGER;
		INTEGER.fixedPrecScale = Boolean.FALSE;
		INTEGER.literalPrefix = null;
		INTEGER.literalSuffix = null;
		INTEGER.localTypeName = INTEGER.typeName;
		INTEGER.maximumScale = (short) 0;
		INTEGER.minimumScale = (short) 0;
		INTEGER.nullable = nullable;
		INTEGER.numPrecRadix = 10;
		INTEGER.precision = 10;
		INTEGER.searchable = searchable;
		INTEGER.unsignedAttribute = Boolean.FALSE;
		return INTEGER;
	}

	/**
	 * By position, the arguments fill autoIncrement, nullable, searchable, the text before and after
	 * a literal, and unsignedAttribute.
	 */
	protected ColumnMetadata makeBooleanType(final Boolean autoIncrement,
			final Short nullable, final Short searchable, final String literalPrefix,
			final String literalSuffix, final Boolean unsignedAttribute) {
		// BOOLEAN always reports Types.BOOLEAN with size 1. Only the nullable, searchable and
		// literal fields come from the arguments.
		ColumnMetadata BOOLEAN = new ColumnMetadata();
		BOOLEAN.typeName = "BOOLEAN";
		BOOLEAN.autoIncrement = autoIncrement;
		BOOLEAN.caseSensitive = Boolean.FALSE;
		BOOLEAN.createParams = null;
		BOOLEAN.dataType = (short) Types.BOOLEAN;
		BOOLEAN.fixedPrecScale = Boolean.FALSE;
		BOOLEAN.literalPrefix = literalPrefix;
		BOOLEAN.literalSuffix = literalSuffix;
		BOOLEAN.localTypeName = BOOLEAN.typeName;
		BOOLEAN.maximumScale = null;
		BOOLEAN.minimumScale = null;
		BOOLEAN.nullable = nullable;
		BOOLEAN.numPrecRadix = null;
		BOOLEAN.precision = 1;
		BOOLEAN.searchable = searchable;
		BOOLEAN.unsignedAttribute = unsignedAttribute;
		return BOOLEAN;
	}

	// the catalog is the database in postgres: when the catalog argument
	// names another database, an empty result is returned
	@Override
	protected ExecuteHandle executeMetadataQuery(final int max_12, final ResultRow byteList,
			final ServerInfo serverInfo, final FieldDescriptor columnMetadata)
			throws java.sql.SQLException {

		// test stays null when byteList is null. The check below then fails on test != null, so
		// the call goes straight to the base class.
		String test = null;

		if (byteList != null) {

			int index = 1;

			// The position of the name depends on the query kind. Kinds 7 and 18, which
			// getMetadataQuery sends to the best-row-identifier and version-columns builders, read
			// position 9. Kind 12, cross reference, reads 5. Kind 15, schemas, reads 2. Every
			// other kind reads position 1.
			switch (max_12) {
			case 7:
			case 18:
				index = 9;
				break;
			case 12:
				index = 5;
				break;
			case 15:
				index = 2;
				break;
			default:
				break;
			}

			// The value is cast to String, so the argument at that position must hold a String or
			// null.
			test = (String) byteList.getValue(index);
		}
		// An empty result comes back only for a non-null name that fails isCurrentDatabase. When
		// getSupportsCatalogs is false, isCurrentDatabase is false, so any non-null name takes
		// this path.
		if (!isCurrentDatabase(test) && test != null) {

			// The row is closed before the empty result is returned. On the other path byteList
			// goes to the base class unclosed.
			byteList.close();

			return new EmptyResultSet();
		}
		// Any call that passes the check reaches the base implementation with all four arguments
		// unchanged.
		return super
				.executeMetadataQuery(max_12, byteList, serverInfo, columnMetadata);
	}

	// Returns the SQL text used for the given metadata query type.
	@Override
	protected String getMetadataQuery(int max, ResultRow map,
			ServerInfo connection) throws SQLException {
		// A kind not listed here yields null. Cases 5 and 23 share one builder, and the flag is
		// true only for 5. Cases 6 and 24 share another, and there the flag is true only for 24.
		switch (max) {
		case 1:
			// Only the tables query receives useModernQueries. The other builders get just the
			// connection, the argument row and the server info.
			return SqlBuilder.buildTablesQuery(
					connectionInfo, map, connection, useModernQueries);
		case 2:
			return SqlBuilder.buildColumnsQuery(connectionInfo,
					map, connection);
		case 5:
		case 23:
			return SqlBuilder.buildRoutinesQuery(connectionInfo,
					map, connection, 5 == max);
		case 6:
		case 24:
			return SqlBuilder.buildRoutineColumnsQuery(connectionInfo,
					map, connection, 24 == max);
		case 14:
			return SqlBuilder.buildPrimaryKeysQuery(connectionInfo,
					map, connection);
		case 8:
			// The catalogs and schemas queries take no argument row, so their text depends only on
			// the connection and server info.
			return SqlBuilder.buildCatalogsQuery(connectionInfo,
					connection);
		case 13:
			return SqlBuilder.buildIndexInfoQuery(connectionInfo,
					map, connection);
		case 10:
			return SqlBuilder.buildImportedKeysQuery(connectionInfo,
					map, connection);
		case 11:
			return SqlBuilder.buildExportedKeysQuery(connectionInfo,
					map, connection);
		case 12:
			return SqlBuilder.buildCrossReferenceQuery(connectionInfo,
					map, connection);
		case 7:
			return SqlBuilder.buildBestRowIdentifierQuery(connectionInfo,
					map, connection);
		case 18:
			return SqlBuilder.buildVersionColumnsQuery(connectionInfo,
					map, connection);
		case 15:
			return SqlBuilder.buildSchemasQuery(connectionInfo,
					connection);
		case 16:
			return SqlBuilder.buildTablePrivilegesQuery(connectionInfo,
					map, connection);
		case 9:
			return SqlBuilder.buildColumnPrivilegesQuery(connectionInfo,
					map, connection);
		default:
			return null;
		}
	}

	// Does the DBMS support the convert function for one datatype to another?
	@Override
	public boolean supportsConvert(int max_10, int max_11)
			throws java.sql.SQLException {
		// Answers false for every pair of types. Neither argument is read.
		return false;
	}

	/**
	 * The user name comes from the connection's getCurrentUser on each call and is not cached
	 * here.
	 */
	@Override
	public String getUserName() throws java.sql.SQLException {
		return connectionInfo.getCurrentUser();
	}

	/**
	 * Returns null for every input name.
	 */
	@Override
	protected String translateName(String max) throws java.sql.SQLException {
		return null;
	}

	/**
	 * Reports every type code as unsupported, whatever the argument.
	 */
	@Override
	protected boolean isTypeSupported(int type) {
		return false;
	}

	/**
	 * Returns null instead of an attribute array for every type code.
	 */
	@Override
	protected short[] getTypeAttributes(int type) throws java.sql.SQLException {
		return null;
	}

	/**
	 * Returns 0 for every type code.
	 */
	@Override
	protected short getTypeAttribute(int type) throws java.sql.SQLException {
		return 0;
	}

	/**
	 * Always returns true, with no condition on server kind or version.
	 */
	@Override
	protected boolean usesServerQueries() {
		return true;
	}

	/**
	 * Shared shape for the geometric types: VARCHAR, quoted literals, unsigned TRUE, radix 10 and
	 * scale fixed at 0. Only the name, nullable and size come from the caller.
	 */
	private ColumnMetadata makeGeometryType(short nullable, int precision, String typeName) {
		ColumnMetadata GEOMETRY = new ColumnMetadata();
		GEOMETRY.typeName = typeName;
		GEOMETRY.dataType = (short) Types.VARCHAR;
		GEOMETRY.precision = precision;
		GEOMETRY.literalPrefix = "'";
		GEOMETRY.literalSuffix = "'";
		GEOMETRY.createParams = null;
		GEOMETRY.nullable = nullable;
		GEOMETRY.caseSensitive = Boolean.FALSE;
		// Only POINT and POLYGON get searchable 0; LSEG, BOX, PATH, CIRCLE and LINE get 3. The
		// comparison is case-sensitive.
		if (typeName.equals("POINT") || typeName.equals("POLYGON") )
			GEOMETRY.searchable = (short) 0;
		else
			GEOMETRY.searchable = (short) 3;
		GEOMETRY.unsignedAttribute = Boolean.TRUE;
		GEOMETRY.fixedPrecScale = Boolean.FALSE;
		GEOMETRY.autoIncrement = Boolean.FALSE;
		GEOMETRY.localTypeName = GEOMETRY.typeName;
		GEOMETRY.minimumScale = (short) 0;
		GEOMETRY.maximumScale = (short) 0;
		GEOMETRY.numPrecRadix = 10;
		return GEOMETRY;
	}

	/**
	 * True only when catalogs are supported and the name is null or equals
	 * connectionInfo.getDatabase() exactly, with case counted. For example, with catalogs on and
	 * database "sales", the name "sales" gives true and "Sales" gives false. With catalogs off,
	 * the result is false for every name, including null.
	 */
	boolean isCurrentDatabase(String dbName) {
		return connectionInfo.getSupportsCatalogs()
				&& (dbName == null || dbName.equals(connectionInfo
						.getDatabase()));
	}

}
