/*
 * Holds the PostgreSQL-specific connection settings of a data source on top of BaseDataSource and
 * moves them between three forms. Each field starts at an inline default. The constructor
 * overrides a field only when the inherited connectionPropertiesFile map has a non-empty string
 * under the upper-case key, so an absent or empty entry keeps the default. The getters and setters
 * read and write the fields directly, without checks. implAddProperties copies every setting into
 * a JNDI Reference as string addresses, and implGetPropertyNameValuePairs renders the same
 * settings as one ';'-separated name=value string with the password and store values in braces.
 */
package adobe.jdbcx.postgresql.postcore;

import adobe.jdbcx.postgresql.base.BaseDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * PostgreSql DataSource
 */
public class PostgreSqlDataSource extends BaseDataSource
{
    private static String footprint = "$Revision$";

    // encryption related settings
    String encryptionMethod = "noEncryption";
    /**
     * The key, store and password strings default to empty rather than null, so the null checks in
     * implAddProperties and implGetPropertyNameValuePairs pass unless a setter is given null, and
     * the empty values are still written out.
     */
    String keyPassword = "";
    String keyStore = "";
    String keyStorePassword = "";
    String trustStore = "";
    String trustStorePassword = "";
    boolean validateServerCertificate = true;
    String hostNameInCertificate = "";

    // transaction error behavior
    String m_transactionErrorBehavior = "RollbackTransaction";
    /**
     * The default of 32768 is also the value exported as varcharClobThreshold when neither a
     * setter nor a file entry changes it.
     */
    int m_varcharClobThreshold = 32768;
    /**
     * This is set by calling an overridable hook. Field initialisers run after BaseDataSource's
     * constructor and before this constructor's body, so a subclass override runs before that
     * subclass's own fields are set and should return a constant.
     */
    boolean enablePrepareThreshold = getEnablePrepareThresholdDefaultValue();
    /**
     * The upper-cased form of this name is the key read from the properties file; the name as
     * written is the name exported to the Reference and to the name=value string.
     */
    static final String ENABLEPREPARETHRESHOLDCONOPTION = "enablePrepareThreshold";
    /**
     * The default comes from getPrepareThresholdDefaultValue, which returns 1 here, with the same
     * initialisation order as enablePrepareThreshold.
     */
    int prepareThreshold = getPrepareThresholdDefaultValue();
    static final String PREPARETHRESHOLDCONOPTION = "prepareThreshold";
    
    //Catalogs 
    boolean supportsCatalogs = true;
    boolean extendedColumnMetaData = false;
    
    //Metadata related flags	
	int maxVarcharSize 			= 10 * 1024 * 1024; // 10 Mb
	/**
	 * (1 << 30) - 1 = 1073741824 - 1 = 1073741823, while maxVarcharSize above is 10 * 1024 * 1024
	 * = 10485760.
	 */
	int maxLongVarcharSize 		= (1 << 30) - 1;
	int maxNumericPrecision		= 1000;
	int maxNumericScale			= 998;
	/**
	 * This is changed only through the private setter, from the constructor's FETCHTWFSASTIME
	 * entry, and has no getter here, though it is exported with the other settings.
	 */
	boolean fetchTWFSasTime = false;
    
	// batch mechanism
	String batchMechanism= "";
	
    // authentication method
    String authenticationMethod = "";
    
    // callEscapeBehavior
    String callEscapeBehavior = "CallIfNoReturn";

    /**
     * Constructor
     */
    public PostgreSqlDataSource()
    {
        // This runs after the field initialisers, so each value taken from the map replaces the
        // inline default. When connectionPropertiesFile is null or empty, every field keeps its
        // default.
        if ((null != connectionPropertiesFile) && (! connectionPropertiesFile.isEmpty()))
        {
            // user
            String propertyStr = (String)connectionPropertiesFile.get("USER");

            // A null or zero-length entry is skipped, so the file cannot set a value to empty. The
            // cast requires each entry to be a String.
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setUser(propertyStr);

            // password
            propertyStr = (String)connectionPropertiesFile.get("PASSWORD");

            if ((null != propertyStr) && (propertyStr.length() > 0))
                setPassword(propertyStr);

            // databaseName
            propertyStr = (String)connectionPropertiesFile.get("DATABASENAME");

            if ((null != propertyStr) && (propertyStr.length() > 0))
                setDatabaseName(propertyStr);

            // serverName
            propertyStr = (String)connectionPropertiesFile.get("SERVERNAME");

            if ((null != propertyStr) && (propertyStr.length() > 0))
                setServerName(propertyStr);

            // portNumber
            try
            {
                // The try covers the lookup, the cast and the parse, so a non-numeric entry such
                // as "54a" leaves the port unchanged instead of failing construction.
                propertyStr = (String)connectionPropertiesFile.get("PORTNUMBER");

                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setPortNumber(Integer.parseInt(propertyStr));
            } catch (Exception ignore)
            {
            }

            // encryptionMethod
            propertyStr = (String)connectionPropertiesFile.get("ENCRYPTIONMETHOD");
            // String settings are passed on as written, with no check against a list of allowed
            // values.
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setEncryptionMethod(propertyStr);
            
            // keyStore
            propertyStr = (String)connectionPropertiesFile.get("KEYSTORE");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setKeyStore(propertyStr);
            
            // keyStorePassword
            propertyStr = (String)connectionPropertiesFile.get("KEYSTOREPASSWORD");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setKeyStorePassword(propertyStr);
            
            // keyPassword
            propertyStr = (String)connectionPropertiesFile.get("KEYPASSWORD");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setKeyPassword(propertyStr);
            
            // trustStore
            propertyStr = (String)connectionPropertiesFile.get("TRUSTSTORE");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setTrustStore(propertyStr);

            // trustStorePassword
            propertyStr = (String)connectionPropertiesFile.get("TRUSTSTOREPASSWORD");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setTrustStorePassword(propertyStr);
            
            // validateServerCertificate
            try
            {
                propertyStr = (String)connectionPropertiesFile.get("VALIDATESERVERCERTIFICATE");

                // Boolean.parseBoolean never throws. "TRUE" gives true, but any other text, such
                // as "yes" or "1", gives false, so such an entry turns validation off rather than
                // keeping the default of true.
                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setValidateServerCertificate(Boolean.parseBoolean(propertyStr));
            } catch (Exception ignore)
            {
            }

            // hostNameInCertificate
            propertyStr = (String)connectionPropertiesFile.get("HOSTNAMEINCERTIFICATE");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setHostNameInCertificate(propertyStr);

            // varcharClobThreshold
            try
            {
                propertyStr = (String)connectionPropertiesFile.get("VARCHARCLOBTHRESHOLD");

                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setVarcharClobThreshold(Integer.parseInt(propertyStr));
            } catch (Exception ignore)
            {
            }
            
            // enablePrepareThreshold value
            try
            {
                // The key is the option name upper-cased, "ENABLEPREPARETHRESHOLD", which matches
                // the upper-case keys used for every other entry.
                propertyStr = (String)connectionPropertiesFile.get(ENABLEPREPARETHRESHOLDCONOPTION.toUpperCase());

                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setEnablePrepareThreshold(Boolean.parseBoolean(propertyStr));
            } catch (Exception ignore)
            {
            }
            
            // prepareThreshold value
            try
            {
                // This is stored independently of enablePrepareThreshold, and no range check is
                // applied, so 0 or a negative number is kept as given.
                propertyStr = (String)connectionPropertiesFile.get(PREPARETHRESHOLDCONOPTION.toUpperCase());

                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setPrepareThreshold(Integer.parseInt(propertyStr));
            } catch (Exception ignore)
            {
            }

            // transactionErrorBehavior
            propertyStr = (String)connectionPropertiesFile.get("TRANSACTIONERRORBEHAVIOR");
            // The value is read from the key TRANSACTIONERRORBEHAVIOR and replaces the
            // "RollbackTransaction" default unchanged.
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setTransactionErrorBehavior(propertyStr);

            // CATALOGS
            // supportsCatalogs
            try
            {
                propertyStr = (String)connectionPropertiesFile.get("SUPPORTSCATALOGS");

                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setSupportsCatalogs(Boolean.parseBoolean(propertyStr));
            } catch (Exception ignore)
            {
            }
            
            // extendedColumnMetaData
            try
            {
                propertyStr = (String)connectionPropertiesFile.get("EXTENDEDCOLUMNMETADATA");

                if ((null != propertyStr) && (propertyStr.length() > 0))
                    setExtendedColumnMetaData(Boolean.parseBoolean(propertyStr));
            } catch (Exception ignore)
            {
            }
            
			// maxVarcharSize
			try
			{
				// The metadata limits are parsed as int. A value above Integer.MAX_VALUE throws
				// NumberFormatException, which the catch absorbs, so the inline default is kept.
				propertyStr = (String) connectionPropertiesFile
						.get("MAXVARCHARSIZE");

				if ((null != propertyStr) && (propertyStr.length() > 0))
					setMaxVarcharSize(Integer.parseInt(propertyStr));
			} catch (Exception ignore)
			{
			}
			
			// maxLongVarcharSize
			try
			{
				propertyStr = (String) connectionPropertiesFile
						.get("MAXLONGVARCHARSIZE");

				if ((null != propertyStr) && (propertyStr.length() > 0))
					setMaxLongVarcharSize(Integer.parseInt(propertyStr));
			} catch (Exception ignore)
			{
			}

			// maxNumericPrecision
			try
			{
				propertyStr = (String) connectionPropertiesFile
						.get("MAXNUMERICPRECISION");

				if ((null != propertyStr) && (propertyStr.length() > 0))
					setMaxNumericPrecision(Integer.parseInt(propertyStr));
			} catch (Exception ignore)
			{
			}

			// maxNumericScale
			try
			{
				propertyStr = (String) connectionPropertiesFile
						.get("MAXNUMERICSCALE");

				if ((null != propertyStr) && (propertyStr.length() > 0))
					setMaxNumericScale(Integer.parseInt(propertyStr));
			} catch (Exception ignore)
			{
			}
			
			//fetchTimeWithoutFractionasTimeFlag
			try
			{
				propertyStr = (String) connectionPropertiesFile
						.get("FETCHTWFSASTIME");

				if ((null != propertyStr) && (propertyStr.length() > 0))
					setFetchTWFSasTime(Boolean.parseBoolean(propertyStr));
			} catch (Exception ignore)
			{
			}
			
			// batch mechanism
			propertyStr = (String)connectionPropertiesFile.get("BATCHMECHANISM");
            // Unlike the numeric and boolean entries, these string lookups are not wrapped in a
            // try, so a non-String value under the key lets a ClassCastException leave the
            // constructor.
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setBatchMechanism(propertyStr);
            
			// authentication method
			propertyStr = (String)connectionPropertiesFile.get("AUTHENTICATIONMETHOD");
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setAuthenticationMethod(propertyStr);
            
			// callEscapeBehavior
			propertyStr = (String)connectionPropertiesFile.get("CALLESCAPEBEHAVIOR");
            // This is the last entry read; keys in the map other than those named above are not
            // read in this constructor.
            if ((null != propertyStr) && (propertyStr.length() > 0))
                setCallEscapeBehavior(propertyStr);            
        }
    }

	
	/**
	 * This hook lets a subclass change the starting value of enablePrepareThreshold. It is called
	 * from a field initialiser, before any constructor body of this class or of a subclass has
	 * run.
	 */
	protected boolean getEnablePrepareThresholdDefaultValue() {
		return false;
	}
	
	/**
	 * The same hook pattern applies to prepareThreshold, whose base default is 1.
	 */
	protected int getPrepareThresholdDefaultValue() {
		return 1;
	}


	/**
	 * Because this setter is private, fetchTWFSasTime is changed only by the constructor's file
	 * lookup.
	 */
	private  void setFetchTWFSasTime(boolean fetchTWFSasTime)
	{
		this.fetchTWFSasTime = fetchTWFSasTime;
	}

	public int getMaxVarcharSize()
	{
		return maxVarcharSize;
	}

	/**
	 * The setters store the value as given, without range checks; the new value appears in the
	 * next Reference or name=value string that is built.
	 */
	public void setMaxVarcharSize(int maxVarcharSize)
	{
		this.maxVarcharSize = maxVarcharSize;
	}

	public int getMaxLongVarcharSize()
	{
		return maxLongVarcharSize;
	}

	public void setMaxLongVarcharSize(int maxLongVarcharSize)
	{
		this.maxLongVarcharSize = maxLongVarcharSize;
	}

	public int getMaxNumericPrecision()
	{
		return maxNumericPrecision;
	}

	public void setMaxNumericPrecision(int maxNumericPrecision)
	{
		this.maxNumericPrecision = maxNumericPrecision;
	}

	public int getMaxNumericScale()
	{
		return maxNumericScale;
	}

	public void setMaxNumericScale(int maxNumericScale)
	{
		this.maxNumericScale = maxNumericScale;
	}

	public boolean getSupportsCatalogs() {
        return supportsCatalogs;
    }
    
	public void setSupportsCatalogs(boolean value){
		supportsCatalogs = value;
	}

	public boolean getExtendedColumnMetaData()
	{
		return extendedColumnMetaData;
	}
	
	public void setExtendedColumnMetaData(boolean extendedColumnMetaData)
	{
		this.extendedColumnMetaData = extendedColumnMetaData;
	}
	
	//
	// VarcharClobThreshold value related methods
	//
	public int getVarcharClobThreshold()
	{
		return m_varcharClobThreshold;
	}

	public void setVarcharClobThreshold(int varcharClobThreshold)
	{
		m_varcharClobThreshold = varcharClobThreshold;
	}


	//
	// EnablePrepareThreshold related methods
	//
	public boolean getEnablePrepareThreshold()
	{
		return enablePrepareThreshold;
	}

	public void setEnablePrepareThreshold(boolean enableprepareThreshold)
	{
		this.enablePrepareThreshold = enableprepareThreshold;
	}

	//
	// PrepareThreshold related methods
	//
	public int getPrepareThreshold()
	{
		return prepareThreshold;
	}

	public void setPrepareThreshold(int prepareThreshold)
	{
		this.prepareThreshold = prepareThreshold;
	}

    //transactionErrorBehavior value related methods
    public String getTransactionErrorBehavior()
    {
        return m_transactionErrorBehavior;
    }

    public void setTransactionErrorBehavior(String transactionErrorBehavior)
    {
        m_transactionErrorBehavior = transactionErrorBehavior;
    }

    //
    // encryptionMethod related methods
    //
    public String getEncryptionMethod() 
    {
  	return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethodValue) 
    {
  	encryptionMethod = encryptionMethodValue;
    }
    
    //
    // keyPassword related methods
    //
    public String getKeyPassword() 
    {
  	return keyPassword;
    }

    @Override
    public void setKeyPassword(String keyPasswordValue) 
    {
  	keyPassword = keyPasswordValue;
    }
    
    //
    // keyStore related methods
    //
    public String getKeyStore() 
    {
  	return keyStore;
    }

    public void setKeyStore(String keyStoreValue) 
    {
  	keyStore = keyStoreValue;
    }
    
    //
    // keyStorePassword related methods
    //
    public String getKeyStorePassword() 
    {
  	return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePasswordValue) 
    {
  	keyStorePassword = keyStorePasswordValue;
    }

    //
    // trustStore related methods
    //
    public String getTrustStore() 
    {
  	return trustStore;
    }

    public void setTrustStore(String trustStoreValue) 
    {
  	trustStore = trustStoreValue;
    }
    
    //
    // trustStorePassword related methods
    //
    public String getTrustStorePassword() 
    {
  	return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePasswordValue) 
    {
  	trustStorePassword = trustStorePasswordValue;
    }
    
    //
    // validateServerCertificate related methods
    //
    @Override
    final public boolean getValidateServerCertificate() 
    {
  	return validateServerCertificate;
    }

    /**
     * The getter and setter are final, so subclasses cannot change them, and the constructor's
     * setValidateServerCertificate call always reaches this body.
     */
    @Override
    final public void setValidateServerCertificate(boolean validateServerCertificateValue) 
    {
  	validateServerCertificate = 	validateServerCertificateValue;
    }
    
    //
    // hostNameInCertificate related methods
    //
    @Override
    public String getHostNameInCertificate() 
    {
  	return hostNameInCertificate;
    }

    @Override
    public void setHostNameInCertificate(String hostNameInCertificateValue) 
    {
  	hostNameInCertificate = hostNameInCertificateValue;
    }
    
    //
    //	batch mechanism related methods
    //
    public String getBatchMechanism()
    {
        return batchMechanism;
    }

    public void setBatchMechanism(String mechanism)
    {
        batchMechanism = mechanism;
    }
    
    //
    // authentication method related methods
    //
    public String getAuthenticationMethod()
    {
  	return authenticationMethod;
    }

    public void setAuthenticationMethod(String value)
    {
  	authenticationMethod = value;
    }
    
    //
    // call escape behavior related methods
    //
    public String getCallEscapeBehavior()
    {
  	return callEscapeBehavior;
    }

    public void setCallEscapeBehavior(String value)
    {
  	callEscapeBehavior = value;
    }

    /**
     * Add connection properties to the reference
     */
    protected void implAddProperties(Reference ref)
    {
        // Each numeric or boolean entry is added inside its own try that swallows any exception,
        // so one failing add does not stop the rest. String entries are added only when non-null
        // and are not wrapped in a try. The address types used here are the names a reader of the
        // Reference has to look up, including the capitalised "TransactionErrorBehavior".
        try
        {
            // Primitives are turned into text with Integer.toString or Boolean.toString, so 32768
            // becomes "32768" and false becomes "false".
            ref.add(new StringRefAddr("varcharClobThreshold", Integer.toString(m_varcharClobThreshold)));
        }
        catch (Exception ignore) {
        }

        try
        {
            ref.add(new StringRefAddr(ENABLEPREPARETHRESHOLDCONOPTION, Boolean.toString(enablePrepareThreshold)));
        }
        catch (Exception ignore) {
        }
        
        try
        {
            ref.add(new StringRefAddr(PREPARETHRESHOLDCONOPTION, Integer.toString(prepareThreshold)));
        }
        catch (Exception ignore) {
        }
        
       // add transactionErrorBehavior to the reference
       if (m_transactionErrorBehavior != null)
            ref.add(new StringRefAddr("TransactionErrorBehavior", m_transactionErrorBehavior));

       // encryption	
        
       // encryptionMethod
       if (encryptionMethod != null)
           ref.add(new StringRefAddr("encryptionMethod", encryptionMethod));
       
       // keyPassword
       if (keyPassword != null)
           ref.add(new StringRefAddr("keyPassword", keyPassword));
       
       // keyStore
       if (keyStore != null)
           ref.add(new StringRefAddr("keyStore", keyStore));
       
       // keyStorePassword
       if (keyStorePassword != null)
           ref.add(new StringRefAddr("keyStorePassword", keyStorePassword));
       
       // trustStore
       if (trustStore != null)
           ref.add(new StringRefAddr("trustStore", trustStore));
       
       // trustStorePassword
       if (trustStorePassword != null)
           ref.add(new StringRefAddr("trustStorePassword", trustStorePassword));
       
       // validateServerCertificate
        try
        {
            ref.add(new StringRefAddr("validateServerCertificate", Boolean.toString(validateServerCertificate)));
        }
        catch (Exception ignore) {
        }

        // hostNameInCertificate
        if (hostNameInCertificate != null)
            ref.add(new StringRefAddr("hostNameInCertificate", hostNameInCertificate));
        
        // Catalogs
        try
        {
            ref.add(new StringRefAddr("supportsCatalogs", Boolean.toString(supportsCatalogs)));
        }
        catch (Exception ignore) {
        }
 
        //extendedColumnMetaData
        try
        {
            ref.add(new StringRefAddr("extendedColumnMetaData", Boolean.toString(extendedColumnMetaData)));
        }
        catch (Exception ignore)
        {
        }
        
        //fetchTWFSasTime
        try
        {
            ref.add(new StringRefAddr("fetchTWFSasTime", Boolean.toString(fetchTWFSasTime)));
        }
        catch (Exception ignore)
        {
        }

        //maxVarcharSize
        try
        {
            ref.add(new StringRefAddr("maxVarcharSize", Integer.toString(maxVarcharSize)));
        }
        catch (Exception ignore)
        {
        }
        
        //maxLongVarcharSize
        try
        {
            ref.add(new StringRefAddr("maxLongVarcharSize", Integer.toString(maxLongVarcharSize)));
        }
        catch (Exception ignore)
        {
        }
        
        //maxNumericPrecision
        try
        {
            ref.add(new StringRefAddr("maxNumericPrecision", Integer.toString(maxNumericPrecision)));
        }
        catch (Exception ignore)
        {
        }
        
        //maxNumericScale
        try
        {
            ref.add(new StringRefAddr("maxNumericScale", Integer.toString(maxNumericScale)));
        }
        catch (Exception ignore)
        {
        }

        // batch mechanism
        if (batchMechanism != null)
        {
        	// An empty string, such as the default "", still produces an address with an empty
        	// value; only null skips the entry.
        	ref.add(new StringRefAddr("batchMechanism", batchMechanism));
        }
        
        // authentication method
        if (authenticationMethod != null)
        {
        	ref.add(new StringRefAddr("authenticationMethod", authenticationMethod));
        }
        
        // call escape behavior
        if (callEscapeBehavior != null)
        {
        	ref.add(new StringRefAddr("callEscapeBehavior", callEscapeBehavior));
        }
    }

    /**
     * Retrieve the connection properties as name value pair.
     * The name value pair is concatenated as "ConnectionPropertyNameN=ConnectionPropertyValueN;"
     * The passwords and store paths are in braces, as in a URL, for they may hold ';'.
     * @return String representation of connection properties
     */
    protected String implGetPropertyNameValuePairs()
        throws SQLException
    {
        // The string is built with a ';' before every entry after the first, so the result has no
        // trailing separator. With all defaults it starts
        // "varcharClobThreshold=32768;enablePrepareThreshold=false;prepareThreshold=1;TransactionErrorBehavior=RollbackTransaction;encryptionMethod=noEncryption;keyPassword={};keyStore={}".
        String nameValueList = null;

        nameValueList = "varcharClobThreshold=" + m_varcharClobThreshold;
        // The option constants are used as the names, so this string and the Reference spell these
        // two options the same way as the properties-file keys before upper-casing.
        nameValueList += ";" + ENABLEPREPARETHRESHOLDCONOPTION + "=" + enablePrepareThreshold;
        nameValueList += ";" + PREPARETHRESHOLDCONOPTION + "=" + prepareThreshold;
        
        // add transactionErrorBehavior
        if (m_transactionErrorBehavior != null)
            nameValueList += ";TransactionErrorBehavior=" + m_transactionErrorBehavior;
        
       // encryptionMethod
       if (encryptionMethod != null)
           nameValueList += ";encryptionMethod=" + encryptionMethod;
       
       // keyPassword
       if (keyPassword != null)
           nameValueList += ";keyPassword=" + braced(keyPassword);
       
       // keyStore
       if (keyStore != null)
           nameValueList += ";keyStore=" + braced(keyStore);
       
       // keyStorePassword
       if (keyStorePassword != null)
           nameValueList += ";keyStorePassword=" + braced(keyStorePassword);
       
       // trustStore
       if (trustStore != null)
           nameValueList += ";trustStore=" + braced(trustStore);
       
       // trustStorePassword
       if (trustStorePassword != null)
           nameValueList += ";trustStorePassword=" + braced(trustStorePassword);
       
       // hostNameInCertificate
       if (hostNameInCertificate != null)
           nameValueList += ";hostNameInCertificate=" + hostNameInCertificate;
       
       // These are appended without a null check because they are primitives. Empty string fields
       // still produce entries such as "keyStore={}".
       nameValueList += ";fetchTWFSasTime=" + fetchTWFSasTime;
       // The order here differs from implAddProperties: maxNumericScale comes before
       // maxNumericPrecision, and validateServerCertificate comes after the metadata limits.
       nameValueList += ";maxVarcharSize=" + maxVarcharSize;
       nameValueList += ";maxLongVarcharSize=" + maxLongVarcharSize;
       nameValueList += ";maxNumericScale=" + maxNumericScale;
       nameValueList += ";maxNumericPrecision=" + maxNumericPrecision;
       nameValueList += ";supportsCatalogs=" + supportsCatalogs;
       nameValueList += ";extendedColumnMetaData=" + extendedColumnMetaData;
       
       // validateServerCertificate
       nameValueList += ";validateServerCertificate=" + validateServerCertificate;

       // Add batchMechanism to nameValueList if not null
       if (batchMechanism != null)
       {
    	   // With the default "", this appends ";batchMechanism=" with nothing after the '='.
    	   nameValueList += ";batchMechanism=" + batchMechanism;
       }
 
       // Add authenticationMethod to nameValueList if not null
       if (authenticationMethod != null)
       {
           nameValueList += ";authenticationMethod=" + authenticationMethod;
       } 

       // Add callEscapeBehavior to nameValueList if not null
       if (callEscapeBehavior != null)
       {
           nameValueList += ";callEscapeBehavior=" + callEscapeBehavior;
       } 
       
       // The result is never null, because the first assignment always sets text and every later
       // step only appends.
       return nameValueList;
    }

    /** value in braces, as the URL parser reads a value that may hold ';' ("}}" stands for '}'). */
    private static String braced(String value)
    {
        // Doubling each '}' lets a reader tell a literal brace from the closing one, so "a}b;c"
        // becomes "{a}}b;c}" and "" becomes "{}". Callers check for null first, because
        // value.replace would throw on a null value.
        return "{" + value.replace("}", "}}") + "}";
    }
}
