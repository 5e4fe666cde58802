/*
 * Implements the PostgreSQL-family connection. It opens the socket, negotiates SSL, and runs the
 * startup and authentication exchange. It then fixes the text encoding, parses the server version
 * and loads connection properties, and afterwards maps server type oids to JDBC column metadata
 * and value handlers. openConnection must run before initializeSettings, because it builds
 * protocolConnection and queryExecutor, which every later query, transaction command and type
 * lookup uses. Transaction statements are prepared once per connection under one-character names
 * and then only rebound, and BEGIN and an internal savepoint can be deferred until runCheck. The
 * product flags set in the constructor decide which properties are offered, which version text
 * format is parsed and several type mappings.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.postgresql.base.BaseConnection;
import adobe.jdbc.postgresql.base.BaseConnectionProperties;
import adobe.jdbc.postgresql.base.BaseDriverPropertyInfos;
import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.PgEncodingMap;
import adobe.jdbc.postgresql.base.BulkLoader;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.EscapeProcessor;
import adobe.jdbc.postgresql.base.FieldInfo;
import adobe.jdbc.postgresql.base.AbstractPgConnection;
import adobe.jdbc.postgresql.base.BaseDatabaseMetaData;
import adobe.jdbc.postgresql.base.BaseStatement;
import adobe.jdbc.postgresql.base.RowResultSet;
import adobe.jdbc.postgresql.base.SimpleStatement;
import adobe.jdbc.postgresql.postcore.wire.InputBuffer;
import adobe.jdbc.postgresql.postcore.wire.MessageWriter;
import adobe.jdbc.postgresql.postcore.wire.ProtocolConnection;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;
import adobe.jdbc.postgresql.util.AwsIamTokenProvider;
import adobe.jdbc.postgresql.util.AzureTokenProvider;
import adobe.jdbc.postgresql.util.HexEncoder;
import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.DigestFactory;
import adobe.jdbc.postgresql.util.KerberosAuthenticator;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.FallbackCharsetConverter;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Base class for PostgreSQL connection implementations. This class
 * provides the PostgreSQL specific methods necessary for implementing Connection.
 */
public abstract class PostgresConnectionImpl extends AbstractPgConnection {
	private static String footprint = "$Revision: #21 $";

	/**
	 * Owns the socket and the current text converter. It is created in openConnection, reopened by
	 * reconnect after SSL is accepted, and closed by close. It is null until openConnection runs.
	 */
	ProtocolConnection protocolConnection;
	/**
	 * Reader and writer over protocolConnection through which every message in this class goes.
	 * openConnection replaces it after an SSL reconnect, so it reads from the reopened connection.
	 */
	ProtocolReader queryExecutor;

	/**
	 * Created on first use and reused by getSharedBuilder. There is one instance per connection,
	 * so each call wipes the text an earlier caller built.
	 */
	private StringBuilder sharedBuilder = null;
	/**
	 * Next value nextId hands out; it starts at 1 and only counts up.
	 */
	private int idCounter=1;
	/**
	 * For bit and varbit columns, a length up to this value gets an in-memory BitStringValue and a
	 * longer one a BitStringStreamValue. The binaryStorageThreshold property overrides it.
	 */
	public int binaryStorageThreshold = 32*1024;
	/**
	 * Returned by getDiskOverflowThreshold and set from the thresholdForDiskOverflow property in
	 * initializeSettings.
	 */
	public int diskOverflowThreshold = 2*1024;
	/**
	 * For char (bpchar) columns, a length up to this value is read through TextValue and a longer
	 * one through ClobStreamValue.
	 */
	public int charStorageThreshold = 32*1024;
	public boolean paramBindingsAsHintsForStoredProcCall = true;
	/**
	 * A varchar length above this value is reported as LONGVARCHAR (except when isDenodo) and read
	 * through ClobStreamValue. The varcharClobThreshold property sets it.
	 */
	public int m_varcharClobThreshold = 32*1024;
	/**
	 * When true, time and timetz columns are described as Types.TIME with shorter precisions
	 * instead of Types.TIMESTAMP. It comes from the fetchTWFSasTime property.
	 */
	public boolean fetchTwfsAsTime=false;

	/**
	 * Reported by getCatalog and getDatabase. It holds the databaseName property, or the login
	 * name sent at startup when that property is empty.
	 */
	private String databaseName;
	public String serverProduct;
	public String serverVersion;
	/**
	 * The dotted server version packed as part0*1000000 + part1*10000 + part2*100 + part3, filled
	 * by parseServerVersion.
	 */
	public long versionNumber;
	public int majorVersion;
	public int  minorVersion;
	/**
	 * Parsed from ExtendedColumnMetaData in initializeSettings; an absent property means false.
	 */
	public boolean extendedColumnMetaData = false;
	/**
	 * Captured from parameter status messages in authenticate. configureEncoding requires the
	 * server and client values to be equal.
	 */
	private String serverEncoding;
	public String  javaEncoding;
	private String clientEncoding;
	/**
	 * Set from the standard_conforming_strings parameter status. Values other than 'on' and 'off'
	 * leave it unchanged, and parseServerVersion forces it to true for Redshift.
	 */
	public boolean standardConformingStrings;

	/**
	 * Backend key data read from the 'K' message during login.
	 */
	public int backendProcessId;
	public int backendSecretKey;
	/**
	 * Cap on varchar-like column sizes in buildTypeInfo: 10240*1024 = 10485760 by default. The
	 * maxVarcharSize property accepts 1 to 10485760.
	 */
	public int maxVarcharSize = 10240*1024;
	/**
	 * Size reported for text and citext columns. 1073741823 is 2^30 - 1, which is also the highest
	 * value the maxLongVarcharSize property accepts.
	 */
	public int maxLongVarcharSize = 1073741823;
	/**
	 * Caps for numeric scale and precision in buildTypeInfo. The properties accept a scale from 0
	 * to 998 and a precision from 1 to 1000.
	 */
	public int maxNumericScale=998;
	public int maxNumericPrecision=1000;
	/**
	 * True by default; the supportsCatalogs property replaces it in initializeSettings.
	 */
	private boolean supportsCatalogs = true;
	private static final String CODE_PAGE_OVERRIDE_PROPERTY = "codePageOverride";
	/**
	 * Which server product the driver connected to, PostgreSQL is the default
	 */
	boolean isStandardPostgres;
	/**
	 * Product flags fixed in the constructor from toString(). At most one of isDenodo, isGreenplum
	 * and isRedshift is true, and isStandardPostgres is true exactly when none is.
	 */
	boolean isGreenplum;
	boolean isRedshift;
	boolean isDenodo;
	/**
	 * Set only by parseServerVersion, when a standard connection finds YELLOWBRICK_VERSION_PREFIX.
	 * It changes the char, varchar and numeric limits in buildTypeInfo.
	 */
	protected boolean isYellowbrick;

	/*
	 * Tags naming the prepared transaction statements, and whether each one was already sent.
	 */
	public static final char BEGIN_TAG = 'B';
	/**
	 * Each *Sent flag records that the statement named by its tag was parsed on this session, so
	 * later calls send only Bind, Execute and Sync for it. Nothing in this class clears them.
	 */
	private boolean beginSent;
	protected static final char COMMIT_TAG = 'C';
	private boolean commitSent;
	private static final char ROLLBACK_TAG = 'R';
	private boolean rollbackSent;
	private static final char END_TAG = 'E';
	protected boolean endSent;
	private static final char SAVEPOINT_TAG = 'S';
	private boolean savepointSent;

	public boolean getSupportsCatalogs() {
	return supportsCatalogs;
	}

	public void setSupportsCatalogs(boolean supportsCatalogs) {
	this.supportsCatalogs = supportsCatalogs;
	}
	public String savepointName = "ISP"; //Internal Savepoint
	/**
	 * Encoding name used in place of the server encoding when set. It is read from
	 * codePageOverride in openConnection and read again in initializeSettings.
	 */
	public String codePageOverride;
    private boolean includeFunctionsInGetProcedures = false;
    public String encryptionMethod;
    /** The SASL mechanism the login used (SCRAM-SHA-256 or SCRAM-SHA-256-PLUS), null for the other methods. */
    public String saslMechanism;
    /**
     * Values read from server settings in initializeSettings. The fallbacks are '32' and '100'
     * when a query fails.
     */
    public String maxIndexKeys;
    public String maxFunctionArgs;
    private final String ENABLE_PREPARE_THRESHOLD_PROPERTY = "enablePrepareThreshold";
    /**
     * Loaded only when isPrepareThresholdSupported() is true; otherwise it stays false.
     */
    private boolean enablePrepareThreshold = false;
    private final String PREPARE_THRESHOLD_PROPERTY = "prepareThreshold";
    /**
     * The initialiser calls an overridable getter during construction, so a subclass override
     * supplies the default. loadPrepareThreshold may replace it.
     */
    private int prepareThreshold = getPrepareThresholdDefaultValue();
    public static final String CALL_ESCAPE_BEHAVIOR_PROPERTY= "CALLESCAPEBEHAVIOR";

    static final String ENTERPRISE_DB_PRODUCT = "EnterpriseDB";
    /**
     * Maps type oids to upper-cased names for citext, geometry, geography and enum types.
     * loadOidTypeNames fills it and the default branch of buildTypeInfo reads it.
     */
    public HashMap<Integer, String> oidTypeNames = new HashMap<Integer, String>();
    public static final String CITEXT_TYPE = "CITEXT";
    public static final String LINE_TYPE = "LINE";
    public static final String POINT_TYPE = "POINT";
    public static final String LSEG_TYPE = "LSEG";
    public static final String BOX_TYPE = "BOX";
    public static final String POLYGON_TYPE = "POLYGON";
    public static final String PATH_TYPE = "PATH";
    public static final String CIRCLE_TYPE = "CIRCLE";
    public static final String GEOMETRY_TYPE = "GEOMETRY";
    public static final String GEOGRAPHY_TYPE = "GEOGRAPHY";
    /**
     * Length given to unbounded char and varchar columns when isYellowbrick is set, in place of
     * 10485760.
     */
    public static final int YELLOWBRICK_MAX_CHAR_LENGTH = 64000;

    /**
     * Used instead of maxNumericPrecision and maxNumericScale when isYellowbrick is set and the
     * decoded value exceeds the configured cap.
     */
    public static final  int MAX_PRECISION_DECIMAL = 38;
    public static final short DEFAULT_NUMERIC_SCALE = 37;

	/*
	 * Authentication properties
	 */

	private static final String USER_ID_PASSWORD_AUTH = "UserIdPassword";
	/**
	 * Property read in openConnection to decide on SSL; enforceSslForAuth overwrites it with SSL
	 * for token-based logins.
	 */
	private static final String ENCRYPTION_METHOD_PROPERTY = "encryptionMethod";
	private static final String AZURE_TENANT_ID_PROPERTY = "AzureTenantID";
	private static final String ENTRA_ID_PASSWORD_AUTH = "EntraIDPassword";
	private static final String ENTRA_ID_SERVICE_PRINCIPAL_AUTH = "EntraIDServicePrincipal";
	/**
	 * Scope passed to AzureTokenProvider when fetching an Entra ID access token in the
	 * cleartext-password step.
	 */
	private static final String AZURE_DB_SCOPE = "https://ossrdbms-aad.database.windows.net";
	// AWS IAM authentication properties
      private static final String AWS_IAM_AUTH = "awsiam";
      /**
       * AWS key and region properties are read with getProperty, both in validateAwsIamProperties
       * and when generating the IAM token.
       */
      private static final String AWS_ACCESS_KEY_PROPERTY = "AccessKey";
      private static final String AWS_SECRET_KEY_PROPERTY = "SecretKey";
      private static final String AWS_REGION_PROPERTY = "Region";

	/**
	 * Markers parseServerType looks for in the version() text. They are tested in the order
	 * DENODO, YELLOWBRICK, GREENPLUM, REDSHIFT, and the first match wins.
	 */
	public static final String DENODO_VERSION_PREFIX = "Denodo Virtual DataPort ";
	public static final String YELLOWBRICK_VERSION_PREFIX = "Yellowbrick Database version ";
	public static final String GREENPLUM_PRODUCT = "Greenplum";
	public static final String REDSHIFT_PRODUCT = "Redshift";

	/**
	 * Product found by parseServerType in the version() text; parseServerVersion compares it with
	 * the flag set in the constructor.
	 */
	enum ServerType {
		DENODO,
		YELLOWBRICK,
		GREENPLUM,
		REDSHIFT,
		OTHER
	}

      /**
       * Entra ID service-principal token set in authenticate and sent as the login name.
       * getCurrentUser returns it for that method.
       */
      private String azureToken = null;

	/**
	 * Classifies the product from the lower-cased toString() text. 'denodo' is tested first, then
	 * 'greenplum' or 'pivotal', then 'redshift', and each later test runs only when no earlier one
	 * matched. For example, text containing both 'pivotal' and 'redshift' sets isGreenplum only.
	 */
	public PostgresConnectionImpl() {
		connectionKind = 2;
		// toString() dispatches to the concrete subclass even during construction, so the product
		// name comes from that class. Subclass fields are not yet initialised at this point.
		String prodName = toString().toLowerCase();
		isDenodo = prodName.indexOf("denodo") != -1;

		if (!isDenodo) {
			isGreenplum = prodName.indexOf("greenplum") != -1;
			if (!isGreenplum) {
				isGreenplum = prodName.indexOf("pivotal") != -1;
			}
		}

		if (!isGreenplum && !isDenodo) {
			isRedshift = prodName.indexOf("redshift") != -1;
		}

		// No match means plain PostgreSQL, which also switches on the inherited
		// standardPostgresMode.
		isStandardPostgres = !isRedshift && !isGreenplum && !isDenodo;

		if (isStandardPostgres)
			standardPostgresMode = true;
	}

	/**
	 * Returns the one per-connection builder, emptied. The same object comes back every time, so a
	 * caller must finish with its text before anything else calls this. rollbackToSavepoint, for
	 * example, builds the text and passes sb.toString() on at once.
	 */
	public StringBuilder getSharedBuilder()
	{
		if (sharedBuilder == null)
			sharedBuilder = new StringBuilder(1024);
		else
			sharedBuilder.setLength(0);

		return sharedBuilder;
	}

	/**
	 * Factory hook that returns a new PgDatabaseMetaData bound to this connection.
	 */
	@Override
	protected BaseDatabaseMetaData createStatement() throws SQLException {
		return new PgDatabaseMetaData(this);
	}

	/**
	 * Factory hook that ignores both arguments and returns a new ServerPreparedStatement bound to
	 * this connection.
	 */
	@Override
	protected BaseStatement createResultSet(int updateCount, int autoGeneratedKeys) throws SQLException {
		return new ServerPreparedStatement(this);
	}

	/**
	 * Lists the properties offered to tools, varying with the product flags: authentication
	 * choices, TransactionErrorBehavior options, batch mechanisms and the product-specific extras.
	 * The defaults shown match the field initialisers, e.g. maxVarcharSize 10485760 and
	 * maxNumericScale 998.
	 */
	@Override
	protected void describeDriverProperties(BaseDriverPropertyInfos infos) {
		infos.add("user", "Login ID", "", null, false);
		infos.add("password", "Login Password", "", null, false);
		infos.add("databaseName", "Database name", "", null, false);
		infos.add("serverName", "Server name", "", null, true);
		infos.add("portNumber", "Port number", Integer.toString(getDefaultPort()), null, false);
		// Standard connections also offer the Entra ID and AWS IAM methods. Redshift is offered no
		// authenticationMethod, in line with rejectAuthMethodForRedshift, which refuses any value
		// there.
		if (isStandardPostgres) {
			infos.add("authenticationMethod", "Authentication method to connect", USER_ID_PASSWORD_AUTH,
					new String[]{USER_ID_PASSWORD_AUTH, "kerberos", ENTRA_ID_PASSWORD_AUTH,
							ENTRA_ID_SERVICE_PRINCIPAL_AUTH, AWS_IAM_AUTH}, false);
		} else if (!isRedshift) {
			infos.add("authenticationMethod", "Authentication method to connect", USER_ID_PASSWORD_AUTH,
					new String[]{USER_ID_PASSWORD_AUTH, "kerberos"}, false);
		}
		infos.add(ENCRYPTION_METHOD_PROPERTY, "Type of encryption to use for the connection", "noEncryption", new String[]{"noEncryption", "SSL", "requestSSL"}, false);
		infos.add("keyStore", "The location of the key store used for SSL client authentication", "", null, false);
		infos.add("keyStorePassword", "The password needed to access the contents of the key store", "", null, false);
		infos.add("keyPassword", "The password of the key in the key store used for SSL client authentication", "", null, false);
		infos.add("trustStore", "The location of the trust store used for SSL server authentication", "", null, false);
		infos.add("trustStorePassword", "The password needed to access the contents of the trust store", "", null, false);
		infos.add("validateServerCertificate", "Specifies whether the driver will validate the server certificate returned by the database server.", "true", null, false);
		infos.add("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", "", null, false);
		infos.add("varcharClobThreshold", "Specifies the threshold above which varchar columns will support the getClob method.", "32768", null,  false);
		infos.add("supportsCatalogs", "Specifies whether the driver will emulate support for Catalogs or not.", "true",null, false);
		infos.add("maxVarcharSize", "Specifies the display size and max precision for a varchar column described in ResultSetMetaData resultsets.", "10485760", null, false);
		infos.add("maxNumericScale", "Specifies the max scale for a numeric column described in ResultSetMetaData resultsets.", "998", null, false);
		infos.add("maxNumericPrecision", "Specifies the max precision for a numeric column described in ResultSetMetaData resultsets.", "1000", null, false);
		infos.add("maxLongVarcharSize", "Specifies the display size and max precision for a long varchar column described in ResultSetMetaData resultsets.", "1073741823", null, false);
		infos.add("codePageOverride", "Code page override", null, null, false);
		if (isStandardPostgres) {
			  infos.add(AZURE_TENANT_ID_PROPERTY, "Azure Tenant ID", null, null, false);
			  infos.add(AWS_ACCESS_KEY_PROPERTY, "AWS Access Key", null, null, false);
			  infos.add(AWS_SECRET_KEY_PROPERTY, "AWS Secret Key", null, null, false);
			  infos.add(AWS_REGION_PROPERTY, "AWS Region Name", null, null, false);
        }
                // RollbackSavepoint is not offered when isGreenplum or isRedshift is set.
                if (!isGreenplum && !isRedshift) {
                        infos.add("TransactionErrorBehavior", "Determines how the driver handles errors that occur within a transaction.", "RollbackTransaction", new String[]{"None", "RollbackTransaction", "RollbackSavepoint"}, false);
                }
                else
                    infos.add("TransactionErrorBehavior", "Determines how the driver handles errors that occur within a transaction.", "RollbackTransaction", new String[]{"None", "RollbackTransaction"}, false);

                String[] batchMechOptions;
                // Copy is listed only for standard, Redshift and Greenplum connections; the empty
                // first entry lets the property stay unset.
                if (isStandardPostgres || isRedshift || isGreenplum) {
                    batchMechOptions = new String[]{"", "NativeBatch", "MultiRowInsert", "Copy"};
                } else {
                    batchMechOptions = new String[]{"", "NativeBatch", "MultiRowInsert"};
                }
                infos.add("BatchMechanism", "Indicates what mechanism should be used by the batch execution.", "", batchMechOptions, false);
                infos.add("ExtendedColumnMetaData", "Specifies whether the driver will make an extra roundtrip to DB for exteneded result set metadata", "false", null, false);
                if(isRedshift) {
                        infos.add("S3Region", "Specifies the region that will be used for batch transfer.", "", null, false);
                        infos.add("S3AccessKey", "An access key that has rights to upload to the S3 bucket.", "", null, false);
                        infos.add("S3SecretAccessKey", "The secret key that corresponds to the S3AccessKey", "", null, false);
                        infos.add("S3Host", "The hostname for the batch transfer", "", null, false);
                        infos.add("S3Bucket", "The bucket name for the batch transfer", "", null, false);
                        infos.add("S3Folder", "An optional folder under the hostname for the batch transfer", "", null, false);
                        infos.add("S3Role", "A role that has rights to execute a COPY FROM an S3 file", "", null, false);
                }
                else if(isGreenplum) {
                        infos.add("StreamServerName", "The hostname for the stream server, if different from the database", "", null, false);
                        infos.add("StreamServerPort", "The port number for the stream server", "50007", null, false);
                }

        // Offered only when a subclass enables isPrepareThresholdSupported. The defaults come from
        // the same overridable getters that the load methods fall back to.
        if (isPrepareThresholdSupported()) {
            infos.add("enablePrepareThreshold", "Enable prepare statements to be sent during execute calls", String.valueOf(getEnablePrepareThresholdDefaultValue()), null, false);
            infos.add("prepareThreshold", "Threshold limit after which server side prepare can be used", String.valueOf(getPrepareThresholdDefaultValue()), null, false);
        }
        if (!isGreenplum)
        {
        	infos.add(CALL_ESCAPE_BEHAVIOR_PROPERTY, "Specifies to what call sql in callable statement should be mapped to", "CallIfNoReturn", new String[]{"Select", "Call", "CallIfNoReturn"}, false);
        }
    }

	/**
	 * Overridable; the base value DEFAULT_PORT is 5432.
	 */
	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	/**
	 * Names of the parameter-status entries the driver reads. The index order is fixed:
	 * authenticate switches on 0 for client_encoding, 1 for server_encoding and 2 for
	 * standard_conforming_strings, and setClientEncoding checks index 0.
	 */
	public static final byte[] [] PARAMETER_NAME_BYTES = new byte[][] {
	{'c', 'l', 'i', 'e', 'n', 't', '_', 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g'},
	{'s', 'e', 'r', 'v', 'e', 'r', '_', 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g'},
	{'s', 't', 'a', 'n', 'd', 'a', 'r', 'd', '_', 'c', 'o', 'n', 'f', 'o', 'r', 'm', 'i', 'n', 'g', '_', 's', 't', 'r', 'i', 'n', 'g', 's'}
	};

	protected static final int DEFAULT_PORT = 5432;


	/**
	 * Runs the login on the stream openConnection prepared. It writes the startup message and
	 * answers authentication requests until the server sends code 0, then reads backend key data
	 * and parameter status until ReadyForQuery ('Z'). It records databaseName, the encoding
	 * parameters, standardConformingStrings and saslMechanism for initializeSettings, and it must
	 * run after SSL negotiation and before any query.
	 */
	private void authenticate() throws SQLException {

		/* startup */
		MessageWriter msg = queryExecutor.sendChar('\0');
		// The startup body is a fixed int followed by name/value string pairs, ended by an empty
		// terminator at the end of the list.
		msg.writeInt(196608);
		msg.writeString("user");
		// The strings built from these arrays are used for token providers. The arrays themselves
		// are written to the wire.
		char[] valueChars = connectionProperties.getUserChars();
		char[] passwordChars = connectionProperties.getPasswordChars();
		String authenticationMethod = connectionProperties.getValue("authenticationMethod");

		String userName = new String(valueChars);
		String password = new String(passwordChars);

		// Generate token for Azure AD if authenticationMethod is EntraIDServicePrincipal
		if (isStandardPostgres && ENTRA_ID_SERVICE_PRINCIPAL_AUTH
				.equalsIgnoreCase(authenticationMethod)) {
			// For a service-principal login, the token fetched with the user name, password and
			// AzureTenantID replaces the login name in the startup message. Provider failures are
			// wrapped as SQLExceptions.
			try {
				azureToken = new AzureTokenProvider().getServicePrincipalUser(userName, password,
						connectionProperties.getProperty(AZURE_TENANT_ID_PROPERTY));
			} catch (IOException | PgDriverException e) {
				throw exceptions.wrapException(e);
			}
			valueChars = azureToken.toCharArray();
		} else if (0 == valueChars.length) {
			// With an empty user, the JVM account name (user.name) is sent and written back to the
			// user property. If that system property is missing, the empty name is sent.
			userName = System.getProperties().getProperty("user.name");
			if (null != userName) {
				  valueChars = userName.toCharArray();
				  // getCurrentUser reads the login name from the properties.
				  connectionProperties.setValue("user", userName);
			}
		}
		msg.writeChars(valueChars);

		// The database pair is sent only when the name is non-empty. Otherwise the catalog name
		// falls back to the login name, which for a service-principal login is the token itself.
		String dbname = connectionProperties.getValue("databaseName");
		if (dbname != null && dbname.length() > 0) {
			msg.writeString("database");
			msg.writeString(dbname);
			databaseName = dbname;
		} else {
			databaseName = new String(valueChars);
		}

		// Session settings sent at startup: ISO year-month-day date output and extra_float_digits
		// 2.
		msg.writeString("DateStyle");
		msg.writeString("ISO, YMD");

		msg.writeString("extra_float_digits");
		msg.writeString("2");

		msg.writeTerminator();

		// The same input buffer serves the whole login; each case reads its request body from it
		// before the next receiveMessage.
		InputBuffer input = queryExecutor.beginStream();
		byte response = queryExecutor.receiveMessage();

		boolean parsing = false;
		ScramAuthenticator scramAuthenticator = null;
		// Each pass reads one authentication request code. Cases that send a reply also fetch the
		// next message, so the loop then reads the next code. Codes 2, 4, 6, 9 and unknown codes
		// raise 7000 with SQLState 08001.
		while (!parsing) {
			int areq;
			switch (areq = input.readInt())
			{
			case 0:
				parsing = true;
				break;
			case 2:
				/* kerberos */
				throw exceptions.getException(7000,
						new String[]{"KRBV5"}, "08001");
			// Cleartext password request. On standard connections, an Entra ID or AWS IAM token
			// replaces the configured password before it is sent, and enforceSslForAuth forces SSL
			// for those methods.
			case 3: {
				/* plain password */
				if (isStandardPostgres ) {
					// A non-null type selects an Entra ID method, and the fetched access token
					// becomes the password. A null or empty token fails with 7035, naming the
					// method and user.
					AzureTokenProvider.AzureAuthType azureAuthType = AzureTokenProvider.AzureAuthType.fromString(authenticationMethod);
					if (azureAuthType != null) {
						try {
							String accessToken = new AzureTokenProvider().getAccessToken(null,
									AZURE_DB_SCOPE, userName, password,
									connectionProperties.getProperty(AZURE_TENANT_ID_PROPERTY), azureAuthType);
							if (accessToken == null || accessToken.isEmpty()) {
								throw exceptions.getException(7035,
										new String[]{authenticationMethod, userName});
							}
							passwordChars = accessToken.toCharArray();
						} catch (PgDriverException e) {
							throw exceptions.wrapException(e);
						}
					}
					// The IAM token is generated from serverName, portnumber, the user and the AWS
					// key and region properties, and it is sent as the password.
					if(AWS_IAM_AUTH.equalsIgnoreCase(authenticationMethod) ){
						try {
							String token = AwsIamTokenProvider.generateAuthToken(connectionProperties.getValue("serverName"),
									Integer.parseInt(connectionProperties.getValue("portnumber")),
									userName,
									connectionProperties.getProperty(AWS_ACCESS_KEY_PROPERTY),
									connectionProperties.getProperty(AWS_SECRET_KEY_PROPERTY),
									connectionProperties.getProperty(AWS_REGION_PROPERTY));
							passwordChars = token.toCharArray();

						} catch (PgDriverException e) {
							throw exceptions.wrapException(e);
						}
					}
				}
				// The current incoming message is ended before the 'p' reply is written, and a new
				// stream is begun to read the server's next request.
				queryExecutor.endStream();
				queryExecutor.sendChar('p');
				msg.writeChars(passwordChars);
				queryExecutor.beginStream();
				response = queryExecutor.receiveMessage();
			}
			break;
			case 4:
				/* crypt password */
				throw exceptions.getException(7000,
						new String[]{"CRYPT"}, "08001");

			// The MD5 reply is 'md5' followed by hex(md5(hex(md5(password + user)) + salt)) and a
			// NUL. Each char is cast to one byte, so only the low byte of a non-ASCII character is
			// hashed.
			case 5: {
				/* MD5 */
				char[] md5PasswordChars = connectionProperties.getPasswordChars();
				// temp holds the password bytes followed by the user bytes; password 'pw' with
				// user 'al' hashes the four bytes p, w, a, l.
				byte[] temp = new byte[md5PasswordChars.length + valueChars.length];

				for (int i = 0; i < md5PasswordChars.length; i++)
					temp[i] = (byte) md5PasswordChars[i];
				for (int i = 0; i < valueChars.length; i++)
					temp[md5PasswordChars.length + i] = (byte) valueChars[i];

				MessageDigest md5;

				try {
					md5 = DigestFactory.getDigest("MD5");
				} catch (Exception e) {
					throw exceptions.getException(6001,
							new String[] { e.getMessage() } );
				}


				byte[] temp_digest = md5.digest(temp);

				// Room for 32 hex digits, the 4-byte salt and a NUL: 16*2 + 4 + 1 = 37 bytes for
				// the 16-byte MD5 digest.
				byte[] hex_digest = new byte[temp_digest.length * 2 + 4 + 1];

				HexEncoder.encode(temp_digest, hex_digest);

				// Position 32 is zeroed after each encoding. The first time, the salt read next
				// overwrites it; the second time, it ends the 33-byte reply.
				hex_digest[32] = (byte) 0;

				// append the salt sent by the server
				input.readBytes(hex_digest, 32, 4);

				// The second round hashes the 32 hex digits plus the 4 salt bytes, 36 bytes in
				// all.
				md5.update(hex_digest, 0, 32+4);

				byte[] final_digest = md5.digest();

				HexEncoder.encode(final_digest, hex_digest);

				hex_digest[32] = (byte) 0;

				queryExecutor.endStream();
				queryExecutor.sendChar('p');
				// The reply is the text md5, then the 32 hex digits and the NUL at position 32.
				msg.writeAscii("md5");
				msg.writeBytes(hex_digest, 0, 32 + 1);
				queryExecutor.beginStream();
				response = queryExecutor.receiveMessage();
			}
			break;
			case 6:
				/* scm credential */
				throw  exceptions.getException(7000,
						new String[]{"SCM_CREDENTIAL"}, "08001");
			// Kerberos targets servicePrincipalName, or serverName when that is empty. The first
			// token from initSecContext is sent as the reply, and LOGINCONFIGNAME is passed
			// through to KerberosAuthenticator.create.
			case 7: {
				/* GSSAPI */
				String spn = connectionProperties.getValue("servicePrincipalName");
				if (spn == null || spn.equalsIgnoreCase("")) {
					spn = connectionProperties.getValue("serverName");
				}
				queryExecutor.endStream();
				queryExecutor.sendChar('p');
				try {
					byte[] gssInitialData = KerberosAuthenticator.create(spn, connectionProperties.getProperty("LOGINCONFIGNAME")).initSecContext(null);
					msg.writeBytes(gssInitialData, 0, gssInitialData.length );
					queryExecutor.beginStream();
				} catch (PgDriverException e) {
					throw exceptions.wrapException(e);
				}
				response = queryExecutor.receiveMessage();
			}
			break;
			case 8: {
				/* GSSAPI, continuing */

				int contLen = queryExecutor.getMessageLength() - 4;
				// Continuation data is read into a local buffer so the stream moves past it; no
				// further token is written before the next message is read.
				byte contAuthData[] = new byte[contLen];
				input.readBytes(contAuthData, 0, contLen);
				response = queryExecutor.receiveMessage();
			}
			break;
			case 9: {
				/* SSPI */
				throw  exceptions.getException(7000,
						new String[]{"SSPI"}, "08001");
			}
			// The SCRAM exchange spans three requests. Code 10 creates the authenticator with the
			// name sent at startup and the password property, and sends the initial response.
			// Codes 11 and 12 pass the server messages to that same object, so they depend on code
			// 10 having run first.
			case 10: {
				/* SASL */
				scramAuthenticator = new ScramAuthenticator(new String(valueChars), new String(connectionProperties.getPasswordChars()), queryExecutor, this);
				scramAuthenticator.startScram();
				scramAuthenticator.sendInitialResponse();
				response = queryExecutor.receiveMessage();
				break;
			}
			case 11: {
				/* SASL*/
				scramAuthenticator.handleServerFirst(queryExecutor.getMessageLength() - 4);
				response = queryExecutor.receiveMessage();
				break;
			}
			case 12: {
				/* SASL */
				scramAuthenticator.handleServerFinal(queryExecutor.getMessageLength() - 4);
				// The mechanism is recorded only after the server's final message has been
				// handled.
				saslMechanism = scramAuthenticator.getMechanism();
				response = queryExecutor.receiveMessage();
				break;
			}
			default:
				throw exceptions.getException(7000,
						new String[]{"UNKNOWN ID: " + areq},"08001");
			}
		}

		// After authentication succeeds, the server sends backend key data and parameter status
		// before ReadyForQuery. Other message types get no handling here.
		while ( response != 'Z' )
		{
			switch (response)
			{
			case 'K':
				/* backend key data */
				backendProcessId = input.readInt();
				backendSecretKey = input.readInt();
				break;

			// The parameter name is matched against PARAMETER_NAME_BYTES. A matched name has its
			// value read; any other name's value is skipped.
			case 'S':
				/* parameter status */
				switch (queryExecutor.indexOfMatch(PARAMETER_NAME_BYTES))
				{
				case 0:
					clientEncoding = queryExecutor.readString();
					break;

				case 1:
					serverEncoding = queryExecutor.readString();
					break;

				case 2:
					// Only the exact values 'on' and 'off' change the flag.
					String scs = queryExecutor.readString();
					if (scs.equals("on"))
					{
						standardConformingStrings = true;
					}
					else if (scs.equals("off"))
					{
						standardConformingStrings = false;
					}
					break;

				default:
					queryExecutor.skipString();
				}
				break;

			default:
				break;
			}
			response = queryExecutor.receiveMessage();
		}

		// move to the "ready" state
		queryExecutor.readReadyIdle();
	}

	/**
	 * Chooses the converter used for all later text, from the encodings captured at login, with
	 * codePageOverride taking precedence. It runs after authenticate, so serverEncoding and
	 * clientEncoding must be non-null, and a mismatch between them is error 6001. Encodings that
	 * cannot be converted switch both sides to UTF-8.
	 */
	private void configureEncoding() throws SQLException
	{
		if (!serverEncoding.equals(clientEncoding))
			throw exceptions.getException(6001,
					new String[] {"Unexpected mismatch of client_encoding and server_encoding"});

		// A client_encoding of UNICODE makes the name used below UTF-8.
		if (clientEncoding.equals("UNICODE"))
			serverEncoding = "UTF-8";

		String newEncoding = serverEncoding;
		// An override is mapped through PgEncodingMap. If the map gives null, the Charset lookup
		// below fills javaEncoding.
		if(codePageOverride != null)
		{
			newEncoding = codePageOverride;
			javaEncoding = PgEncodingMap.getJavaEncoding(newEncoding);
    	}
    	else if (serverEncoding.equals("WIN1252"))
		{
			// WIN1252 and WIN1251 become the converter names 1252 and 1251, with the Java charset
			// names set next.
			newEncoding = "1252";
			// Special case: use windows-1252 instead of Cp1252
			javaEncoding = "windows-1252";
		}
    	else if (serverEncoding.equals("WIN1251"))
		{
			newEncoding = "1251";
			// Special case: use windows-1251 instead of Cp1251
			javaEncoding = "windows-1251";
		}
		else if (serverEncoding.equals("UTF8") || serverEncoding.equals("UTF-8"))
		{
			javaEncoding = "UTF-8";
		}

		// First a converter is built for newEncoding. If no Java name is known yet, it is resolved
		// through Charset.forName, and PgEncodingMap must have a server name for the result.
		CharsetConverter converter = null;
		try {
			converter = CharsetConverter.create(newEncoding, connection.getCharsetCache());
			if (javaEncoding == null)
			{
				Charset c = Charset.forName(newEncoding);
				javaEncoding = c.name();
				// Error 1009 for a Java charset with no server counterpart lands in the catch
				// below, like the other failures.
				if (PgEncodingMap.getPgEncoding(javaEncoding) == null)
					throw new PgDriverException(1009, newEncoding);
			}
		} catch (PgDriverException | IllegalArgumentException e) {
			//if we could not map the database encoding,
			//let's switch to working with UTF-8 for maximum coverage
			setClientEncoding("UTF8");

			// Reached on any failure above, including IllegalArgumentException from
			// Charset.forName. Once SET CLIENT_ENCODING 'UTF8' has succeeded, the fallback
			// converter and the UTF-8 Java name replace whatever was chosen.
			converter = new FallbackCharsetConverter();
			javaEncoding = "UTF-8";
		}

		// From here on, text is converted with the chosen converter, which replaces the
		// provisional one set in openConnection.
		protocolConnection.setServerInfo(converter);
	}

	/**
	 * Full version() text, e.g. 'PostgreSQL 15.3, compiled by ...'; parseServerVersion takes the
	 * product and version from it.
	 */
	public String getServerVersion() throws SQLException {
        return queryForString("select version()");
	}

	/**
	 * The tests are ordered, so text containing several markers gets the first match.
	 */
	private ServerType parseServerType(String serverVersion) {
		if(serverVersion.contains(DENODO_VERSION_PREFIX)) {
			return ServerType.DENODO;
		}
		else if(serverVersion.contains(YELLOWBRICK_VERSION_PREFIX)) {
			return ServerType.YELLOWBRICK;
		}
		else if(serverVersion.contains(GREENPLUM_PRODUCT)) {
			return ServerType.GREENPLUM;
		}
		else if(serverVersion.contains(REDSHIFT_PRODUCT)) {
			return ServerType.REDSHIFT;
		}
		return ServerType.OTHER;

	}

    //
    // Parse server version (X.Y.Z format) and save it to numeric representation.
    //
	private void parseServerVersion() throws SQLException {
		// Checks that the product found in version() matches the constructor's flag, and otherwise
		// raises 7001 with the found and expected names. It then extracts serverProduct and
		// serverVersion in a product-specific way and packs the dotted version into versionNumber
		// and the major and minor fields.
		String serverInfo = getServerVersion();
		String[] args = new String[2];
		// args holds the found and expected product names for error 7001; OTHER is reported as
		// POSTGRESQL.
		ServerType serverType = parseServerType(serverInfo);

		// Set server product variables
		if (isStandardPostgres) {
			switch (serverType) {
				case OTHER:
					// For 'PostgreSQL 15.3, compiled by ...', the product is the text before the
					// first space. The version runs to the next space with a trailing comma
					// dropped, giving '15.3'; with no second space it runs to the end.
					int endIndex = serverInfo.indexOf(' ');
					serverProduct = serverInfo.substring(0, endIndex);
					int versionEndIndex = serverInfo.indexOf(' ', endIndex + 1);
					if (versionEndIndex == -1) {
						versionEndIndex = serverInfo.length();
					} else if (serverInfo.charAt(versionEndIndex - 1) == ',') {
						--versionEndIndex;
					}
					serverVersion = serverInfo.substring(endIndex + 1, versionEndIndex);
					break;
				case YELLOWBRICK:
					// The version is the text from the prefix length up to the first '-', so the
					// text is expected to start with YELLOWBRICK_VERSION_PREFIX. For example,
					// prefix + '5.2.1-x' gives '5.2.1'.
					int endTag = serverInfo.indexOf('-');
					int startTag = YELLOWBRICK_VERSION_PREFIX.length();
					serverVersion = serverInfo.substring(startTag, endTag);
					serverProduct = "Yellowbrick";
					isYellowbrick = true;
					break;
				// A standard connection that reaches a server of another listed product is refused
				// with 7001.
				case GREENPLUM:
					throw exceptions.getException(7001,
							new String[] { "GREENPLUM",  "POSTGRESQL"});
				case REDSHIFT:
					throw exceptions.getException(7001,
							new String[] { "REDSHIFT",  "POSTGRESQL"});
				case DENODO: {
					throw exceptions.getException(7001,
							new String[] {"DENODO", "POSTGRESQL"});
				}
			}
		} else if (isGreenplum) {
			if (serverType != ServerType.GREENPLUM) {
				args[0] = serverType == ServerType.OTHER ? "POSTGRESQL" :  serverType.toString() ;
				args[1] = "GREENPLUM";
				throw exceptions.getException(7001, args);
			}
			int prefixStart = serverInfo.indexOf(GREENPLUM_PRODUCT);
			int versionStart;
			String hawqPrefix = "HAWQ";
			int hawq = serverInfo.indexOf(hawqPrefix);

			if (hawq != -1) {
				serverProduct = serverInfo.substring(hawq, hawq + hawqPrefix.length());
				versionStart = hawq + hawqPrefix.length();
			} else {
				int pos = prefixStart + GREENPLUM_PRODUCT.length();
				serverProduct = serverInfo.substring(prefixStart, pos);

				// Greenplum format is  ProductName DatabaseVersion on OS, compiled by Compiler
				// where DatabaseVersion has the format like 8.2.15

				int prodVersion = serverInfo.indexOf(' ', pos + 1);
				versionStart = prodVersion;
			}

			// versionStart points at the space before the version, so the version runs from the
			// next character up to the following space.
			int endOfVersion = serverInfo.indexOf(' ', versionStart + 1);
			serverVersion = serverInfo.substring(versionStart + 1, endOfVersion);
		} else if (isRedshift){
			if (serverType != ServerType.REDSHIFT) {
				args[0] = serverType == ServerType.OTHER ? "POSTGRESQL" :  serverType.toString() ;
				args[1] = "REDSHIFT";
				throw exceptions.getException(7001, args);
			}

			// The version is the word after REDSHIFT_PRODUCT: '..., Redshift 1.0.5' gives '1.0.5',
			// and a trailing comma is dropped as in the standard case.
			int prefixStart = serverInfo.indexOf(REDSHIFT_PRODUCT);
			serverProduct = REDSHIFT_PRODUCT;
			// Redshift connections treat strings as standard conforming whatever the login
			// reported.
			standardConformingStrings = true;

			int start = serverInfo.indexOf(" ", prefixStart);
			int endIndex = serverInfo.indexOf(' ', start + 1);
			if(endIndex == -1) {
				endIndex = serverInfo.length();
			} else if(serverInfo.charAt(endIndex - 1) == ','){
				--endIndex;
			}
			serverVersion = serverInfo.substring(start + 1, endIndex);
		}else if (isDenodo) {
			if(serverType != ServerType.DENODO) {
				args[0] = serverType == ServerType.OTHER ? "POSTGRESQL" :  serverType.toString() ;
				args[1] = "DENODO";
				throw exceptions.getException(7001, args);
			}
			// The version is the first word after DENODO_VERSION_PREFIX, which is taken to start
			// the text; prefix + '8.0 ...' gives '8.0'.
			serverInfo = serverInfo.substring(DENODO_VERSION_PREFIX.length());
			serverVersion = serverInfo.substring(0, serverInfo.indexOf(" "));
			serverProduct = "Denodo";
		}


		// Splits serverVersion on '.' into at most four parts, each cut to its leading digits, and
		// missing parts stay '0'. For example, '9.6.24' gives 9, 6, 24, 0 and versionNumber
		// 9*1000000 + 6*10000 + 24*100 = 9062400, and '16beta1' gives 16000000.
		String[] parts = {"0", "0", "0", "0"};
		int start2 = 0;
		int pos2 = 0;
		boolean done;
		int idx = 0;

		do {
			pos2 = serverVersion.indexOf('.', start2);
			if (pos2 == -1)
			{
				done = true;
				pos2 = serverVersion.length();
			}
			else
			{
				done = false;
			}

			// An empty segment, as in '1..2', keeps its '0'.
			if (start2 < pos2)
				parts[idx] = extractLeadingDigits(serverVersion.substring(start2, pos2));
			idx++;
			start2 = pos2 + 1;
		} while (!done && idx < parts.length);

		versionNumber =
				Long.parseLong(parts[0]) * 1000000 +
				Long.parseLong(parts[1]) * 10000 +
				Long.parseLong(parts[2]) * 100 +
				Long.parseLong(parts[3]);

		// majorVersion drives hasPgGetExpr, isVersion9OrLater and the postgres14Features switch in
		// initializeSettings.
		majorVersion = Integer.parseInt(parts[0]);
		minorVersion = Integer.parseInt(parts[1]);
	}

	static String ZERO_VERSION_PART = "0";

	/**
	 * Returns the leading digits of s, or "0" if s does not start with a digit.
	 */
	private String extractLeadingDigits(String s)
	{
		int end;
		for (end = 0; end < s.length(); ++end)
		{
			char c = s.charAt(end);
			if (c < '0' || c > '9')
				break;
		}

		// For example, '3rc1' gives '3' and 'beta' gives '0'; only the ASCII digits 0-9 count.
		if (0 == end)
			return ZERO_VERSION_PART;

		return s.substring(0, end);
	}

	/**
	 * Opens the session. It picks a provisional converter, checks the authentication properties,
	 * builds the protocol objects, negotiates SSL, loads the prepare-threshold settings and runs
	 * authenticate. initializeSettings relies on the protocolConnection and queryExecutor created
	 * here.
	 */
	@Override
	public void openConnection() throws SQLException {
		// Converter used until the server encoding is known
		CharsetConverter converter = null;
		try {
			codePageOverride = connectionProperties.getValue(CODE_PAGE_OVERRIDE_PROPERTY);
			// Until the server's encoding is known, text uses codePageOverride when it is
			// non-empty, and code page 1252 otherwise.
			converter = CharsetConverter.create(null != codePageOverride  && !codePageOverride.isEmpty() ? codePageOverride : "1252", connection.getCharsetCache());
		}catch (PgDriverException e) {
			throw exceptions.wrapException(e);
		}

		// These property checks run before the ProtocolConnection is built, so bad settings fail
		// before the server is contacted.
		rejectAuthMethodForRedshift();

		if (AWS_IAM_AUTH.equalsIgnoreCase(connectionProperties.getValue("authenticationMethod"))) {
			validateAwsIamProperties();
		}

		protocolConnection = new ProtocolConnection(this);
		protocolConnection.setServerInfo(converter);
		queryExecutor = new ProtocolReader(protocolConnection, warnings);

		// SSL and requestSSL both ask the server first. If it refuses, SSL fails with 7007
		// (SQLState 08001), while requestSSL adds warning 7008 and carries on over the plain
		// connection. Any other value, or none, skips the negotiation.
		String encryptMethod = connectionProperties.getValue(ENCRYPTION_METHOD_PROPERTY);
		if (null != encryptMethod && (encryptMethod.equalsIgnoreCase("REQUESTSSL") || encryptMethod
				.equalsIgnoreCase("SSL"))) {
				// * check whether server and driver supports SSL or not
			if (isSslSupported()) {
				// When the server accepts, reconnect runs and a new reader is built over the
				// reopened connection before the startup message goes out.
				protocolConnection.reconnect();
				queryExecutor = new ProtocolReader(protocolConnection, warnings);
			} else if (encryptMethod.equalsIgnoreCase("SSL")) {
				  throw exceptions.getException(
						  7007, "08001");
			} else {
				  warnings.addWarning(7008);
			}
		}

		if (isPrepareThresholdSupported()) {
			loadEnablePrepareThreshold();
			loadPrepareThreshold();
		}

		// Login runs only after SSL negotiation, so passwords and tokens are sent over the
		// negotiated connection.
		authenticate();
		// The login timeout bounded each read of the login (SocketFactory2); from here on reads
		// wait as setNetworkTimeout says.
		try {
			protocolConnection.socket.setSoTimeout(0);
		} catch (IOException e) {
			throw exceptions.wrapException(e);
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for 'true' in any letter case; any other text turns the
	 * setting off.
	 */
	private void loadEnablePrepareThreshold() {
		String propVal = connectionProperties.getValue(ENABLE_PREPARE_THRESHOLD_PROPERTY);
        if (null != propVal) {
            try {
                 enablePrepareThreshold = Boolean.parseBoolean (propVal);
			} catch (Exception ex) {
				enablePrepareThreshold = getEnablePrepareThresholdDefaultValue();
			}
        }
	}

	/**
	 * A non-integer keeps the current value, which starts as getPrepareThresholdDefaultValue(),
	 * and a negative number resets to that default. With the base default, '5' gives 5, '-2' gives
	 * 1 and 'abc' leaves 1.
	 */
	private void loadPrepareThreshold() {
		String propVal = connectionProperties.getValue(PREPARE_THRESHOLD_PROPERTY);
		if (null != propVal) {
			try {
				prepareThreshold = Integer.parseInt(propVal);
			} catch (Exception e) { }
			if (prepareThreshold < 0) {
				prepareThreshold = getPrepareThresholdDefaultValue();
			}
		}
	}

	/**
	 * Hooks for subclasses. With the base values, the prepare-threshold properties are neither
	 * offered nor read, and getPrepareThreshold returns 1.
	 */
	protected boolean isPrepareThresholdSupported() {
        return false;
    }

	protected boolean getEnablePrepareThresholdDefaultValue() {
		return false;
	}

	protected int getPrepareThresholdDefaultValue() {
		return 1;
	}

	/**
	 * Runs after openConnection. configureEncoding comes first so the queries that follow are
	 * decoded with the converter it installs. parseServerVersion must come before the HAWQ check
	 * and the majorVersion test at the end, and invalid property values keep their field defaults.
	 */
	@Override
	protected void initializeSettings() throws SQLException
	{
		codePageOverride = connectionProperties.getValue(CODE_PAGE_OVERRIDE_PROPERTY);
		configureEncoding();
		parseServerVersion();
		try
		{
			// Any failure, including a reply with no row, leaves the fallback '32'.
			maxIndexKeys =
					queryForString("select current_setting('max_index_keys')");
		}
		catch (Exception e) { maxIndexKeys = "32"; }

		loadMaxFunctionArgs();

		// The session time zone follows the JVM default, e.g. SET TIME ZONE 'UTC'. A server that
		// rejects the ID keeps its own zone, and no error is raised.
		TimeZone tz = TimeZone.getDefault();
		try {
			executeSimpleQuery("SET TIME ZONE '"+tz.getID()+"'");
		}
		catch (SQLException e) {
		}

		String propVal = connectionProperties.getValue("fetchTWFSasTime");
		if (propVal != null) {
			try {
				fetchTwfsAsTime = Boolean.parseBoolean(propVal);
			}catch (Exception e) { }
		}

		loadIncludeFunctionsSetting();

		// Passed to protocolConnection as it is; beginTransaction reads the resulting
		// transactionErrorBehavior, where 2 adds the internal savepoint.
		String transactionErrorBehaviorProperty = connectionProperties.getValue("TransactionErrorBehavior");
		if (transactionErrorBehaviorProperty != null)
			protocolConnection.setTransactionErrorBehavior(transactionErrorBehaviorProperty);

		// For this and the following integer and boolean properties, an unparsable value leaves
		// the field default without a warning.
		propVal = connectionProperties.getValue("varcharClobThreshold");
		if (propVal != null) {
			try{
				m_varcharClobThreshold = Integer.parseInt(propVal);
			}catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("useParamBindingsAsHintsForStoredProcCall");
		if (propVal != null) {
			try{
				paramBindingsAsHintsForStoredProcCall = Boolean.parseBoolean(propVal);
			}catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("charStorageThreshold");
		if (propVal != null) {
			try{
				charStorageThreshold = Integer.parseInt(propVal);
			}catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("binaryStorageThreshold");
		if (propVal != null) {
			try{
				binaryStorageThreshold = Integer.parseInt(propVal);
			}catch (Exception e) { }
		}
		propVal = connectionProperties.getValue("thresholdForDiskOverflow");
		if (propVal != null) {
			try{
				diskOverflowThreshold = Integer.parseInt(propVal);
			}catch (Exception e) { }
		}
		// No null check is needed because parseBoolean(null) is false, so an absent property turns
		// extended metadata off.
		propVal = connectionProperties.getValue("ExtendedColumnMetaData");
		try{
			extendedColumnMetaData = Boolean.parseBoolean(propVal);
		}catch (Exception e) { }

		// The four size limits are range-checked. A value outside the range keeps the default and
		// adds warning 7009 naming the property and its bounds; for example, maxVarcharSize 0
		// warns and stays 10485760.
		propVal = connectionProperties.getValue("maxVarcharSize");
		if (propVal != null)
		{
			try
			{
			    int maxVarcharPropVal = Integer.parseInt(propVal);
			    if (maxVarcharPropVal < 1 || maxVarcharPropVal > 10240*1024)
			    {
                    warnings.addWarningWithArgs(7009, new String[]{ "maxVarcharSize", "1", "10485760" });
			    }
			    else
			    {
			    	maxVarcharSize = maxVarcharPropVal;
			    }
			}
			catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("maxLongVarcharSize");
		if (propVal != null)
		{
			try
			{
			    int maxLongVarcharPropVal = Integer.parseInt(propVal);
			    if (maxLongVarcharPropVal < 1 || maxLongVarcharPropVal > 1073741823)
			    {
                    warnings.addWarningWithArgs(7009, new String[]{ "maxLongVarcharSize", "1", "1073741823" });
			    }
			    else
			    {
			    	maxLongVarcharSize = maxLongVarcharPropVal;
			    }
			}
			catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("maxNumericScale");
		if (propVal != null)
		{
			try
			{
			    int maxNumericScalePropVal = Integer.parseInt(propVal);
			    if (maxNumericScalePropVal < 0 || maxNumericScalePropVal > 998)
			    {
                    warnings.addWarningWithArgs(7009, new String[]{ "maxNumericScale", "0", "998" });
			    }
			    else
			    {
			    	maxNumericScale = maxNumericScalePropVal;
			    }
			}
			catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("maxNumericPrecision");
		if (propVal != null)
		{
			try
			{
			    int maxNumericPrecisionPropVal = Integer.parseInt(propVal);
			    if (maxNumericPrecisionPropVal < 1 || maxNumericPrecisionPropVal > 1000)
			    {
                    warnings.addWarningWithArgs(7009, new String[]{ "maxNumericPrecision", "1", "1000" });
			    }
			    else
			    {
			    	maxNumericPrecision = maxNumericPrecisionPropVal;
			    }
			}
			catch (Exception e) { }
		}

		propVal = connectionProperties.getValue("supportsCatalogs");
		if (propVal != null) {
			try {
				setSupportsCatalogs(Boolean.parseBoolean(propVal));
			} catch (Exception e) {}
		}

		// A server that parseServerVersion identified as HAWQ runs without the inherited extended
		// features.
		if(serverProduct.equals("HAWQ")){
			extendedFeaturesEnabled = false;
		}

		// Do not load OID type names for Redshift.
		if (!isRedshift){
			// Without the oid names, citext, geometry, geography and enum columns are described as
			// UNKNOWN by buildTypeInfo.
			loadOidTypeNames();
		}

		// postgres14Features is set only for standard connections with major version 14 or later,
		// and nonDenodoFeatures for every product except Denodo.
		if(isStandardPostgres && majorVersion >= 14){
			postgres14Features = true;
		}

		if(!isDenodo){
			nonDenodoFeatures = true;
		}

	}

	/**
	 * Overridable; on any failure maxFunctionArgs becomes '100'.
	 */
	protected void loadMaxFunctionArgs() {
		try
		{
			maxFunctionArgs =
					queryForString("SELECT setting FROM pg_settings where name = 'max_function_args'");
		}
		catch (Exception e1) { maxFunctionArgs = "100"; }
	}

	/**
	 * Writes the terminate message 'X' through the same send-then-beginStream sequence as other
	 * requests. The finally block still closes protocolConnection when that fails or when
	 * queryExecutor was never created.
	 */
	@Override
	public void close() throws SQLException {
		try {
			if (queryExecutor != null)
			{
			  queryExecutor.sendChar('X');
			  queryExecutor.beginStream();
			}
		} catch (SQLException e) {
			// The session is gone already (ended by the server or the network): closing the
			// socket is all that is left to do.
		} finally {
			if (protocolConnection != null) {
				protocolConnection.close();
			}
		}
	}

	/**
	 * After the first BEGIN has been prepared, later ones are not sent here. usePipelining and
	 * checkPending make runCheck send the bound 'B' statement just before the next message, and
	 * isInTransaction already reports true. With TransactionErrorBehavior 2, the internal
	 * savepoint follows in either case.
	 */
	@Override
	protected void beginTransaction() throws SQLException {
        if (beginSent)
            protocolConnection.usePipelining = checkPending = true;
        else {
            // The first BEGIN is parsed as statement 'B' and run at once, so the server is in a
            // transaction before this returns.
            executeTransactionCommand("BEGIN", BEGIN_TAG);
            beginSent = true;
        }

        // 2: errors roll back to the internal savepoint
        if (protocolConnection.transactionErrorBehavior == 2)
        	setSavepoint();
	}

	@Override
	protected void endTransaction() throws SQLException {
        // END is parsed once as statement 'E' and afterwards only rebound and run. Unlike BEGIN,
        // it always runs immediately.
        if (endSent)
            executeTransactionCommand(null, END_TAG);
        else {
            executeTransactionCommand("END", END_TAG);
            endSent = true;
        }
	}

	@Override
	protected void rollbackTransaction() throws SQLException {
		// Greenplum connections send ROLLBACK as a simple query every time; other products use the
		// prepared 'R' statement.
		if (isGreenplum)
			executeSimpleQuery("ROLLBACK");
		else if (rollbackSent)
			executeTransactionCommand(null, ROLLBACK_TAG);
		else {
			executeTransactionCommand("ROLLBACK", ROLLBACK_TAG);
			rollbackSent = true;
		}
	}

    public void setSavepoint() throws SQLException {
        // This savepoint is the recovery point: neither runCheck (before it runs) nor its own
        // ReadyForQuery asks for another one.
        recoveryPointPending = false;
        // SAVEPOINT is prepared once under tag 'S' with the current savepointName and only rebound
        // afterwards, so changing savepointName after the first call has no effect here.
        if (savepointSent)
            executeTransactionCommand(null, SAVEPOINT_TAG);
        else {
			executeTransactionCommand("SAVEPOINT " + savepointName, SAVEPOINT_TAG);
		   savepointSent = true;
		}
        recoveryPointPending = false;
    }

    /**
     * Rolls back to the internal savepoint with a simple query. The savepoint itself stays
     * defined.
     */
    public void rollbackToSavepoint() throws SQLException {
		StringBuilder sb = getSharedBuilder();
		sb.append("ROLLBACK TO SAVEPOINT ").append(savepointName);
		executeSimpleQuery(sb.toString());
    }

	@Override
	protected void commitTransaction() throws SQLException {
		// COMMIT follows the same pattern: parsed once as 'C', then rebound.
		if (commitSent)
			executeTransactionCommand(null, COMMIT_TAG);
		else
		{
			executeTransactionCommand("COMMIT", COMMIT_TAG);
			commitSent = true;
		}
	}

	@Override
	public EscapeProcessor createStatementFactory() throws SQLException {
		return new FunctionEscapeTranslator();
	}

	@Override
	public DDBulkLoad createBulkLoadObject() throws SQLException {
		return new BulkLoader(connection);
	}

	/**
	 * Maps handler codes 151 to 174 to this driver's value classes. Size-bound handlers get the
	 * field's maximum length, and the stream and lob handlers keep their own code; other codes go
	 * to the base class.
	 */
	@Override
	public ColumnValue createValueHandler(int targetType, FieldInfo info) {
		switch (targetType) {
			case 151:
				return new BitStringValue(this, info.getMaxLength());
			case 152:
				return new BooleanValue(this);
			case 153:
				return new ShortTextValue(this, info.getMaxLength());
			case 154:
				return new Int4ByteValue(this, info.getMaxLength());
			case 155:
				return new IntegerTextValue(this, info.getMaxLength());
			case 156:
				return new TextValue2(this, info.getMaxLength());
			case 157:
				return new DateValue(this, info.getMaxLength());
			case 158:
				return new TimeValue(this, info.getMaxLength());
			case 159:
				return new TimeTzValue(this, info.getMaxLength());
			case 160:
				return new TimestampValue(this, info.getMaxLength());
			case 161:
				return new TimestampTzHandler(this, info.getMaxLength());
			// Codes 162 and 163 both give ClobStreamValue, and 164 and 165 CharLobValue, each
			// keeping its code. buildTypeInfo uses the same codes directly for long char, long
			// varchar, json, text and xml columns.
			case 162:
				return new ClobStreamValue(this, 162);
			case 163:
				return new ClobStreamValue(this, 163);
			case 164:
				return new CharLobValue(this, 164);
			case 165:
				return new CharLobValue(this, 165);
			case 166:
				return new ByteaStreamValue(this, 166);
			case 167:
				return new BitStringStreamValue(this, 167);
			case 168:
				return new TextValue(this, info.getMaxLength());
			case 169:
				return new ArrayValue(this);
			case 170:
				return new UpdateCountValue(this);
			case 171:
				return new ResultValue(this);
			case 172:
				return new BlobStreamValue(this);
			case 173:
				return new BinaryValue(this);
			case 174:
				return new LengthPrefixedValue(this);
			default:
				return super.createValueHandler(targetType, info);
		}
	}


	/**
	 * Reports READ COMMITTED without asking the server.
	 */
	@Override
	protected int getTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Builds SET TRANSACTION ISOLATION LEVEL with the matching name;
	 * Connection.TRANSACTION_SERIALIZABLE, for example, ends the statement with SERIALIZABLE. Any
	 * other level, including TRANSACTION_NONE, fails with 7004 before anything is sent.
	 */
	@Override
	protected void setTransactionIsolation(int level) throws SQLException {
		StringBuilder sb = getSharedBuilder();

		sb.append("SET TRANSACTION ISOLATION LEVEL ");

		switch (level) {
		case Connection.TRANSACTION_READ_COMMITTED:
			sb.append("READ COMMITTED");
			break;
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			sb.append("READ UNCOMMITTED");
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			sb.append("REPEATABLE READ");
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
			sb.append("SERIALIZABLE");
			break;
		default:
			throw exceptions.getException(7004,
					new String[] { String.valueOf(level)});
		}

		executeSimpleQuery(sb.toString());
	}
	/**
	 * The overrides from here to supportsSavepoints are fixed answers: no property setup, null
	 * from nativeSql and getAdditionalKeywords, names and values returned unchanged, and no
	 * attribute handling.
	 */
	@Override
	public void initProperties(Properties properties) throws SQLException {
	}

	@Override
	public String nativeSql(String sql) throws SQLException {
		return null;
	}

	@Override
	public void setAttribute(String attr, Object obj) throws SQLException {
	}

	@Override
	protected String normalizeName(String s) throws SQLException {
		return s;
	}

	@Override
	protected String normalizeValue(String v) throws SQLException {
		return v;
	}

	@Override
	protected String[] getAdditionalKeywords() {
		return null;
	}

	@Override
	protected boolean supportsNamedParameters() {
		return false;
	}

	@Override
	public boolean supportsSavepoints() {
		return true;
	}


	/**
	 * Catalog and database both report the databaseName recorded by authenticate.
	 */
	@Override
	protected String getCatalog() throws SQLException {
		return databaseName;
	}

	@Override
	public Socket getSocket() {
		return protocolConnection.socket;
	}

	@Override
	public String getDatabase() {
		return databaseName;
	}

	public boolean getEnablePrepareThreshold() {
		return enablePrepareThreshold;
	}

	public int getPrepareThreshold() {
		return prepareThreshold;
	}

	@Override
	public int getServerSupportLevel() {
		return 3;
	}

	@Override
	protected boolean supportsFetchDirection(int direction) {
		return true;
	}

	@Override
	public void mergeProperties(BaseConnectionProperties properties, BaseConnectionProperties properties2)
	throws SQLException {
		super.mergeProperties(properties, properties2);
	}

	/**
	 * For Entra ID password, Entra ID service-principal and AWS IAM logins (any letter case),
	 * encryptionMethod is overwritten with SSL. openConnection then refuses a server without SSL
	 * instead of sending the token over a plain connection.
	 */
	@Override
	public void enforceSslForAuth(
		BaseConnectionProperties properties, BaseConnection baseConnection, BaseExceptions baseExceptions) throws SQLException {
		String authMethod = properties.getValue("authenticationMethod");
		if (authMethod != null && (authMethod
				.equalsIgnoreCase(ENTRA_ID_PASSWORD_AUTH) || authMethod
				.equalsIgnoreCase(ENTRA_ID_SERVICE_PRINCIPAL_AUTH) || authMethod
				.equalsIgnoreCase(AWS_IAM_AUTH))) {
			properties.setValue(ENCRYPTION_METHOD_PROPERTY, "SSL");
		}
	}

	/**
	 * The named savepoint operations are simple queries built in the shared builder, and the name
	 * is appended exactly as given.
	 */
	@Override
	protected void releaseSavepoint(String name) throws SQLException {
		StringBuilder sb = getSharedBuilder();
		sb.append("RELEASE SAVEPOINT ").append(name);
		executeSimpleQuery(sb.toString());
	}

	@Override
    protected void createSavepoint(String name) throws SQLException {
    	StringBuilder sb = getSharedBuilder();
		sb.append("SAVEPOINT ").append(name);
		executeSimpleQuery(sb.toString());
    }

	@Override
	protected void rollbackToNamedSavepoint(String name) throws SQLException {
		StringBuilder sb = getSharedBuilder();
		sb.append("ROLLBACK TO SAVEPOINT ").append(name);
		executeSimpleQuery(sb.toString());
	}

	/**
	 * Delegates to releaseSavepoint.
	 */
	@Override
	protected void releaseNamedSavepoint(String name) throws SQLException {
		this.releaseSavepoint(name);
	}

	/**
	 * Must run before the startup message, on the connection openConnection just built. It writes
	 * the SSL request and reads the one-byte answer.
	 */
	public boolean isSslSupported() throws SQLException {

		MessageWriter msg = queryExecutor.sendChar('\0');
		msg.writeInt(80877103);
		InputBuffer input = queryExecutor.beginStream();
		// 'S' means the server will go on with SSL; any other byte counts as a refusal.
		char response = (char) input.readByte();
		boolean flag = (response == 'S');
		queryExecutor.endStream();
		// true for SSL support else false
		return flag;
	}

	@Override
	public boolean isCopyInSupported() {
		return true;
	}

	@Override
	public boolean isQueryTimeoutSupported() {
		return true;
	}

	@Override
	public boolean isSchemaSupported() {
		return false;
	}

	@Override
	public void reset() throws SQLException {
	}

	/**
	 * For an Entra ID service-principal login, returns the token that was sent as the user.
	 * Otherwise it returns the user property, which authenticate may have filled from user.name.
	 */
	@Override
	protected String getCurrentUser() throws SQLException {
		if (isStandardPostgres && ENTRA_ID_SERVICE_PRINCIPAL_AUTH
				.equalsIgnoreCase(connectionProperties.getProperty("authenticationMethod"))) {
			return azureToken;
		}
		return new String(connectionProperties.getUserChars());
	}

	/**
	 * The capability answers from here on are constants, independent of server product and
	 * version.
	 */
	@Override
	public boolean supportsBatchUpdates() {
		return false;
	}

	@Override
	public boolean supportsGetGeneratedKeys() {
		return false;
	}

	@Override
	public boolean supportsCatalogRequests() {
		return true;
	}

	@Override
	public boolean supportsSchemaTerm() {
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() {
		return false;
	}

	@Override
	protected boolean supportsSetSchema() {
		return true;
	}

	@Override
	protected boolean isDirectoryMatch(String dir, String pattern) throws SQLException {
		return false;
	}

	/**
	 * Runs a simple query and returns a string value from the first column state. A row
	 * description ('T') creates the column state that each data row ('D') fills, and every other
	 * message is skipped until ReadyForQuery.
	 */
	private String queryForString(String sql) throws SQLException {

		queryExecutor.sendChar('Q').writeString(sql);
		queryExecutor.beginStream();
		int response = queryExecutor.receiveMessage();

		StatementState[] qState = null;
		while( response != 'Z' )
		{
			switch (response)
			{
			case 'T':
				qState = queryExecutor.readFieldDescriptions(this, false);
				break;
			case 'D':
				queryExecutor.readFieldValues(qState);
				break;
			default:
				queryExecutor.skipMessage();
				break;
			}
			response = queryExecutor.receiveMessage();
		}
		queryExecutor.readReadyIdle();

		// If no row description arrived, qState is null and this line fails. The settings lookups
		// in initializeSettings and loadMaxFunctionArgs catch that and use their defaults.
		return qState[0].resultSet.getString(-1, exceptions);
	}

	/**
	 * Sets client_encoding on the server and checks the value the server reports back.
	 *
	 * @param encoding String representation of client_encoding state
	 */
	private void setClientEncoding(String encoding) throws SQLException
	{

		// Called from the configureEncoding fallback with UTF8; the encoding name is placed inside
		// the quotes as given.
		queryExecutor.sendChar('Q').writeString("SET CLIENT_ENCODING TO '" + encoding + "'");
		queryExecutor.beginStream();
		int response = queryExecutor.receiveMessage();

		// Expects at most one parameter report, then CommandComplete, then ReadyForQuery. Only a
		// parameter matching index 0 of PARAMETER_NAME_BYTES is compared with the requested
		// encoding.
		if (response == 'S')
		{
			switch (queryExecutor.indexOfMatch(PARAMETER_NAME_BYTES))
			{
			case 0:
				String s = queryExecutor.readString();
				if (!s.equals(encoding))
				{
					throw exceptions.getException(6001, new String[] {"Returned client_encoding does not match specified client_encoding"});
				}
				break;

			default:
				queryExecutor.skipString();
			}
			response = queryExecutor.receiveMessage();
		}

		// Each reply step is optional, so a reply without a parameter report or CommandComplete is
		// still accepted.
		if(response == 'C')
		{
			queryExecutor.readCommandStatus();
			response = queryExecutor.receiveMessage();
		}

		if (response == 'Z')
			queryExecutor.readReadyIdle();

	}

	/**
	 * Executes an SQL statement without returning any results.
	 *
	 * @param sql sql statement to be executed
	 * @throws SQLException if a database error occurs
	 */
	public void executeSimpleQuery(String sql) throws SQLException {
		// Reads until ReadyForQuery, consuming CommandComplete and skipping other messages. 'E'
		// and 'N' get no handling of their own here.
		queryExecutor.sendChar('Q').writeString(sql);
		queryExecutor.beginStream();
		int response = queryExecutor.receiveMessage();

		while( response != 'Z' )
		{
			switch (response)
			{
			case 'C':
				queryExecutor.readCommandStatus();
				break;
			case 'E':
			case 'N':
				break;
			default:
				queryExecutor.skipMessage();
				break;
			}
			response = queryExecutor.receiveMessage();
		}
		queryExecutor.readReadyIdle();

	}

	/**
	 * Runs one transaction statement as a prepared statement whose name is the one-character tag.
	 * With statement text it sends Parse, Bind, Execute and Sync; with null it reuses the earlier
	 * Parse and sends only Bind, Execute and Sync. Callers pass null only after that tag was
	 * parsed on this session, which the *Sent flags track.
	 */
	protected void executeTransactionCommand(String statement, char firstBindChunk) throws SQLException
	{
		MessageWriter pw;
		if (statement == null)
			pw = queryExecutor.sendChar('B');
		else
		{
			pw = queryExecutor.sendChar('P');	// parse, the tag character names the statement

			// The statement name is the tag byte followed by the string terminator, e.g. 'C' for
			// COMMIT.
			pw.writeByte((byte) firstBindChunk);
			pw.writeTerminator();
			pw.writeString(statement);

			pw.writeZeroShort(); // no parameters
			pw.beginMessage('B');
		}
		pw.writeTerminator();	// no portal (unnamed)

		// Bind names the prepared statement by the same tag.
		pw.writeByte((byte) firstBindChunk);

		pw.writeTerminator();
		// The three zero counts are: no parameter format codes, no parameter values and no result
		// format codes.
		pw.writeZeroShort();
		pw.writeZeroShort();
		pw.writeZeroShort();

		pw.beginMessage('E');	// with no limit, fetch rows of unnamed portal
		pw.writeTerminator();
		pw.writeInt(0);

		// Sync ends the sequence so the server answers with ReadyForQuery, which the loop below
		// waits for.
		pw.beginMessage('S');

		queryExecutor.beginStream();
		int response = queryExecutor.receiveMessage();
		// CommandComplete is consumed; ParseComplete, BindComplete and any other reply are
		// skipped.
		while( response != 'Z' )
		{
			switch (response)
			{
			case 'C':
				queryExecutor.readCommandStatus();
				break;
			default:
				queryExecutor.skipMessage();
				break;
			}
			response = queryExecutor.receiveMessage();
		}
		queryExecutor.readReadyIdle();
	}

	/**
	 * Values start at 1; because the counter is an int, it wraps to negative values after
	 * Integer.MAX_VALUE calls.
	 */
	public int nextId()
	{
		return idCounter++;
	}

	/** The transaction state the last ReadyForQuery reported. */
	public static final class TransactionStatus {
		public boolean idle = true;
	}

	public final TransactionStatus transactionStatus = new TransactionStatus();

	/**
	 * Set when the next message must wait for the BEGIN beginTransaction left pending or for the
	 * internal savepoint; the reader then calls runCheck before writing it.
	 */
	public boolean checkPending;
	/**
	 * Set by markRecoveryPoint and cleared by runCheck and setSavepoint.
	 */
	private boolean recoveryPointPending;

	/** Asks for the internal savepoint (TransactionErrorBehavior RollbackSavepoint) before the next message. */
	public void markRecoveryPoint() {
		recoveryPointPending = checkPending = true;
	}

	/** Runs the pending BEGIN, then the pending internal savepoint, each to its ReadyForQuery. */
	public void runCheck() throws SQLException {
		// Cleared first so the BEGIN and SAVEPOINT sent below do not trigger runCheck again when
		// the reader writes them.
		checkPending = false;
		// usePipelining means beginTransaction deferred its BEGIN, so the prepared 'B' statement
		// is bound and run now.
		if (protocolConnection.usePipelining)
			executeTransactionCommand(null, BEGIN_TAG);
		if (recoveryPointPending) {
			recoveryPointPending = false;
			setSavepoint();
		}
	}

	@Override
	public boolean isInTransaction() {
		// A deferred BEGIN counts as being in a transaction even before the server has seen it.
		return !transactionStatus.idle || protocolConnection.usePipelining;
	}

	@Override
	public String getEncoding() {
		return protocolConnection.getEncoding();
	}

	@Override
	public int getDiskOverflowThreshold() {
		return diskOverflowThreshold;
	}

	/** The format of a parameter of type oid: binary (1) for the types getNumericTypeFlag marks. */
	public byte getFormatCode(int oid) {
		return getNumericTypeFlag(oid);
	}

	/**
	 * Returns the first argument when it is zero or more. Otherwise the second argument is a type
	 * modifier: -1 means no limit and gives 0, and any other value has 4 subtracted. For example,
	 * (-1, 24) gives 20, (-1, -1) gives 0 and (12, 24) gives 12.
	 */
	private int decodeTypmodLength (int specialPrecision, int typMod)
	{
		if (specialPrecision < 0)	// Negative precision: derive the length from the type modifier
			if (typMod == -1) return 0;
			else return typMod - 4;
		else
			return specialPrecision;
	}

	/**
	 * Gives 1 for int2 (21), int4 (23), int8 (20), float4 (700), float8 (701) and bytea (17), the
	 * oids buildTypeInfo names, and 0 for every other type.
	 */
	public byte getNumericTypeFlag(int type)
	{
		switch (type)
		{
		case 21: case 23: case 20: case 700: case 701: case 17:
			return 1;

		default:
			return 0;
		}
	}

	/**
	 * A single ColumnInfo shared by getTypeInfo and buildTypeInfo. Each build overwrites it, so a
	 * caller still holding the reference sees the next build's values.
	 */
	protected ColumnInfo typeInfo = new ColumnInfo();

	/**
	 * Ignores every argument and returns the shared typeInfo as the last buildTypeInfo left it.
	 */
	public ColumnInfo getTypeInfo(int dataType, String typeName, int specialLength, int specialPrecision, boolean autoIncrement, int handlerType)
	{

		return typeInfo;
	}

	/**
	 * Fills the shared typeInfo for server type oid dataType: SQL type, name, precision (usually
	 * copied into radix), scale and value handler. specialLength and specialPrecision carry a
	 * length or the type modifier. handlerType -1 asks for no handler, and for several binary and
	 * numeric types 1 and 0 pick different handler classes. Only the four fields set at the top
	 * are reset on each call, so a field a branch leaves alone, often value when handlerType is
	 * -1, keeps the previous column's setting.
	 */
	public ColumnInfo buildTypeInfo(int dataType, int specialLength, int specialPrecision, int nullMode, int handlerType)
	{
		typeInfo.typeInfo = protocolConnection.getServerInfo();
		typeInfo.nullable = nullMode;
		typeInfo.displaySize = 4;
		typeInfo.caseSensitive = false;
		switch (dataType)
		{
			case 16: // bool
				typeInfo.sqlType = Types.BOOLEAN;
				typeInfo.radix = 1;
				typeInfo.precision = 1;
				typeInfo.autoIncrement = false;
				typeInfo.scale = 0;
				typeInfo.typeName = "BOOLEAN";
				if (handlerType != -1) typeInfo.value = new BooleanValue(this);
				break;
			case 17: // bytea
				if(isDenodo){
					typeInfo.sqlType = Types.BLOB;
				}
				else{
					typeInfo.sqlType = Types.LONGVARBINARY;
				}
				typeInfo.radix = Integer.MAX_VALUE;
				typeInfo.precision = Integer.MAX_VALUE;
				typeInfo.scale = 0;
				if(isDenodo){
					typeInfo.typeName="BLOB";
				}
				else{
					typeInfo.typeName="BYTEA";
				}
				typeInfo.autoIncrement = false;
				// For bytea, handlerType 1 gives BlobStreamValue and 0 gives ByteaStreamValue; any
				// other value leaves value unchanged.
				if (handlerType == 1) typeInfo.value = new BlobStreamValue(this);
				else if (handlerType == 0) typeInfo.value = new ByteaStreamValue(this, 166);
				break;
			case 19: // name
				typeInfo.sqlType = Types.CHAR;
				// name: the length comes from decodeTypmodLength, and the text handler's size is
				// that length times protocolConnection.serverVersionNumber.
				typeInfo.radix = typeInfo.precision = decodeTypmodLength(specialLength, specialPrecision);
				typeInfo.scale = 0;
				typeInfo.autoIncrement = false;
				typeInfo.typeName = "NAME";
				if (handlerType != -1) typeInfo.value = new TextValue(this, typeInfo.precision * protocolConnection.serverVersionNumber);
				break;
			case 20: // int8/bigint
				typeInfo.sqlType = Types.BIGINT;
				typeInfo.radix = 20;
				typeInfo.precision = 19;
				typeInfo.scale = 0;
				typeInfo.typeName = isDenodo ? "LONG" : "BIGINT";
				// autoIncrement is true here only for the integer, float, money and numeric
				// branches; every other branch sets it to false.
				typeInfo.autoIncrement = true;
				if (handlerType == 1) typeInfo.value = new ResultValue(this);
				else if (handlerType == 0) typeInfo.value = new IntegerTextValue(this, typeInfo.precision);
				break;
			case 21: // int2/smallint
				typeInfo.sqlType = Types.SMALLINT;
				typeInfo.radix = 6;
				typeInfo.precision = 5;
				typeInfo.scale = 0;
				typeInfo.typeName = "SMALLINT";
				typeInfo.autoIncrement = true;
				if (handlerType == 1) typeInfo.value = new ArrayValue(this);
				else if (handlerType == 0) typeInfo.value = new ShortTextValue(this, typeInfo.precision);
				break;
			case 23: // int4/integer
				typeInfo.sqlType = Types.INTEGER;
				typeInfo.radix = 11;
				typeInfo.precision = 10;
				typeInfo.scale = 0;
				typeInfo.typeName = isDenodo ? "INT" : "INTEGER";
				typeInfo.autoIncrement = true;
				if (handlerType == 1) typeInfo.value = new UpdateCountValue(this);
				else if (handlerType == 0) typeInfo.value = new Int4ByteValue(this, typeInfo.precision);
				break;
			case 25: // text
				// text is reported as LONGVARCHAR with size maxLongVarcharSize and read through
				// CharLobValue.
				typeInfo.sqlType = Types.LONGVARCHAR;
				typeInfo.radix = maxLongVarcharSize;
				typeInfo.precision = maxLongVarcharSize;
				typeInfo.scale = 0;
				typeInfo.typeName = "TEXT";
				typeInfo.caseSensitive = true;
				typeInfo.autoIncrement = false;
				if (handlerType != -1) typeInfo.value = new CharLobValue(this, 164);
				break;
			case 114: // json
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = Integer.MAX_VALUE;
				typeInfo.precision = Integer.MAX_VALUE;
				typeInfo.scale = 0;
				typeInfo.typeName = "JSON";
				typeInfo.caseSensitive = true;
				typeInfo.autoIncrement = false;
				// json and jsonb start at Integer.MAX_VALUE and are capped to maxVarcharSize,
				// 10485760 by default. Their handler is set whatever handlerType is.
				typeInfo.value = new ClobStreamValue(this, 163);
				if(typeInfo.radix > maxVarcharSize)
				{
					typeInfo.radix = typeInfo.precision = maxVarcharSize;
				}
				break;
			case 142: // xml
				typeInfo.sqlType = Types.SQLXML;
				typeInfo.radix = 10485760;
				typeInfo.precision = 10485760;
				typeInfo.scale = 0;
				typeInfo.typeName = "XML";
				typeInfo.caseSensitive = true;
				typeInfo.displaySize = 1;
				typeInfo.autoIncrement = false;
				if (handlerType != -1) typeInfo.value = new CharLobValue(this, 165);
				break;
			case 600: // point
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 64;
				typeInfo.scale = 0;
				typeInfo.typeName = "POINT";
				typeInfo.autoIncrement = false;
				// The geometric, network, range and other text-like types are VARCHAR with fixed
				// or maxVarcharSize sizes, and they always get a TextValue whatever handlerType
				// is.
				typeInfo.value = new TextValue(this, 163);
				break;
			case 601: // lseg
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 128;
				typeInfo.scale = 0;
				typeInfo.typeName = "LSEG";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 602: // path
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = maxVarcharSize;
				typeInfo.scale = 0;
				typeInfo.typeName = "PATH";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 603: // box
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 128;
				typeInfo.scale = 0;
				typeInfo.typeName = "BOX";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 604: // polygon
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = maxVarcharSize;
				typeInfo.scale = 0;
				typeInfo.typeName = "POLYGON";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 628: // line
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = maxVarcharSize;
				typeInfo.scale = 0;
				typeInfo.typeName = "LINE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 650: // cidr
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.typeName = "CIDR";
				typeInfo.radix = typeInfo.precision = 128;
				typeInfo.scale = 0;
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				if(typeInfo.radix > maxVarcharSize)
				{
					typeInfo.radix = typeInfo.precision = maxVarcharSize;
				}
				break;
			case 700: // float4/real
				if (isDenodo)
				{
					typeInfo.sqlType = Types.FLOAT;
					typeInfo.typeName = "FLOAT";
				}
				else
				{
					typeInfo.sqlType = Types.REAL;
					typeInfo.typeName = "REAL";
				}

				typeInfo.radix = 13;
				typeInfo.precision = 7;
				typeInfo.scale = 0;

				typeInfo.autoIncrement = true;
				if (handlerType == 1) typeInfo.value = new BinaryValue(this);
				else if (handlerType == 0) typeInfo.value = new TextValue2(this, typeInfo.precision);
				break;
			case 701: // float8/double
				typeInfo.sqlType = Types.DOUBLE;
				typeInfo.radix = 22;
				typeInfo.precision = 15;
				typeInfo.scale = 0;
				typeInfo.typeName = isDenodo ? "DOUBLE" : "DOUBLE PRECISION";
				typeInfo.autoIncrement = true;
				if (handlerType == 1) typeInfo.value = new LengthPrefixedValue(this);
				else if (handlerType == 0) typeInfo.value = new TextValue2(this, typeInfo.precision);
				break;
			case 718: // circle
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 96;
				typeInfo.scale = 0;
				typeInfo.typeName = "CIRCLE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 774: // macaddr8
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.typeName = "MACADDR8";
				typeInfo.radix = typeInfo.precision = 23;
				typeInfo.scale = 0;
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 790: // money
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.typeName = "MONEY";
				typeInfo.radix = typeInfo.precision = 27;
				typeInfo.scale = 2;
				typeInfo.autoIncrement = true;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 829: // macaddr
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.typeName = "MACADDR";
				typeInfo.radix = typeInfo.precision = 17;
				typeInfo.scale = 0;
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 869: // inet
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.typeName = "INET";
				typeInfo.radix = typeInfo.precision = 128;
				typeInfo.scale = 0;
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				if(typeInfo.radix > maxVarcharSize)
				{
					typeInfo.radix = typeInfo.precision = maxVarcharSize;
				}
				break;
			case 1042: // bpchar/character
				typeInfo.sqlType = Types.CHAR;
				typeInfo.scale = 0;
				typeInfo.typeName = "CHARACTER";
				typeInfo.caseSensitive = true;
				typeInfo.autoIncrement = false;
				// char(10) arrives with modifier 14 and gives 10. An unbounded char (0) gets
				// 10485760, or YELLOWBRICK_MAX_CHAR_LENGTH when isYellowbrick is set.
				specialLength = decodeTypmodLength(specialLength, specialPrecision);
				if (0 < specialLength) typeInfo.radix = typeInfo.precision = specialLength;
				else typeInfo.radix = typeInfo.precision = isYellowbrick ? YELLOWBRICK_MAX_CHAR_LENGTH : 10485760;
				if (handlerType != -1) {
					// Lengths up to charStorageThreshold (32768 by default) are read as text, and
					// longer ones through ClobStreamValue. maxVarcharSize is not applied to char.
					if (typeInfo.precision <= charStorageThreshold)
						typeInfo.value = new TextValue(this, typeInfo.precision * protocolConnection.serverVersionNumber);
					else typeInfo.value = new ClobStreamValue(this, 162);
				}
				break;
			case 1043: // varchar
				typeInfo.scale = 0;
				typeInfo.typeName = isDenodo ? "TEXT" : "CHARACTER VARYING";
				typeInfo.caseSensitive = true;
				typeInfo.autoIncrement = false;
				// varchar(100) (modifier 104) gives VARCHAR with TextValue. An unbounded varchar
				// gets 10485760, which is above m_varcharClobThreshold, so it becomes LONGVARCHAR
				// with ClobStreamValue; isDenodo keeps VARCHAR and uses 64*1024 = 65536.
				specialLength = decodeTypmodLength(specialLength, specialPrecision);
				if (0 < specialLength) typeInfo.radix = typeInfo.precision = specialLength;
				else typeInfo.radix = typeInfo.precision = isYellowbrick ? YELLOWBRICK_MAX_CHAR_LENGTH : (isDenodo ? 64*1024 : 10485760);

				if (typeInfo.precision > m_varcharClobThreshold && !isDenodo)
					typeInfo.sqlType = Types.LONGVARCHAR;
				else
					typeInfo.sqlType = Types.VARCHAR;

				if (handlerType != -1) {
					if (typeInfo.precision <= m_varcharClobThreshold)
						typeInfo.value = new TextValue(this, typeInfo.precision * protocolConnection.serverVersionNumber);
					else
						typeInfo.value = new ClobStreamValue(this, 163);
				}
				// The cap runs after sqlType and the handler are chosen, so a capped column keeps
				// the choices made from its uncapped length.
				if(typeInfo.radix > maxVarcharSize)
				{
					typeInfo.radix = typeInfo.precision = maxVarcharSize;
				}
				break;
			case 1082: // date
				typeInfo.sqlType = Types.DATE;
				typeInfo.radix = typeInfo.precision = 10;
				typeInfo.scale = 0;
				typeInfo.typeName = isDenodo ? "LOCALDATE" : "DATE";
				typeInfo.autoIncrement = false;
				if (handlerType != -1) typeInfo.value = new DateValue(this, typeInfo.precision);
				break;
			case 1083: // time without time zone
				typeInfo.autoIncrement = false;
				typeInfo.typeName = "TIME";
				if (isDenodo) {
					typeInfo.scale = 0;
					typeInfo.sqlType = Types.TIME;
					typeInfo.precision = 8;
				} else {
					if (specialPrecision == -1) typeInfo.scale = 6;
					else typeInfo.scale = specialPrecision;

					// Scale -1 (no declared precision) becomes 6. TIME gives 8 + scale and
					// TIMESTAMP gives 19 + scale, plus one more when scale > 0, so scale 6 gives
					// 15 or 26.
					if (fetchTwfsAsTime) {
						typeInfo.sqlType = Types.TIME;
						typeInfo.precision = 8 + typeInfo.scale;
					} else {
						typeInfo.sqlType = Types.TIMESTAMP;
						typeInfo.precision = 19 + typeInfo.scale;
					}
				}
				if (typeInfo.scale > 0) typeInfo.precision++;
				typeInfo.radix = typeInfo.precision;
				if (handlerType != -1) typeInfo.value = new TimeValue(this, typeInfo.precision);
				break;
			case 1114: // timestamp
				typeInfo.sqlType = Types.TIMESTAMP;
				typeInfo.typeName="TIMESTAMP";
				typeInfo.scale = specialPrecision;
				typeInfo.autoIncrement = false;
				if(isDenodo){
					typeInfo.radix = typeInfo.precision = 26;
					typeInfo.scale = 6;
				}else{
					// Timestamp scale 0 gives 19. A scale of -1 becomes 6, giving 20 + 6 = 26, and
					// timestamp(3) gives 23.
					if(0 == typeInfo.scale){
						typeInfo.radix = typeInfo.precision = 19;
					}else{
						if(-1 == typeInfo.scale){
							typeInfo.scale = 6;
						}
						typeInfo.radix = typeInfo.precision = 20 + typeInfo.scale;
					}

				}
				if (handlerType != -1) typeInfo.value = new TimestampValue(this, typeInfo.precision);
				break;
			case 1184: // timestamp with time zone
				if(isDenodo){
					typeInfo.sqlType = 2014; // java.sql.Types.TIMESTAMP_WITH_TIMEZONE
					typeInfo.typeName="TIMESTAMPTZ";
					typeInfo.radix = typeInfo.precision = 29; //yyyy-MM-dd HH:mm:ss.SSSZ
					typeInfo.scale = 3;
				}
				else{
					typeInfo.sqlType = Types.TIMESTAMP;
					typeInfo.typeName="TIMESTAMP WITH TIME ZONE";
					typeInfo.scale = specialPrecision;

					// Non-Denodo timestamptz scale 0 gives 25. A scale of -1 becomes 6, giving 26
					// + 6 = 32, and timestamptz(3) gives 29.
					if(0 == typeInfo.scale){
						typeInfo.radix = typeInfo.precision = 25;
					}else{
						if(-1 == typeInfo.scale){
							typeInfo.scale = 6;
						}
						typeInfo.radix = typeInfo.precision = 26 + typeInfo.scale;
					}
				}
				typeInfo.autoIncrement = false;
				if (handlerType != -1) typeInfo.value = new TimestampTzHandler(this, typeInfo.precision);
				break;
			case 1186: // interval
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 64;
				typeInfo.scale = 0;
				typeInfo.typeName = "INTERVAL";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 1266: // time with time zone
				typeInfo.autoIncrement = false;
				typeInfo.typeName = "TIME WITH TIME ZONE";
				if (specialPrecision == -1) typeInfo.scale = 6;
				else typeInfo.scale = specialPrecision;

				// For timetz, scale -1 becomes 6: TIME gives 14 + 6 + 1 = 21 and TIMESTAMP gives
				// 25 + 6 + 1 = 32.
				if (fetchTwfsAsTime) {
					typeInfo.sqlType = Types.TIME;
					typeInfo.precision = 14 + typeInfo.scale;
				} else {
					typeInfo.sqlType = Types.TIMESTAMP;
					typeInfo.precision = 25 + typeInfo.scale;
				}
				if (typeInfo.scale > 0) typeInfo.precision++;
				typeInfo.radix = typeInfo.precision;
				if (handlerType != -1) typeInfo.value = new TimeTzValue(this, typeInfo.precision);
				break;
			case 1560: // bit
				// For bit, the length comes from specialLength, else specialPrecision, else 0.
				// Exactly 1 bit is BIT and any other length is BINARY, and lengths above
				// binaryStorageThreshold get the streaming handler.
				if (specialLength != -1) typeInfo.radix = typeInfo.precision = specialLength;
				else if (specialPrecision != -1) typeInfo.radix = typeInfo.precision = specialPrecision;
				else typeInfo.radix = typeInfo.precision = 0;
				typeInfo.autoIncrement = false;
				typeInfo.scale = 0;
				if (typeInfo.precision == 1) typeInfo.sqlType = Types.BIT;
				else typeInfo.sqlType = Types.BINARY;
				typeInfo.typeName = "BIT";
				if (handlerType != -1){
					if (typeInfo.precision <= binaryStorageThreshold) typeInfo.value = new BitStringValue(this, typeInfo.precision);
					else typeInfo.value = new BitStringStreamValue(this, 167);
				}
				break;
			case 1562: // varbit
				// An unbounded varbit gets 83886080, well above binaryStorageThreshold, so it is
				// streamed unless that threshold is raised.
				if (specialLength != -1) typeInfo.radix = typeInfo.precision = specialLength;
				else if (specialPrecision != -1) typeInfo.radix = typeInfo.precision = specialPrecision;
				else typeInfo.radix = typeInfo.precision = 83886080;
				typeInfo.autoIncrement = false;
				typeInfo.scale = 0;
				typeInfo.sqlType = Types.VARBINARY;
				typeInfo.typeName = "BIT VARYING";
				if (handlerType != -1){
					if (typeInfo.precision <= binaryStorageThreshold) typeInfo.value = new BitStringValue(this, typeInfo.precision);
					else typeInfo.value = new BitStringStreamValue(this, 167);
				}
				break;
			case 1700: // numeric
				if(isDenodo){
					typeInfo.sqlType = Types.DECIMAL;
					typeInfo.typeName="DECIMAL";
					typeInfo.precision = 38;
					typeInfo.scale = 20;
				}
				else{
					typeInfo.sqlType = Types.NUMERIC;
					// specialPrecision is the type modifier: precision in the high 16 bits and
					// scale + 4 in the low 16. numeric(10,2) arrives as (10 << 16) | 6 = 655366
					// and gives 10 and 2. An unconstrained numeric (-1) decodes to 65535 and
					// 65531, which are capped to maxNumericPrecision and maxNumericScale, or to 38
					// and 37 when isYellowbrick is set.
					typeInfo.precision = ((specialPrecision >> 16)  & 0xFFFF);
					if(typeInfo.precision > maxNumericPrecision)
						typeInfo.precision = isYellowbrick ? MAX_PRECISION_DECIMAL : maxNumericPrecision;

					typeInfo.scale = ((specialPrecision & 0xFFFF) - 4);
					if(typeInfo.scale > maxNumericScale)
						typeInfo.scale = isYellowbrick ? DEFAULT_NUMERIC_SCALE : maxNumericScale;
					typeInfo.typeName = "NUMERIC";
				}
				// radix is precision plus one, plus another one when scale > 0, so numeric(10,2)
				// gives 12.
				typeInfo.radix = typeInfo.precision + 1;
				if (typeInfo.scale > 0) typeInfo.radix = typeInfo.radix + 1;
				typeInfo.autoIncrement = true;
				if (handlerType != -1) typeInfo.value = new TextValue2(this, typeInfo.precision);
				break;
			case 2950: // uuid
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = 36;
				typeInfo.precision = 36;
				typeInfo.scale = 0;
				typeInfo.typeName = "UUID";
				typeInfo.autoIncrement = false;
				// uuid text is 36 characters; the cap matters only when maxVarcharSize is set
				// below 36.
				typeInfo.value = new TextValue(this, typeInfo.precision * protocolConnection.serverVersionNumber);
				if(typeInfo.radix > maxVarcharSize)
				{
					typeInfo.radix = typeInfo.precision = maxVarcharSize;
				}
				break;
			case 2970: // txid_snapshot
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = maxVarcharSize;
				typeInfo.scale = 0;
				typeInfo.typeName = "TXID_SNAPSHOT";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3220: // pg_lsn
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 17;
				typeInfo.scale = 0;
				typeInfo.typeName = "PG_LSN";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3802: // jsonb
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = Integer.MAX_VALUE;
				typeInfo.precision = Integer.MAX_VALUE;
				typeInfo.scale = 0;
				typeInfo.typeName = "JSONB";
				typeInfo.caseSensitive = true;
				typeInfo.autoIncrement = false;
				typeInfo.value = new ClobStreamValue(this, 163);
				if(typeInfo.radix > maxVarcharSize)
				{
					typeInfo.radix = typeInfo.precision = maxVarcharSize;
				}
				break;
			case 3904: // int4range
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 38;
				typeInfo.scale = 0;
				typeInfo.typeName = "INT4RANGE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3906: // numrange
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 1350;
				typeInfo.scale = 0;
				typeInfo.typeName = "NUMRANGE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3908: // tsrange
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 57;
				typeInfo.scale = 0;
				typeInfo.typeName = "TSRANGE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3910: // tstzrange
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 65;
				typeInfo.scale = 0;
				typeInfo.typeName = "TSTZRANGE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3912: // daterange
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 25;
				typeInfo.scale = 0;
				typeInfo.typeName = "DATERANGE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			case 3926: // int8range
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.radix = typeInfo.precision = 56;
				typeInfo.scale = 0;
				typeInfo.typeName = "INT8RANGE";
				typeInfo.autoIncrement = false;
				typeInfo.value = new TextValue(this, 163);
				break;
			default:
				// refcursor (1790) and void (2278) only set their name here and share the VARCHAR
				// setup after the chain. Other oids are looked up in oidTypeNames: citext is
				// treated like text, any other loaded name becomes VARCHAR, and an oid missing
				// from the map is described as UNKNOWN.
				if (dataType == 1790)
					typeInfo.typeName = "REFCURSOR";
				else if (dataType == 2278)
					typeInfo.typeName = "OUTPUT PARAM";
				else {
					String oidTypeName = oidTypeNames.get(dataType);
					if (CITEXT_TYPE.equals(oidTypeName)) {
						typeInfo.sqlType = Types.LONGVARCHAR;
						typeInfo.radix = maxLongVarcharSize;
						typeInfo.precision = maxLongVarcharSize;
						typeInfo.scale = 0;
						typeInfo.typeName = CITEXT_TYPE;
						typeInfo.autoIncrement = false;
						if (handlerType != -1) {
							typeInfo.value = new CharLobValue(this, 164);
						}
						break;
					}
					if (oidTypeName != null) {
						typeInfo.sqlType = Types.VARCHAR;
						typeInfo.radix = maxVarcharSize;
						typeInfo.precision = maxVarcharSize;
						typeInfo.scale = 0;
						typeInfo.typeName = oidTypeName;
						typeInfo.autoIncrement = false;
						typeInfo.value = new TextValue(this, 163);
						break;
					}
					setUnknownTypeInfo(handlerType);
					break;
				}
				// refcursor and void (OUT parameter) types
				typeInfo.sqlType = Types.VARCHAR;
				typeInfo.autoIncrement = false;
				// The size is decodeTypmodLength of the modifier pair times
				// protocolConnection.serverVersionNumber; with no modifier (-1, -1) it is 0.
				typeInfo.radix = typeInfo.precision = decodeTypmodLength(specialLength, specialPrecision) * protocolConnection.serverVersionNumber;
				if (handlerType != -1) typeInfo.value = new TextValue(this, typeInfo.precision);
				break;
		}
		return typeInfo;
	}

	/**
	 * An unknown oid becomes a VARCHAR of maxVarcharSize named UNKNOWN, with a TextValue of size 0
	 * unless handlerType is -1.
	 */
	private void setUnknownTypeInfo(int handlerType) {
		typeInfo.typeName = "UNKNOWN";
		typeInfo.sqlType = Types.VARCHAR;
		typeInfo.autoIncrement = false;
		typeInfo.radix = typeInfo.precision = maxVarcharSize;
		if (handlerType != -1) typeInfo.value = new TextValue(this, 0);
	}

	/**
	 * Maps a java.sql.Types value to the server type oid used for a parameter; for example,
	 * Types.TIMESTAMP gives 1114 and Types.TINYINT gives 21. Binary, BLOB, FLOAT/REAL and BOOLEAN
	 * go through overridable getters, and any unlisted type, such as Types.CHAR or Types.CLOB,
	 * becomes 1042.
	 */
	public int toOid(int sqlType, boolean preferredValue)
	{
		switch (sqlType)
		{
		case Types.BIT:
			return 1560;
		case Types.TINYINT:
		case Types.SMALLINT:
			return 21;
		case Types.BIGINT:
			return 20;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
			return getBinaryOid(preferredValue);
		case Types.LONGVARCHAR:
			return 25;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 1700;
		case Types.INTEGER:
			return 23;
		case Types.FLOAT:
		case Types.REAL:
			return getRealOid();
		case Types.DOUBLE:
			return 701;
		case Types.VARCHAR:
			return 1043;
		case Types.BOOLEAN:
			return getBoolOid();
		case Types.DATE:
			return 1082;
		case Types.TIME:
			return 1083;
		case Types.TIMESTAMP:
			return 1114;
		case Types.BLOB:
			return getBlobOid(preferredValue);
		case Types.SQLXML:
			return 142;
		default:
			return 1042;
		}
	}

	/**
	 * With preferredValue false, BLOB gets 1042 and the binary types get 0; subclasses can change
	 * both.
	 */
	protected int getBlobOid(boolean preferredValue) {
		return preferredValue ? 17 : 1042;
	}

	protected int getBinaryOid(boolean preferredValue) {
		return preferredValue ? 17 : 0;
	}

	protected int getRealOid() {
		return 700;
	}

	protected int getBoolOid() {
		return 16;
	}

	/**
	 * Returns a fixed table of 30 flag words. The only variation is for HAWQ, which lowers entry 1
	 * from 7 to 3 and gives entry 13 the value 7 instead of 7 | 32768 = 32775. serverProduct must
	 * already be set by parseServerVersion.
	 */
	@Override
	public int[] getFeatureFlags() throws SQLException {

		boolean isHawq = serverProduct.equals("HAWQ");

		int fcFlags[] = new int[30];

		fcFlags[0] = 2;
		fcFlags[1] = isHawq ? 3 : 7;
		fcFlags[2] = 3;
		fcFlags[3] = 13855;
		fcFlags[4] = 1;
		fcFlags[5] = 1;
		fcFlags[6] = 7;
		fcFlags[7] = 5;
		fcFlags[8] = 7;
		fcFlags[9] = 0;
		fcFlags[10] = 0;
		fcFlags[11] = 1;
		fcFlags[12] = 4225;
		fcFlags[13] = 7 | (isHawq ? 0 : 32768);
		fcFlags[14] = 65705;
		fcFlags[15] = 7664;
		fcFlags[16] = 63;
		fcFlags[17] = 16263;
		fcFlags[18] = 1022;
		fcFlags[19] = 30192;
		fcFlags[20] = 3;
		fcFlags[21] = 15;
		fcFlags[22] = 0;
		fcFlags[25] = 63;
		fcFlags[27] = 63;
		fcFlags[24] = 63;
		fcFlags[23] = 63;
		fcFlags[26] = 0;
		fcFlags[28] = 1;
		fcFlags[29] = 2;

		if (30 != fcFlags.length) throw exceptions.getInternalException(6195);

		return fcFlags;
	}

	/**
	 * Any authenticationMethod value on a Redshift connection, even UserIdPassword, is refused
	 * with 7011 naming that value; other products return at once.
	 */
	private void rejectAuthMethodForRedshift() throws SQLException {
		if(!isRedshift)
			return;
		String [] connectionPropertyNames = {"authenticationMethod"};
		for(int i = 0;i<connectionPropertyNames.length;i++) {
			String property = connectionProperties.getValue("authenticationMethod");
			if (property != null) {
				String[] errorArguments = {property};
				throw exceptions.getException(7011, errorArguments);
			}
		}
	}

	/**
	 * Fills oidTypeNames from pg_type: citext, geometry and geography by name, plus every enum
	 * type (typtype 'e'). Names are upper-cased to compare with CITEXT_TYPE and the other
	 * constants, and an SQLException keeps whatever rows were already added.
	 */
	private void loadOidTypeNames(){
		String  metaDataStmt = "SELECT t.oid ,t.typname FROM pg_catalog.pg_type t JOIN pg_catalog.pg_namespace n ON t.typnamespace = n.oid where (t.typname = 'citext' or t.typname = 'geometry' or t.typname = 'geography' or t.typtype = 'e')";
		try	(SimpleStatement stmt = (SimpleStatement) connection.createStatement();
				RowResultSet rs = (RowResultSet) stmt.executeQuery(metaDataStmt)) {
			while (rs.next()) {
				int oid = rs.getInt(1);
				String typeName = rs.getString(2);
				if(null != typeName)
				{
					typeName = typeName.toUpperCase();
				}
				// A null type name is stored as null, so buildTypeInfo treats that oid as unknown.
				oidTypeNames.put(oid, typeName);
			}
		}catch (SQLException e){
		}
	}

	/**
	 * Only standard connections are checked against majorVersion; every other product counts as 9
	 * or later.
	 */
	public boolean isVersion9OrLater(){
		if(isStandardPostgres && majorVersion < 9)
			return false;
		return true;
	}

	public boolean getIncludeFunctionsInGetProcedures() {
        return includeFunctionsInGetProcedures;
    }

    public void setIncludeFunctionsInGetProcedures(boolean includeFunctionsInGetProcedures) {
        this.includeFunctionsInGetProcedures = includeFunctionsInGetProcedures;
    }

	public boolean isRefCursorSupported(){
		return false;
	}

    public boolean isSchemaUnitSupported(){
    	return false;
    }

    public boolean isCatalogFetchSupported(){
    	return false;
    }

	public boolean isTransactionAware() {
		return true;
	}

	public boolean isLargeObjectSupported() {
		return false;
	}

	// Statement settings ServerPreparedStatement reads: named statements
	// exist, the extended protocol is in use, types are sent only once prepared, batches default
	// to native, and pg_get_expr replaces adsrc.
	public boolean alwaysSendTypes = false;
	public boolean defaultMultiRowInsert = false;
	public boolean extendedProtocol = true;

	public boolean isServerPrepareSupported() {
		return true;
	}

	/**
	 * Requires major version 8 or later, so a 7.x server returns false.
	 */
	public boolean hasPgGetExpr() {
		return majorVersion >= 8;
	}

	/**
	 * The setting is read only for standard connections; for other products
	 * includeFunctionsInGetProcedures stays false.
	 */
	void loadIncludeFunctionsSetting() {
		String includeFunctionsInGetProceduresCall = connectionProperties.getValue("includeFunctionsInGetProceduresCall");
		if (isStandardPostgres && includeFunctionsInGetProceduresCall != null) {
			try {
				setIncludeFunctionsInGetProcedures(Boolean.parseBoolean(includeFunctionsInGetProceduresCall));
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called from openConnection, before the ProtocolConnection is built, when
	 * authenticationMethod is awsiam in any letter case. The checks run in a fixed order and
	 * report the first missing item with 7036. serverName is rejected only when empty, the others
	 * also when they hold only whitespace.
	 */
	private void validateAwsIamProperties() throws SQLException {
		String serverName = connectionProperties.getValue("serverName");
		String user = connectionProperties.getValue("user");
		String accessKey = connectionProperties.getProperty(AWS_ACCESS_KEY_PROPERTY);
		String secretKey = connectionProperties.getProperty(AWS_SECRET_KEY_PROPERTY);
		String region = connectionProperties.getProperty(AWS_REGION_PROPERTY);

		// Validate serverName
		if (serverName == null || serverName.isEmpty()) {
			throw exceptions.getException(7036, new String[]{"serverName"});
		}

		// Validate user
		if (user == null || user.trim().isEmpty()) {
			throw exceptions.getException(7036, new String[]{"user"});
		}

		// Validate accessKey
		if (accessKey == null || accessKey.trim().isEmpty()) {
			throw exceptions.getException(7036, new String[]{"accessKey"});
		}

		// Validate secretKey
		if (secretKey == null || secretKey.trim().isEmpty()) {
			throw exceptions.getException(7036, new String[]{"secretKey"});
		}

		// Validate region
		if (region == null || region.trim().isEmpty()) {
			throw exceptions.getException(7036, new String[]{"region"});
		}
	}
}
