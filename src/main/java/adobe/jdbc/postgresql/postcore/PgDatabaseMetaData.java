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

public class PgDatabaseMetaData extends BaseDatabaseMetaData {

	static private String footprint = "$Revision$";
	protected PostgresConnectionImpl connectionInfo;
	/**
	 * Set once in the constructor, and in this class passed only to the tables query. It is true
	 * for standard Postgres when major is 9 or more, or major is 8 with minor 4 or more, and for
	 * Greenplum from major 6. So 8.3 gives false, while 8.4 and 10.1 give true. Every other server
	 * kind gets false.
	 */
	boolean useModernQueries;

	/**
	 * Cinfo must not be null, since every setting below reads it. serverProduct must not be null
	 * either, because equals is called on databaseProductName further down.
	 */
	public PgDatabaseMetaData(PostgresConnectionImpl Cinfo)
			throws java.sql.SQLException {

		this.connectionInfo = Cinfo;

		// Determine the various properties of this server, so the metadata can
		// be correct.
		databaseProductName = connectionInfo.serverProduct;
		databaseProductVersion = connectionInfo.serverVersion;
		databaseMajorVersion = connectionInfo.majorVersion;
		databaseMinorVersion = connectionInfo.minorVersion;

		supportsFullOuterJoins = Boolean.TRUE;
		schemaTerm = "schema";
		procedureTerm = "procedure";
		// the catalog is the database when catalogs are supported
		if (connectionInfo.getSupportsCatalogs())
			catalogTerm = "database";
		else
			catalogTerm = "";

		readOnly = Boolean.FALSE;
		// Exactly one of the four null-ordering flags is TRUE.
		nullsAreSortedHigh = Boolean.TRUE;
		nullsAreSortedLow = Boolean.FALSE;
		nullsAreSortedAtStart = Boolean.FALSE;
		nullsAreSortedAtEnd = Boolean.FALSE;

		nullPlusNonNullIsNull = Boolean.TRUE;

		storesUpperCaseIdentifiers = Boolean.FALSE;
		storesLowerCaseIdentifiers = Boolean.TRUE;
		storesMixedCaseIdentifiers = Boolean.FALSE;

		storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
		storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
		storesMixedCaseQuotedIdentifiers = Boolean.FALSE;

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

		// Denodo gets its own function names appended, and MAX and MIN go into the numeric, string
		// and time-date lists alike. Other servers get the standard names instead, with BIT_LENGTH
		// gated by version.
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
			numericFunctions += ",CEILING";

			stringFunctions += ",INSERT," + "LEFT,LENGTH,LOCATE_2,SPACE,CHAR_LENGTH,OCTET_LENGTH,POSITION";
			// Non-standard servers always get BIT_LENGTH. Standard Postgres needs a major above 7,
			// or major 7 with minor 2 or more. So 7.1 is left out, while 7.2 and 8.0 get it.
			if (!connectionInfo.isStandardPostgres
					|| ((connectionInfo.majorVersion >= 7) && (connectionInfo.majorVersion != 7 || connectionInfo.minorVersion > 1)))
				stringFunctions += ",BIT_LENGTH";

			systemFunctions += ",DATABASE,USER";
			timeDateFunctions += ",CURDATE,CURTIME,"
					+ "CURRENT_TIME,CURRENT_TIMESTAMP,HOUR,MINUTE,SECOND,TIMESTAMPADD";
		}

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

		if (connectionInfo.isDenodo) {
			supportsSchemasInDataManipulation = Boolean.FALSE;
			supportsSchemasInTableDefinitions = Boolean.FALSE;
			supportsSchemasInPrivilegeDefinitions = Boolean.FALSE;
		} else {
			supportsSchemasInDataManipulation = Boolean.TRUE;
			supportsSchemasInTableDefinitions = Boolean.TRUE;
			supportsSchemasInPrivilegeDefinitions = Boolean.TRUE;
		}

		// This test reads the product name, whereas other Redshift checks in this class read
		// isRedshift.
		if (databaseProductName.equals("Redshift") || connectionInfo.isDenodo) {
			supportsSchemasInProcedureCalls = Boolean.FALSE;
			supportsSchemasInIndexDefinitions = Boolean.FALSE;
		} else {
			supportsSchemasInProcedureCalls = Boolean.TRUE;
			supportsSchemasInIndexDefinitions = Boolean.TRUE;
		}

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

		// Assigned only for HAWQ and Redshift; other servers keep the value the base class holds.
		if (databaseProductName.equals("HAWQ") || databaseProductName.equals("Redshift"))
			supportsStoredFunctionsUsingCallSyntax = Boolean.FALSE;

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

		supportsOpenCursorsAcrossCommit = Boolean.FALSE;
		supportsOpenCursorsAcrossRollback = Boolean.FALSE;

		supportsOpenStatementsAcrossCommit = Boolean.TRUE;
		supportsOpenStatementsAcrossRollback = Boolean.TRUE;
		supportsScrollInsensitiveResultSets = Boolean.TRUE;
		supportsUpdatableResultSets = Boolean.FALSE;

		// A zero here means no limit or an unknown limit, as java.sql.DatabaseMetaData defines for
		// these values.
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
		// Identifier names are capped at 63 characters. Catalog names get 63 only when catalogs
		// are supported, otherwise 0, in line with the empty catalogTerm and the all-FALSE catalog
		// flags.
		maxProcedureNameLength = 63;
		maxCursorNameLength = 63;
		maxColumnNameLength = 63;
		maxSchemaNameLength = 63;
		if (connectionInfo.getSupportsCatalogs())
			maxCatalogNameLength = 63;
		else
			maxCatalogNameLength = 0;
		maxTableNameLength = 63;
		maxUserNameLength = 63;
		maxStatementLength = 0;
		maxIndexLength = 0;

		identifierQuoteString = "\"";
		catalogSeparator = ".";
		searchStringEscape = "\\";
		extraNameCharacters = "";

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
		maxRowSizeIncludesBlobs = Boolean.TRUE;
		supportsConvertFunction = Boolean.TRUE;
		supportsDataDefinitionAndDataManipulationTransactions = Boolean.TRUE;
		supportsDataManipulationTransactionsOnly = Boolean.TRUE;
		// Greenplum and Denodo report that data definition does not commit the transaction. Only
		// Denodo also reports it as not ignored in transactions. All other servers report both as
		// TRUE.
		if (connectionInfo.isGreenplum || connectionInfo.isDenodo)
			dataDefinitionCausesTransactionCommit = Boolean.FALSE;
		else
			dataDefinitionCausesTransactionCommit = Boolean.TRUE;
		if (connectionInfo.isDenodo)
			dataDefinitionIgnoredInTransactions = Boolean.FALSE;
		else
			dataDefinitionIgnoredInTransactions = Boolean.TRUE;
		defaultTransactionIsolation = 2; // TRANSACTION_READ_COMMITTED
		allProceduresAreCallable = Boolean.FALSE;
		allTablesAreSelectable = Boolean.TRUE;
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
		// This replaces the FALSE set just above; only standard Postgres reports generated keys.
		if (connectionInfo.isStandardPostgres)
			supportsGetGeneratedKeys = Boolean.TRUE;
		else
			supportsGetGeneratedKeys = Boolean.FALSE;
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

		// This is a fixed list in this order, whatever the server kind.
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
		// changes the order callers see. tableName and schemaName hold the text written before and
		// after a literal of the type, such as ' and ', or {d' and '}. columnIndex carries each
		// type's size value. Many rows depend on the server kind and on versionNumber thresholds.
		MetadataRowList so = new MetadataRowList();
		Short short0 = new Short((short) 0), short1 = new Short((short) 1), short2 = new Short(
				(short) 2), short3 = new Short((short) 3);

		// XML is added only for standard Postgres at or above 8030000, with size 1024 * 1024 * 10
		// = 10485760. The short0 argument lands in scale, so XML reports scale 0.
		if (this.connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)
			so.add(makeXmlType(short1, short0, new Integer(1024 * 1024 * 10),
					null));

		if (!connectionInfo.isRedshift) {
			ColumnMetadata BIT = new ColumnMetadata();
			BIT.name = "BIT";
			BIT.readOnly = null;
			BIT.nullable = Boolean.FALSE;
			BIT.catalogName = null;
			BIT.dataType = (short) Types.BIT;
			BIT.caseSensitive = Boolean.FALSE;
			BIT.tableName = "'";
			BIT.schemaName = "'";
			BIT.label = BIT.name;
			BIT.displayWidth = null;
			BIT.precision = null;
			BIT.length = short1;
			BIT.ordinal = null;
			BIT.columnIndex = 1;
			BIT.scale = short2;
			BIT.signed = null;
			so.add(BIT);
		}

		// By position, the arguments set readOnly null, length short1, scale short2, a ' before
		// and after literals, and signed null.
		so.add(makeBooleanType(null, short1, short2, "'", "'", null));

		ColumnMetadata BIGINT = new ColumnMetadata();
		BIGINT.name = "BIGINT";
		BIGINT.readOnly = Boolean.FALSE;
		BIGINT.nullable = Boolean.FALSE;
		BIGINT.catalogName = null;
		BIGINT.dataType = (short) Types.BIGINT;
		BIGINT.caseSensitive = Boolean.FALSE;
		BIGINT.tableName = null;
		BIGINT.schemaName = null;
		BIGINT.label = BIGINT.name;
		BIGINT.displayWidth = (short) 0;
		BIGINT.precision = short0;
		BIGINT.length = short1;
		BIGINT.ordinal = 10;
		BIGINT.columnIndex = 19;
		BIGINT.scale = short3;
		BIGINT.signed = Boolean.FALSE;
		so.add(BIGINT);
		// This block runs through the second BIT row and is skipped for Redshift, so BIGSERIAL,
		// BYTEA, BIT VARYING and bit(n) are all left out there.
		if (!connectionInfo.isRedshift){
		ColumnMetadata BIGSERIAL = new ColumnMetadata();
		BIGSERIAL.name = "BIGSERIAL";
		BIGSERIAL.readOnly = Boolean.TRUE;
		BIGSERIAL.nullable = Boolean.FALSE;
		BIGSERIAL.catalogName = null;
		BIGSERIAL.dataType = (short) Types.BIGINT;
		BIGSERIAL.caseSensitive = Boolean.FALSE;
		BIGSERIAL.tableName = null;
		BIGSERIAL.schemaName = null;
		BIGSERIAL.label = BIGSERIAL.name;
		BIGSERIAL.displayWidth = null;
		BIGSERIAL.precision = null;
		BIGSERIAL.length = short0;
		BIGSERIAL.ordinal = 10;
		BIGSERIAL.columnIndex = 19;
		BIGSERIAL.scale = short3;
		BIGSERIAL.signed = null;
		so.add(BIGSERIAL);

		ColumnMetadata BYTEA = new ColumnMetadata();
		BYTEA.name = "BYTEA";
		BYTEA.readOnly = null;
		BYTEA.nullable = Boolean.FALSE;
		BYTEA.catalogName = null;
		BYTEA.dataType = (short) Types.LONGVARBINARY;
		BYTEA.caseSensitive = Boolean.FALSE;
		BYTEA.tableName = "'";
		BYTEA.schemaName = "'";
		BYTEA.label = BYTEA.name;
		BYTEA.displayWidth = null;
		BYTEA.precision = null;
		BYTEA.length = short1;
		BYTEA.ordinal = null;
		// BYTEA reports the largest int, 2147483647, as its size.
		BYTEA.columnIndex = Integer.MAX_VALUE;
		BYTEA.scale = short3;
		BYTEA.signed = null;
		so.add(BYTEA);

		ColumnMetadata BITVARYING = new ColumnMetadata();
		BITVARYING.name = "BIT VARYING";
		BITVARYING.readOnly = null;
		BITVARYING.nullable = Boolean.FALSE;
		BITVARYING.catalogName = "max length";
		BITVARYING.dataType = (short) Types.VARBINARY;
		BITVARYING.caseSensitive = Boolean.FALSE;
		BITVARYING.tableName = "'";
		BITVARYING.schemaName = "'";
		BITVARYING.label = BITVARYING.name;
		BITVARYING.displayWidth = null;
		BITVARYING.precision = null;
		BITVARYING.length = short1;
		BITVARYING.ordinal = null;
		BITVARYING.columnIndex = 5 * 16 * 1024 * 1024;
		BITVARYING.scale = short2;
		BITVARYING.signed = null;
		so.add(BITVARYING);

		// fixed length bit(n)
		ColumnMetadata BIT2 = new ColumnMetadata();
		// This second row is also named BIT. It differs from the first by dataType BINARY and
		// catalogName "length", and has size 5 * 16 * 1024 * 1024 = 83886080, the same as BIT
		// VARYING. Non-Redshift servers therefore list BIT twice.
		BIT2.name = "BIT";
		BIT2.readOnly = null;
		BIT2.nullable = Boolean.FALSE;
		BIT2.catalogName = "length";
		BIT2.dataType = (short) Types.BINARY;
		BIT2.caseSensitive = Boolean.FALSE;
		BIT2.tableName = "'";
		BIT2.schemaName = "'";
		BIT2.label = BIT2.name;
		BIT2.displayWidth = null;
		BIT2.precision = null;
		BIT2.length = short1;
		BIT2.ordinal = null;
		BIT2.columnIndex = 5 * 16 * 1024 * 1024;
		BIT2.scale = short2;
		BIT2.signed = null;
		so.add(BIT2);
		}

		// Redshift reports TEXT with size 256; every other server uses 1024 * 1024 * 1024 - 1 =
		// 1073741823.
		so.add(makeTextType(short1, short3, (short) Types.LONGVARCHAR, null,
				connectionInfo.isRedshift ? 256 : (1024 * 1024 * 1024) - 1));

		ColumnMetadata CHARACTER = new ColumnMetadata();
		CHARACTER.name = "CHARACTER";
		CHARACTER.readOnly = null;
		CHARACTER.nullable = Boolean.TRUE;
		CHARACTER.catalogName = "length";
		CHARACTER.dataType = (short) Types.CHAR;
		CHARACTER.caseSensitive = Boolean.FALSE;
		CHARACTER.tableName = "'";
		CHARACTER.schemaName = "'";
		CHARACTER.label = CHARACTER.name;
		CHARACTER.displayWidth = null;
		CHARACTER.precision = null;
		CHARACTER.length = short1;
		CHARACTER.ordinal = null;

		CHARACTER.scale = short3;
		CHARACTER.signed = null;

		// Redshift is tested before Yellowbrick here but after it for CHARACTER VARYING. With both
		// flags set, CHARACTER gets 4096 while CHARACTER VARYING gets 64000. Otherwise Redshift
		// gets 4 * 1024 = 4096, Yellowbrick 32000 * 2 = 64000, and others 10485760.
		if (connectionInfo.isRedshift) {
			CHARACTER.columnIndex = 4 * 1024;
		} else if (connectionInfo.isYellowbrick) {
			CHARACTER.columnIndex = 32000 * 2;
		} else {
			CHARACTER.columnIndex = 10 * 1024 * 1024; // 10MB
		}

		so.add(CHARACTER);

		ColumnMetadata NUMERIC = new ColumnMetadata();
		NUMERIC.name = "NUMERIC";
		NUMERIC.readOnly = null;
		NUMERIC.nullable = Boolean.FALSE;
		NUMERIC.catalogName = "precision,scale";
		NUMERIC.dataType = (short) Types.NUMERIC;
		NUMERIC.caseSensitive = Boolean.FALSE;
		NUMERIC.tableName = null;
		NUMERIC.schemaName = null;
		NUMERIC.label = NUMERIC.name;
		NUMERIC.length = short1;
		NUMERIC.ordinal = null;
		NUMERIC.scale = short3;
		NUMERIC.signed = Boolean.FALSE;

		// Yellowbrick and Redshift report 37 and 38; other servers report 999 and 1000.
		if (connectionInfo.isYellowbrick || connectionInfo.isRedshift) {
			NUMERIC.displayWidth = (short) 37;
			NUMERIC.precision = short0;
			NUMERIC.columnIndex = 38;
		} else {
			NUMERIC.displayWidth = (short) 999;
			NUMERIC.precision = short0;
			NUMERIC.columnIndex = 1000;
		}

		so.add(NUMERIC);

		so.add(makeIntegerType(short1, short3, "INTEGER"));

		if (!connectionInfo.isRedshift){
		ColumnMetadata SERIAL = new ColumnMetadata();
		SERIAL.name = "SERIAL";
		SERIAL.readOnly = Boolean.TRUE;
		SERIAL.nullable = Boolean.FALSE;
		SERIAL.catalogName = null;
		SERIAL.dataType = (short) Types.INTEGER;
		SERIAL.caseSensitive = Boolean.FALSE;
		SERIAL.tableName = null;
		SERIAL.schemaName = null;
		SERIAL.label = SERIAL.name;
		SERIAL.displayWidth = (short) 0;
		SERIAL.precision = short0;
		SERIAL.length = short0;
		SERIAL.ordinal = 10;
		SERIAL.columnIndex = 10;
		SERIAL.scale = short3;
		SERIAL.signed = Boolean.FALSE;
		so.add(SERIAL);
		}
		ColumnMetadata SMALLINT = new ColumnMetadata();
		SMALLINT.name = "SMALLINT";
		SMALLINT.readOnly = Boolean.FALSE;
		SMALLINT.nullable = Boolean.FALSE;
		SMALLINT.catalogName = null;
		SMALLINT.dataType = (short) Types.SMALLINT;
		SMALLINT.caseSensitive = Boolean.FALSE;
		SMALLINT.tableName = null;
		SMALLINT.schemaName = null;
		SMALLINT.label = SMALLINT.name;
		SMALLINT.displayWidth = (short) 0;
		SMALLINT.precision = short0;
		SMALLINT.length = short1;
		SMALLINT.ordinal = 10;
		SMALLINT.columnIndex = 5;
		SMALLINT.scale = short3;
		SMALLINT.signed = Boolean.FALSE;
		so.add(SMALLINT);

		ColumnMetadata REAL = new ColumnMetadata();
		REAL.name = "REAL";
		REAL.readOnly = Boolean.FALSE;
		REAL.nullable = Boolean.FALSE;
		REAL.catalogName = "precision";
		REAL.dataType = (short) Types.REAL;
		REAL.caseSensitive = Boolean.FALSE;
		REAL.tableName = null;
		REAL.schemaName = null;
		REAL.label = REAL.name;
		REAL.displayWidth = null;
		REAL.precision = null;
		REAL.length = short1;
		REAL.ordinal = 2;
		REAL.columnIndex = 24;
		REAL.scale = short3;
		REAL.signed = Boolean.FALSE;
		so.add(REAL);

		ColumnMetadata DOUBLEPRECISION = new ColumnMetadata();
		DOUBLEPRECISION.name = "DOUBLE PRECISION";
		DOUBLEPRECISION.readOnly = Boolean.FALSE;
		DOUBLEPRECISION.nullable = Boolean.FALSE;
		DOUBLEPRECISION.catalogName = null;
		DOUBLEPRECISION.dataType = (short) Types.DOUBLE;
		DOUBLEPRECISION.caseSensitive = Boolean.FALSE;
		DOUBLEPRECISION.tableName = null;
		DOUBLEPRECISION.schemaName = null;
		DOUBLEPRECISION.label = DOUBLEPRECISION.name;
		DOUBLEPRECISION.displayWidth = null;
		DOUBLEPRECISION.precision = null;

		DOUBLEPRECISION.length = short1;
		DOUBLEPRECISION.ordinal = 2;
		DOUBLEPRECISION.columnIndex = 53;
		DOUBLEPRECISION.scale = short3;
		DOUBLEPRECISION.signed = Boolean.FALSE;
		so.add(DOUBLEPRECISION);

		ColumnMetadata Character_Varying = new ColumnMetadata();
		Character_Varying.name = "CHARACTER VARYING";
		Character_Varying.readOnly = null;
		Character_Varying.nullable = Boolean.TRUE;
		Character_Varying.catalogName = "max length";
		Character_Varying.dataType = (short) Types.VARCHAR;
		Character_Varying.caseSensitive = Boolean.FALSE;
		Character_Varying.tableName = "'";
		Character_Varying.schemaName = "'";
		Character_Varying.label = Character_Varying.name;
		Character_Varying.displayWidth = null;
		Character_Varying.precision = null;
		Character_Varying.length = short1;
		Character_Varying.ordinal = null;
		Character_Varying.scale = short3;
		Character_Varying.signed = null;

		// Yellowbrick gets 64000, Redshift 64 * 1024 - 1 = 65535, and other servers 10485760.
		if (connectionInfo.isYellowbrick) {
			Character_Varying.columnIndex = 32000 * 2;
		} else if (connectionInfo.isRedshift) {
			Character_Varying.columnIndex = 64 * 1024 - 1;
		} else {
			Character_Varying.columnIndex = 1024 * 1024 * 10;
		}

		so.add(Character_Varying);

		ColumnMetadata TIMESTAMPWITHTIMEZONE = new ColumnMetadata();
		TIMESTAMPWITHTIMEZONE.name = "TIMESTAMP WITH TIME ZONE";
		TIMESTAMPWITHTIMEZONE.readOnly = null;
		TIMESTAMPWITHTIMEZONE.nullable = Boolean.FALSE;
		TIMESTAMPWITHTIMEZONE.catalogName = "fractional_seconds_precision";
		TIMESTAMPWITHTIMEZONE.dataType = (short) Types.TIMESTAMP;
		TIMESTAMPWITHTIMEZONE.caseSensitive = Boolean.FALSE;
		TIMESTAMPWITHTIMEZONE.tableName = "{ts'";
		TIMESTAMPWITHTIMEZONE.schemaName = "'}";
		TIMESTAMPWITHTIMEZONE.label = TIMESTAMPWITHTIMEZONE.name;
		TIMESTAMPWITHTIMEZONE.displayWidth = (short) 6;
		TIMESTAMPWITHTIMEZONE.precision = short0;
		TIMESTAMPWITHTIMEZONE.length = short1;
		TIMESTAMPWITHTIMEZONE.ordinal = null;
		TIMESTAMPWITHTIMEZONE.columnIndex = 34;
		TIMESTAMPWITHTIMEZONE.scale = short3;
		TIMESTAMPWITHTIMEZONE.signed = null;
		so.add(TIMESTAMPWITHTIMEZONE);

		ColumnMetadata DATE_ = new ColumnMetadata();
		DATE_.name = "DATE";
		DATE_.readOnly = null;
		DATE_.nullable = Boolean.FALSE;
		DATE_.catalogName = null;
		DATE_.dataType = (short) Types.DATE;
		DATE_.caseSensitive = Boolean.FALSE;
		DATE_.tableName = "{d'";
		DATE_.schemaName = "'}";
		DATE_.label = DATE_.name;
		DATE_.displayWidth = null;
		DATE_.precision = null;
		DATE_.length = short1;
		DATE_.ordinal = null;
		DATE_.columnIndex = 10;
		DATE_.scale = short3;
		DATE_.signed = null;
		so.add(DATE_);

		// TIME is reported as TIME or as TIMESTAMP depending on fetchTwfsAsTime
		int INT, MAX_9;
		// 93 is the value of java.sql.Types.TIMESTAMP. Without fetchTwfsAsTime, the TIME row
		// reports TIMESTAMP with size 26, the same size makeTimestampType uses. With the flag set,
		// it reports Types.TIME with size 15.
		if (connectionInfo.fetchTwfsAsTime) {
			INT = Types.TIME;
			MAX_9 = 15;
		} else {
			INT = 93;
			MAX_9 = 26;
		}
		so.add(makeTimeType(short1, short3, "fractional_seconds_precision", "{t'", "'}", null, (short) INT, new Integer(MAX_9), (short) 6));

		so.add(makeTimestampType(short1, short3, "fractional_seconds_precision", "{ts'", "'}", null));

		ColumnMetadata TIMEWITHTIMEZONE = new ColumnMetadata();
		TIMEWITHTIMEZONE.name = "TIME WITH TIME ZONE";
		TIMEWITHTIMEZONE.readOnly = null;
		TIMEWITHTIMEZONE.nullable = Boolean.FALSE;
		TIMEWITHTIMEZONE.catalogName = "fractional_seconds_precision";
		TIMEWITHTIMEZONE.caseSensitive = Boolean.FALSE;
		TIMEWITHTIMEZONE.tableName = "{t'";
		TIMEWITHTIMEZONE.schemaName = "'}";
		TIMEWITHTIMEZONE.label = TIMEWITHTIMEZONE.name;
		TIMEWITHTIMEZONE.displayWidth = (short) 6;
		TIMEWITHTIMEZONE.precision = short0;
		TIMEWITHTIMEZONE.length = short1;
		TIMEWITHTIMEZONE.ordinal = null;
		TIMEWITHTIMEZONE.scale = short3;
		TIMEWITHTIMEZONE.signed = null;
		// This follows the same flag as the TIME row: Types.TIME with 21 when fetchTwfsAsTime is
		// set, otherwise 93 (Types.TIMESTAMP) with 32.
		if (connectionInfo.fetchTwfsAsTime) {
			TIMEWITHTIMEZONE.dataType = (short) Types.TIME;
			TIMEWITHTIMEZONE.columnIndex = 21;
		} else {
			TIMEWITHTIMEZONE.dataType = (short) 93;
			TIMEWITHTIMEZONE.columnIndex = 32;
		}
		so.add(TIMEWITHTIMEZONE);

		if ((connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000)
				|| (connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9020000)) {
			// JSON needs Greenplum from 5000000 or standard Postgres from 9020000. JSONB below is
			// standard-only from 9040000. Both report VARCHAR with size Integer.MAX_VALUE.
			ColumnMetadata JSON = new ColumnMetadata();
			JSON.name = "JSON";
			JSON.dataType = (short) Types.VARCHAR;
			JSON.columnIndex = Integer.MAX_VALUE;
			JSON.tableName = "'";
			JSON.schemaName = "'";
			JSON.catalogName = null;
			JSON.length = short1;
			JSON.nullable = Boolean.TRUE;
			JSON.scale = short3;
			JSON.signed = null;
			JSON.caseSensitive = Boolean.FALSE;
			JSON.readOnly = null;
			JSON.label = JSON.name;
			JSON.precision = null;
			JSON.displayWidth = null;
			JSON.ordinal = null;
			so.add(JSON);
		}

		if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9040000)) {
			ColumnMetadata JSONB = new ColumnMetadata();
			JSONB.name = "JSONB";
			JSONB.dataType = (short) Types.VARCHAR;
			JSONB.columnIndex = Integer.MAX_VALUE;
			JSONB.tableName = "'";
			JSONB.schemaName = "'";
			JSONB.catalogName = null;
			JSONB.length = short1;
			JSONB.nullable = Boolean.TRUE;
			JSONB.scale = short3;
			JSONB.signed = null;
			JSONB.caseSensitive = Boolean.FALSE;
			JSONB.readOnly = null;
			JSONB.label = JSONB.name;
			JSONB.precision = null;
			JSONB.displayWidth = null;
			JSONB.ordinal = null;
			so.add(JSONB);
		}

		if ((connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000)
				|| (connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)) {
			ColumnMetadata UUID = new ColumnMetadata();
			UUID.name = "UUID";
			UUID.dataType = (short) Types.VARCHAR;
			UUID.columnIndex = 36;
			UUID.tableName = "'";
			UUID.schemaName = "'";
			UUID.catalogName = null;
			UUID.length = short1;
			UUID.nullable = Boolean.FALSE;
			UUID.scale = short3;
			UUID.signed = null;
			UUID.caseSensitive = Boolean.FALSE;
			UUID.readOnly = null;
			UUID.label = UUID.name;
			UUID.precision = null;
			UUID.displayWidth = null;
			UUID.ordinal = null;
			so.add(UUID);
		}

		if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)
				|| (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000)) {
			ColumnMetadata TXID_SNAPSHOT = new ColumnMetadata();
			TXID_SNAPSHOT.name = "TXID_SNAPSHOT";
			TXID_SNAPSHOT.dataType = (short) Types.VARCHAR;
			// The size comes from connectionInfo.maxVarcharSize, and scale is short0 here while
			// most rows use short3.
			TXID_SNAPSHOT.columnIndex = connectionInfo.maxVarcharSize;
			TXID_SNAPSHOT.tableName = "'";
			TXID_SNAPSHOT.schemaName = "'";
			TXID_SNAPSHOT.catalogName = null;
			TXID_SNAPSHOT.length = short1;
			TXID_SNAPSHOT.nullable = Boolean.FALSE;
			TXID_SNAPSHOT.scale = short0;
			TXID_SNAPSHOT.signed = null;
			TXID_SNAPSHOT.caseSensitive = Boolean.FALSE;
			TXID_SNAPSHOT.readOnly = null;
			TXID_SNAPSHOT.label = TXID_SNAPSHOT.name;
			TXID_SNAPSHOT.precision = null;
			TXID_SNAPSHOT.displayWidth = null;
			TXID_SNAPSHOT.ordinal = null;
			so.add(TXID_SNAPSHOT);
		}

		// geometric types
		if (!connectionInfo.isRedshift) {
			// POINT gets 1 * (16 * 4) = 64, LSEG and BOX get 2 * (16 * 4) = 128, and CIRCLE gets
			// 16 * 4 + 16 * 2 = 96. PATH and POLYGON match no case and keep
			// connectionInfo.maxVarcharSize, as LINE does below.
			String[] spatialornamericases = { "POINT", "LSEG", "BOX", "PATH", "POLYGON", "CIRCLE" };
			for (int z = 0; z < spatialornamericases.length; ++z) {
				int size = connectionInfo.maxVarcharSize;
				switch (spatialornamericases[z]) {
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
				so.add(makeGeometryType(short1, size, spatialornamericases[z]));
			}

			// LINE is added for every standard Postgres version and for Greenplum from 6000000. It
			// comes after the six shapes above.
			if (connectionInfo.isStandardPostgres || (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 6000000))
				so.add(makeGeometryType(short1, connectionInfo.maxVarcharSize, "LINE"));

			// network address types
			ColumnMetadata INET = new ColumnMetadata();
			INET.name = "INET";
			INET.readOnly = null;
			INET.nullable = Boolean.FALSE;
			INET.catalogName = null;
			INET.dataType = (short) Types.VARCHAR;
			INET.caseSensitive = Boolean.FALSE;
			INET.tableName = "'";
			INET.schemaName = "'";
			INET.label = INET.name;
			INET.displayWidth = null;
			INET.precision = null;
			INET.length = short1;
			INET.ordinal = null;
			INET.columnIndex = 128;
			INET.scale = short3;
			INET.signed = null;
			so.add(INET);

			ColumnMetadata CIDR = new ColumnMetadata();
			CIDR.name = "CIDR";
			CIDR.readOnly = null;
			CIDR.nullable = Boolean.FALSE;
			CIDR.catalogName = null;
			CIDR.dataType = (short) Types.VARCHAR;
			CIDR.caseSensitive = Boolean.FALSE;
			CIDR.tableName = "'";
			CIDR.schemaName = "'";
			CIDR.label = CIDR.name;
			CIDR.displayWidth = null;
			CIDR.precision = null;
			CIDR.length = short1;
			CIDR.ordinal = null;
			CIDR.columnIndex = 128;
			CIDR.scale = short3;
			CIDR.signed = null;
			so.add(CIDR);

			ColumnMetadata MACADDR = new ColumnMetadata();
			MACADDR.name = "MACADDR";
			MACADDR.readOnly = null;
			MACADDR.nullable = Boolean.FALSE;
			MACADDR.catalogName = null;
			MACADDR.dataType = (short) Types.VARCHAR;
			MACADDR.caseSensitive = Boolean.FALSE;
			MACADDR.tableName = "'";
			MACADDR.schemaName = "'";
			MACADDR.label = MACADDR.name;
			MACADDR.displayWidth = null;
			MACADDR.precision = null;
			MACADDR.length = short1;
			MACADDR.ordinal = null;
			// 6 * 3 - 1 = 17; MACADDR8 and PG_LSN below use the same figure.
			MACADDR.columnIndex = 6 * 3 - 1;
			MACADDR.scale = short3;
			MACADDR.signed = null;
			so.add(MACADDR);

			if (connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 10000000) {
				ColumnMetadata MACADDR8 = new ColumnMetadata();
				MACADDR8.name = "MACADDR8";
				MACADDR8.readOnly = null;
				MACADDR8.nullable = Boolean.FALSE;
				MACADDR8.catalogName = null;
				MACADDR8.dataType = (short) Types.VARCHAR;
				MACADDR8.caseSensitive = Boolean.FALSE;
				MACADDR8.tableName = "'";
				MACADDR8.schemaName = "'";
				MACADDR8.label = MACADDR8.name;
				MACADDR8.displayWidth = null;
				MACADDR8.precision = null;
				MACADDR8.length = short1;
				MACADDR8.ordinal = null;
				MACADDR8.columnIndex = 6 * 3 - 1;
				MACADDR8.scale = short3;
				MACADDR8.signed = null;
				so.add(MACADDR8);
			}

			if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9040000)) {
				ColumnMetadata PG_LSN = new ColumnMetadata();
				PG_LSN.name = "PG_LSN";
				PG_LSN.readOnly = null;
				PG_LSN.nullable = Boolean.FALSE;
				PG_LSN.catalogName = null;
				PG_LSN.dataType = (short) Types.VARCHAR;
				PG_LSN.caseSensitive = Boolean.FALSE;
				PG_LSN.tableName = "'";
				PG_LSN.schemaName = "'";
				PG_LSN.label = PG_LSN.name;
				PG_LSN.displayWidth = null;
				PG_LSN.precision = null;
				PG_LSN.length = short1;
				PG_LSN.ordinal = null;
				PG_LSN.columnIndex = 6 * 3 - 1;
				PG_LSN.scale = short3;
				PG_LSN.signed = null;
				so.add(PG_LSN);
			}

			ColumnMetadata MONEY = new ColumnMetadata();
			MONEY.name = "MONEY";
			MONEY.readOnly = null;
			MONEY.nullable = Boolean.FALSE;
			MONEY.catalogName = null;
			MONEY.dataType = (short) Types.VARCHAR;
			MONEY.caseSensitive = Boolean.TRUE;
			MONEY.tableName = "'";
			MONEY.schemaName = "'";
			MONEY.label = MONEY.name;
			MONEY.scale = short3;
			MONEY.signed = null;
			MONEY.length = short1;
			MONEY.ordinal = null;
			MONEY.displayWidth = (short) 2;
			MONEY.precision = (short) 2;
			// MONEY takes 27 at the same thresholds as the UUID and TXID_SNAPSHOT rows, and 15
			// below them.
			if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 8030000)
					|| (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 5000000))
				MONEY.columnIndex = 27;
			else
				MONEY.columnIndex = 15;
			so.add(MONEY);
		}

		// extension and user defined types known to the connection
		for (Map.Entry entry : connectionInfo.oidTypeNames.entrySet()) {
			// geometry types are skipped
			if ("GEOGRAPHY".equals(entry.getValue()) || "GEOMETRY".equals(entry.getValue()))
				continue;

			// include the citext extension type
			if ("CITEXT".equals(entry.getValue())){
				// The name tests are exact and case-sensitive. A value of "citext" misses this
				// branch and falls to the generic row below, which upper-cases it to CITEXT but
				// reports VARCHAR with size 10485760 instead of LONGVARCHAR with 1073741823.
				// Likewise, a lower-case "geometry" is not skipped above.
				ColumnMetadata extensionType = new ColumnMetadata();
				extensionType.name = "CITEXT";
				extensionType.readOnly = null;
				extensionType.nullable = Boolean.FALSE;
				extensionType.catalogName = null;
				extensionType.dataType = (short) Types.LONGVARCHAR;
				extensionType.caseSensitive = Boolean.FALSE;
				extensionType.tableName = "'";
				extensionType.schemaName = "'";
				extensionType.label = extensionType.name;
				extensionType.displayWidth = null;
				extensionType.precision = null;
				extensionType.length = short1;
				extensionType.ordinal = null;
				extensionType.columnIndex = 1024 * 1024 * 1024 - 1;
				extensionType.scale = short3;
				extensionType.signed = null;
				so.add(extensionType);

				continue;
			}

			ColumnMetadata extensionType = new ColumnMetadata();
			// Each value is cast to String before upper-casing, so a non-String value throws
			// ClassCastException and a null value throws NullPointerException. Rows follow the
			// map's own iteration order. A name that repeats a built-in row above is added a
			// second time, since nothing removes duplicates.
			extensionType.name = ((String) entry.getValue()).toUpperCase();
			extensionType.readOnly = null;
			extensionType.nullable = Boolean.FALSE;
			extensionType.catalogName = null;
			extensionType.dataType = (short) Types.VARCHAR;
			extensionType.caseSensitive = Boolean.FALSE;
			extensionType.tableName = "'";
			extensionType.schemaName = "'";
			extensionType.label = extensionType.name;
			extensionType.displayWidth = null;
			extensionType.precision = null;
			extensionType.length = short1;
			extensionType.ordinal = null;
			extensionType.columnIndex = 1024 * 1024 * 10;
			extensionType.scale = short3;
			extensionType.signed = null;
			so.add(extensionType);
		}

		// INTERVAL is omitted for Redshift. It is appended after the connection's extension types,
		// so its position depends on how many of those there are.
		if (!connectionInfo.isRedshift) {
			ColumnMetadata INTERVAL = new ColumnMetadata();
			INTERVAL.name = "INTERVAL";
			INTERVAL.dataType = (short) Types.VARCHAR;
			INTERVAL.columnIndex = 64;
			INTERVAL.tableName = "'";
			INTERVAL.schemaName = "'";
			INTERVAL.catalogName = null;
			INTERVAL.length = short1;
			INTERVAL.nullable = Boolean.FALSE;
			INTERVAL.scale = short3;
			INTERVAL.signed = Boolean.TRUE;
			INTERVAL.caseSensitive = Boolean.FALSE;
			INTERVAL.readOnly = Boolean.FALSE;
			INTERVAL.label = INTERVAL.name;
			INTERVAL.precision = short0;
			INTERVAL.displayWidth = short0;
			INTERVAL.ordinal = 10;
			so.add(INTERVAL);
		}

		// range types
 		if ((connectionInfo.isStandardPostgres && connectionInfo.versionNumber >= 9020000) ||
 		    (connectionInfo.isGreenplum && connectionInfo.versionNumber >= 6000000))  {
 			// Range rows use the same standard-Postgres threshold as JSON, but Greenplum needs
 			// 6000000 here rather than 5000000. All range rows are VARCHAR.
 			ColumnMetadata INT4RANGE = new ColumnMetadata();
 			INT4RANGE.name = "INT4RANGE";
 			INT4RANGE.dataType = (short) Types.VARCHAR;
 			INT4RANGE.columnIndex = 38;
 			INT4RANGE.tableName = "'";
 			INT4RANGE.schemaName = "'";
 			INT4RANGE.catalogName = null;
 			INT4RANGE.length = short1;
 			INT4RANGE.nullable = Boolean.FALSE;
 			INT4RANGE.scale = short3;
 			INT4RANGE.signed = Boolean.TRUE;
 			INT4RANGE.caseSensitive = Boolean.FALSE;
 			INT4RANGE.readOnly = Boolean.FALSE;
 			INT4RANGE.label = INT4RANGE.name;
 			INT4RANGE.precision = short0;
 			INT4RANGE.displayWidth = short0;
 			INT4RANGE.ordinal = 10;
 			so.add(INT4RANGE);

 			ColumnMetadata INT8RANGE = new ColumnMetadata();
 			INT8RANGE.name = "INT8RANGE";
 			INT8RANGE.dataType = (short) Types.VARCHAR;
 			INT8RANGE.columnIndex = 56;
 			INT8RANGE.tableName = "'";
 			INT8RANGE.schemaName = "'";
 			INT8RANGE.catalogName = null;
 			INT8RANGE.length = short1;
 			INT8RANGE.nullable = Boolean.FALSE;
 			INT8RANGE.scale = short3;
 			INT8RANGE.signed = Boolean.TRUE;
 			INT8RANGE.caseSensitive = Boolean.FALSE;
 			INT8RANGE.readOnly = Boolean.FALSE;
 			INT8RANGE.label = INT8RANGE.name;
 			INT8RANGE.precision = short0;
 			INT8RANGE.displayWidth = short0;
 			INT8RANGE.ordinal = 10;
 			so.add(INT8RANGE);

 			ColumnMetadata NUMRANGE = new ColumnMetadata();
 			NUMRANGE.name = "NUMRANGE";
 			NUMRANGE.dataType = (short) Types.VARCHAR;
 			NUMRANGE.columnIndex = 1350;
 			NUMRANGE.tableName = "'";
 			NUMRANGE.schemaName = "'";
 			NUMRANGE.catalogName = null;
 			NUMRANGE.length = short1;
 			NUMRANGE.nullable = Boolean.FALSE;
 			NUMRANGE.scale = short3;
 			NUMRANGE.signed = Boolean.TRUE;
 			NUMRANGE.caseSensitive = Boolean.FALSE;
 			NUMRANGE.readOnly = Boolean.FALSE;
 			NUMRANGE.label = NUMRANGE.name;
 			NUMRANGE.precision = short0;
 			NUMRANGE.displayWidth = short0;
 			NUMRANGE.ordinal = 10;
 			so.add(NUMRANGE);

 			ColumnMetadata TSRANGE = new ColumnMetadata();
 			TSRANGE.name = "TSRANGE";
 			TSRANGE.dataType = (short) Types.VARCHAR;
 			TSRANGE.columnIndex = 57;
 			TSRANGE.tableName = "'";
 			TSRANGE.schemaName = "'";
 			TSRANGE.catalogName = null;
 			TSRANGE.length = short1;
 			TSRANGE.nullable = Boolean.FALSE;
 			TSRANGE.scale = short3;
 			TSRANGE.signed = Boolean.TRUE;
 			TSRANGE.caseSensitive = Boolean.FALSE;
 			TSRANGE.readOnly = Boolean.FALSE;
 			TSRANGE.label = TSRANGE.name;
 			TSRANGE.precision = short0;
 			TSRANGE.displayWidth = short0;
 			TSRANGE.ordinal = 10;
 			so.add(TSRANGE);

 			ColumnMetadata TSTZRANGE = new ColumnMetadata();
 			TSTZRANGE.name = "TSTZRANGE";
 			TSTZRANGE.dataType = (short) Types.VARCHAR;
 			TSTZRANGE.columnIndex = 65;
 			TSTZRANGE.tableName = "'";
 			TSTZRANGE.schemaName = "'";
 			TSTZRANGE.catalogName = null;
 			TSTZRANGE.length = short1;
 			TSTZRANGE.nullable = Boolean.FALSE;
 			TSTZRANGE.scale = short3;
 			TSTZRANGE.signed = Boolean.TRUE;
 			TSTZRANGE.caseSensitive = Boolean.FALSE;
 			TSTZRANGE.readOnly = Boolean.FALSE;
 			TSTZRANGE.label = TSTZRANGE.name;
 			TSTZRANGE.precision = short0;
 			TSTZRANGE.displayWidth = short0;
 			TSTZRANGE.ordinal = 10;
 			so.add(TSTZRANGE);

 			ColumnMetadata DATERANGE = new ColumnMetadata();
 			DATERANGE.name = "DATERANGE";
 			DATERANGE.dataType = (short) Types.VARCHAR;
 			DATERANGE.columnIndex = 25;
 			DATERANGE.tableName = "'";
 			DATERANGE.schemaName = "'";
 			DATERANGE.catalogName = null;
 			DATERANGE.length = short1;
 			DATERANGE.nullable = Boolean.FALSE;
 			DATERANGE.scale = short3;
 			DATERANGE.signed = Boolean.TRUE;
 			DATERANGE.caseSensitive = Boolean.FALSE;
 			DATERANGE.readOnly = Boolean.FALSE;
 			DATERANGE.label = DATERANGE.name;
 			DATERANGE.precision = short0;
 			DATERANGE.displayWidth = short0;
 			DATERANGE.ordinal = 10;
 			so.add(DATERANGE);
 		}

		return so;
	}

	/**
	 * By position, the arguments fill length, scale, columnIndex and signed.
	 */
	protected ColumnMetadata makeXmlType(Short short1, Short short0, Integer integer, Boolean boolean1) {
		ColumnMetadata XML = new ColumnMetadata();
		XML.name = "XML";
		XML.readOnly = null;
		XML.nullable = Boolean.TRUE;
		XML.catalogName = null;
		XML.dataType = (short) Types.SQLXML;
		XML.caseSensitive = Boolean.FALSE;
		XML.tableName = "'";
		XML.schemaName = "'";
		XML.label = XML.name;
		XML.displayWidth = null;
		XML.precision = null;
		XML.length = short1;
		XML.ordinal = null;
		XML.columnIndex = integer;
		XML.scale = short0;
		XML.signed = boolean1;
		return XML;
	}

	/**
	 * By position, the arguments fill length, scale, catalogName, the text before and after a
	 * literal, and signed. The size is fixed at 26 and displayWidth at 6.
	 */
	protected ColumnMetadata makeTimestampType(final Short short1, final Short short0, final String string, final String string6, final String string7, final Boolean boolean1) {
		ColumnMetadata TIMESTAMP = new ColumnMetadata();
		TIMESTAMP.name = "TIMESTAMP";
		TIMESTAMP.readOnly = null;
		TIMESTAMP.nullable = Boolean.FALSE;
		TIMESTAMP.catalogName = string;
		TIMESTAMP.dataType = (short) Types.TIMESTAMP;
		TIMESTAMP.caseSensitive = Boolean.FALSE;
		TIMESTAMP.tableName = string6;
		TIMESTAMP.schemaName = string7;
		TIMESTAMP.label = TIMESTAMP.name;
		TIMESTAMP.precision = (short) 0;
		TIMESTAMP.length = short1;
		TIMESTAMP.ordinal = null;
		TIMESTAMP.columnIndex = 26;
		TIMESTAMP.displayWidth = (short) 6;
		TIMESTAMP.scale = short0;
		TIMESTAMP.signed = boolean1;
		return TIMESTAMP;
	}

	/**
	 * Unlike the other builders, dataType and size come from the caller through int1 and max_9, so
	 * this row can report TIME or TIMESTAMP. short4 goes to displayWidth.
	 */
	protected ColumnMetadata makeTimeType(final Short short1,
			final Short short0, final String string, final String string8,
			final String string9, final Boolean boolean1, final Short int1,
			final Integer max_9, final short short4) {
		ColumnMetadata TIME = new ColumnMetadata();
		TIME.name = "TIME";
		TIME.readOnly = null;
		TIME.nullable = Boolean.FALSE;
		TIME.catalogName = string;
		TIME.caseSensitive = Boolean.FALSE;
		TIME.tableName = string8;
		TIME.schemaName = string9;
		TIME.label = TIME.name;
		TIME.displayWidth = short4;
		TIME.precision = (short) 0;
		TIME.length = short1;
		TIME.ordinal = null;
		TIME.scale = short0;
		TIME.signed = boolean1;
		TIME.dataType = int1;
		TIME.columnIndex = max_9;
		return TIME;
	}

	/**
	 * dataType and size come from the caller, so the same builder serves Redshift's 256 and the
	 * larger size elsewhere.
	 */
	protected ColumnMetadata makeTextType(final Short short1,
			final Short short0, final Short short2, final Boolean boolean1,
			final Integer integer) {
		ColumnMetadata TEXT = new ColumnMetadata();
		TEXT.name = "TEXT";
		TEXT.readOnly = null;
		TEXT.nullable = Boolean.TRUE;
		TEXT.catalogName = null;
		TEXT.dataType = short2;
		TEXT.caseSensitive = Boolean.FALSE;
		TEXT.tableName = "'";
		TEXT.schemaName = "'";
		TEXT.label = TEXT.name;
		TEXT.displayWidth = null;
		TEXT.precision = null;
		TEXT.length = short1;
		TEXT.ordinal = null;
		TEXT.scale = short0;
		TEXT.signed = boolean1;
		TEXT.columnIndex = integer;
		return TEXT;
	}

	/**
	 * Only the name varies; dataType is always INTEGER with size 10.
	 */
	protected ColumnMetadata makeIntegerType(final Short short1,
			final Short short0, String indexField) {
		ColumnMetadata INTEGER = new ColumnMetadata();
		INTEGER.name = indexField;
		INTEGER.readOnly = Boolean.FALSE;
		INTEGER.nullable = Boolean.FALSE;
		INTEGER.catalogName = null;
		INTEGER.dataType = (short) Types.INTEGER;
		INTEGER.caseSensitive = Boolean.FALSE;
		INTEGER.tableName = null;
		INTEGER.schemaName = null;
		INTEGER.label = INTEGER.name;
		INTEGER.displayWidth = (short) 0;
		INTEGER.precision = (short) 0;
		INTEGER.length = short1;
		INTEGER.ordinal = 10;
		INTEGER.columnIndex = 10;
		INTEGER.scale = short0;
		INTEGER.signed = Boolean.FALSE;
		return INTEGER;
	}

	/**
	 * By position, the arguments fill readOnly, length, scale, the text before and after a
	 * literal, and signed.
	 */
	protected ColumnMetadata makeBooleanType(final Boolean boolean1,
			final Short short1, final Short short2, final String string,
			final String string4, final Boolean boolean2) {
		ColumnMetadata BOOLEAN = new ColumnMetadata();
		BOOLEAN.name = "BOOLEAN";
		BOOLEAN.readOnly = boolean1;
		BOOLEAN.nullable = Boolean.FALSE;
		BOOLEAN.catalogName = null;
		BOOLEAN.dataType = (short) Types.BOOLEAN;
		BOOLEAN.caseSensitive = Boolean.FALSE;
		BOOLEAN.tableName = string;
		BOOLEAN.schemaName = string4;
		BOOLEAN.label = BOOLEAN.name;
		BOOLEAN.displayWidth = null;
		BOOLEAN.precision = null;
		BOOLEAN.length = short1;
		BOOLEAN.ordinal = null;
		BOOLEAN.columnIndex = 1;
		BOOLEAN.scale = short2;
		BOOLEAN.signed = boolean2;
		return BOOLEAN;
	}

	// the catalog is the database in postgres: when the catalog argument
	// names another database, an empty result is returned
	@Override
	protected ExecuteHandle executeMetadataQuery(final int max_12, final ResultRow byteList,
			final ServerInfo serverInfo, final FieldDescriptor columnMetadata)
			throws java.sql.SQLException {

		// When byteList is given, one of its values is read as the catalog to test. It is position
		// 9 for codes 7 and 18, 5 for code 12, 2 for code 15 and 1 for every other code. The value
		// is cast to String, so a non-String value there throws ClassCastException. Without
		// byteList the catalog stays null and the call always reaches the base class.
		String test = null;

		if (byteList != null) {

			int index = 1;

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

			test = (String) byteList.getValue(index);
		}
		// A null catalog always passes through to the base query. A non-null catalog that is not
		// the connection's database gives an empty result. When catalogs are unsupported, every
		// non-null catalog gives an empty result, because isCurrentDatabase is then false. For
		// example, with database "sales", a catalog of "hr" returns empty while "sales" runs the
		// query.
		if (!isCurrentDatabase(test) && test != null) {

			// byteList is closed only on this early return; on the other path it is handed to the
			// base class as it is.
			byteList.close();

			return new EmptyResultSet();
		}
		return super
				.executeMetadataQuery(max_12, byteList, serverInfo, columnMetadata);
	}

	// Returns the SQL text used for the given metadata query type.
	@Override
	protected String getMetadataQuery(int max, ResultRow map,
			ServerInfo connection) throws SQLException {
		// Codes not listed here return null. Codes 5 and 23 share the routines builder, with the
		// flag true only for 5. Codes 6 and 24 share the routine-columns builder, with the flag
		// true only for 24. Codes 8 and 15 do not pass map, and only code 1 passes
		// useModernQueries.
		switch (max) {
		case 1:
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
		// Returns false for every pair of type codes; the arguments are not read.
		return false;
	}

	/**
	 * The user name comes from the connection's current user.
	 */
	@Override
	public String getUserName() throws java.sql.SQLException {
		return connectionInfo.getCurrentUser();
	}

	/**
	 * Returns null for every name.
	 */
	@Override
	protected String translateName(String max) throws java.sql.SQLException {
		return null;
	}

	/**
	 * Reports no type as supported, whatever the code.
	 */
	@Override
	protected boolean isTypeSupported(int type) {
		return false;
	}

	/**
	 * Returns null for every type.
	 */
	@Override
	protected short[] getTypeAttributes(int type) throws java.sql.SQLException {
		return null;
	}

	/**
	 * Returns 0 for every type.
	 */
	@Override
	protected short getTypeAttribute(int type) throws java.sql.SQLException {
		return 0;
	}

	/**
	 * Always true.
	 */
	@Override
	protected boolean usesServerQueries() {
		return true;
	}

	/**
	 * Builds a VARCHAR row for a geometric type, with the size supplied by the caller.
	 */
	private ColumnMetadata makeGeometryType(short short1, int columnIndex, String string) {
		ColumnMetadata EMPTY = new ColumnMetadata();
		EMPTY.name = string;
		EMPTY.dataType = (short) Types.VARCHAR;
		EMPTY.columnIndex = columnIndex;
		EMPTY.tableName = "'";
		EMPTY.schemaName = "'";
		EMPTY.catalogName = null;
		EMPTY.length = short1;
		EMPTY.nullable = Boolean.FALSE;
		// Only POINT and POLYGON get scale 0; LSEG, BOX, PATH, CIRCLE and LINE get 3. The
		// comparison is case-sensitive.
		if (string.equals("POINT") || string.equals("POLYGON") )
			EMPTY.scale = (short) 0;
		else
			EMPTY.scale = (short) 3;
		EMPTY.signed = Boolean.TRUE;
		EMPTY.caseSensitive = Boolean.FALSE;
		EMPTY.readOnly = Boolean.FALSE;
		EMPTY.label = EMPTY.name;
		EMPTY.precision = (short) 0;
		EMPTY.displayWidth = (short) 0;
		EMPTY.ordinal = 10;
		return EMPTY;
	}

	/**
	 * False whenever catalogs are unsupported, even for null. When they are supported, null counts
	 * as the current database. Any other name must equal getDatabase() exactly and
	 * case-sensitively, so "Sales" does not match "sales".
	 */
	boolean isCurrentDatabase(String dbName) {
		return connectionInfo.getSupportsCatalogs()
				&& (dbName == null || dbName.equals(connectionInfo
						.getDatabase()));
	}

}
