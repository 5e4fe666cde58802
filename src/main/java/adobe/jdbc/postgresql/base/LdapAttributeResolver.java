/*
 * Resolves one LDAP attribute value for a distinguished name, using connection settings read once
 * from connection properties in the constructor. loadProperties fills the private fields, which
 * only the getters expose, and resolveAttribute builds a JNDI environment from them, opens an LDAP
 * context, reads the attribute and strips its text down to the bare value. For SSL, JNDI creates
 * LdapSocketFactory by class name and cannot be given an instance. So resolveAttribute puts the
 * socket settings in a thread-local before creating the context and clears it in its finally
 * block, and the factory reads them back while connecting.
 */
package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.net.SocketFactory;

import adobe.jdbc.postgresql.util.PgDriverException;
import adobe.jdbc.postgresql.util.SocketUtil;
import adobe.jdbc.postgresql.util.StoreAccessChecker;

public class LdapAttributeResolver
{
  private static final int LDAP_PORT = 389;
  private static final int LDAPS_PORT = 636;
  /**
   * A LDAPHostNameInCertificate value equal to this text, compared ignoring case, is replaced by
   * serverName, as is a missing one.
   */
  private static final String SERVER_NAME_PLACEHOLDER = "#SERVERNAME#";
  private static final String SSL_METHOD = "SSL";
  private static final String NO_ENCRYPTION = "noEncryption";
  /**
   * Inclusive bounds for a usable portNumber; a value outside them falls back to the default port
   * for the encryption method.
   */
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  private String trustStore;
  private String trustStorePassword;
  private String keyStore;
  private String keyStorePassword;
  private String keyPassword;
  private String hostNameInCertificate;
  private boolean validateServerCertificate;
  private String cryptoProtocolVersion;
  /**
   * Only a value equal to "SSL", ignoring case, turns on SSL; every other value, including this
   * default, leaves useSsl false.
   */
  private String encryptionMethod = NO_ENCRYPTION;

  private String ldapUser;
  private String ldapPassword;
  /**
   * Stored in milliseconds; 0 means no timeout is put into the JNDI or socket settings.
   */
  private int loginTimeoutMillis;
  private int queryTimeoutMillis;

  private boolean useSsl;
  private String serverName;
  /**
   * Stays 389 only when props is null; otherwise loadProperties always assigns a port.
   */
  private int port = LDAP_PORT;
  private String distinguishedName;

  public LdapAttributeResolver(BaseConnectionProperties props)
  {
    loadProperties(props);
  }

  private void loadProperties(BaseConnectionProperties props)
  {
    // With null props every field keeps its default, so serverName stays null and resolveAttribute
    // rejects the call.
    if (props == null)
    {
      return;
    }

    serverName = props.getPropertyValue("serverName");

    String portStr = props.getPropertyValue("portNumber");

    String encMethod = props.getPropertyValue("LDAPEncryptionMethod");
    // The encryption method is read before the port because the fallback port depends on it.
    encryptionMethod = encMethod != null ? encMethod.trim() : NO_ENCRYPTION;

    try
    {
      // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, which
      // the catch below maps to a default port. For example, "abc" with SSL gives 636, and "70000"
      // without SSL gives 389 through the range check.
      port = Integer.parseInt(portStr);
      if (port < MIN_PORT || port > MAX_PORT)
      {
        port = SSL_METHOD.equalsIgnoreCase(encryptionMethod) ? LDAPS_PORT : LDAP_PORT;
      }
    }
    catch (Exception e)
    {
      if (SSL_METHOD.equalsIgnoreCase(encryptionMethod))
      {
        port = LDAPS_PORT;
      }
      else
      {
        port = LDAP_PORT;
      }
    }

    ldapUser = props.getPropertyValue("LDAPUser");
    ldapPassword = props.getPropertyValue("LDAPPassword");

    // Seconds become milliseconds, so "30" gives 30000, while a negative or unparseable value
    // gives 0 and leaves the timeout unset.
    int loginTimeout = parseIntOrDefault(props.getPropertyValue("LDAPLoginTimeout"), 0);
    if (loginTimeout < 0)
    {
      loginTimeout = 0;
    }
    loginTimeoutMillis = loginTimeout * 1000;

    int queryTimeout = parseIntOrDefault(props.getPropertyValue("LDAPQueryTimeout"), 0);
    if (queryTimeout < 0)
    {
      queryTimeout = 0;
    }
    queryTimeoutMillis = queryTimeout * 1000;

    distinguishedName = props.getPropertyValue("LDAPDistinguishedName");

    // The store, certificate and protocol settings are loaded only for SSL; without SSL they stay
    // null and validateServerCertificate stays false.
    if (encryptionMethod != null && SSL_METHOD.equalsIgnoreCase(encryptionMethod.trim()))
    {
      useSsl = true;

      // Each store setting is looked up in order: the LDAP-prefixed property, then the unprefixed
      // one, then the JVM system property.
      trustStore = getPropertyWithFallback(props, "LDAPTrustStore",
          "TrustStore", "javax.net.ssl.trustStore");
      trustStorePassword = getPropertyWithFallback(props, "LDAPTrustStorePassword",
          "TrustStorePassword", "javax.net.ssl.trustStorePassword");
      keyStore = getPropertyWithFallback(props, "LDAPKeyStore",
          "KeyStore", "javax.net.ssl.keyStore");
      keyStorePassword = getPropertyWithFallback(props, "LDAPKeyStorePassword",
          "KeyStorePassword", "javax.net.ssl.keyStorePassword");
      keyPassword = getPropertyWithFallback(props, "LDAPKeyPassword",
          "KeyPassword", null);

      hostNameInCertificate = props.getPropertyValue("LDAPHostNameInCertificate");
      if (hostNameInCertificate == null ||
          hostNameInCertificate.equalsIgnoreCase(SERVER_NAME_PLACEHOLDER))
      {
        hostNameInCertificate = serverName;
      }

      // An absent value means validation is on. Otherwise Boolean.parseBoolean makes anything but
      // "true" (ignoring case) turn it off.
      String validateCertStr = getPropertyWithFallback(props, "LDAPValidateServerCertificate",
          "ValidateServerCertificate", null);
      if (validateCertStr == null)
      {
        validateCertStr = "true";
      }
      validateServerCertificate = Boolean.parseBoolean(validateCertStr);

      cryptoProtocolVersion = getPropertyWithFallback(props, "LDAPCryptoProtocolVersion",
          "CryptoProtocolVersion", null);
    }
  }

  /**
   * Returns the first non-null value among the three sources in order. A null unprefixed or system
   * key skips that step, and null comes back when nothing is set.
   */
  private String getPropertyWithFallback(final BaseConnectionProperties props,
                                         String ldapPrefixedKey,
                                         String unPrefixedKey,
                                         String systemPropertyKey)
  {
    String value = props.getPropertyValue(ldapPrefixedKey);
    if (value != null)
    {
      return value;
    }

    if (unPrefixedKey != null)
    {
      value = props.getPropertyValue(unPrefixedKey);
      if (value != null)
      {
        return value;
      }
    }

    if (systemPropertyKey != null)
    {
      value = System.getProperty(systemPropertyKey);
      if (value != null)
      {
        return value;
      }
    }
    return null;
  }

  /**
   * Falls back to defaultValue for null or non-numeric text instead of throwing.
   */
  private int parseIntOrDefault(String value,
                                int defaultValue)
  {
    try
    {
      return value != null ? Integer.parseInt(value) : defaultValue;
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  public String getTrustStore()
  {
    return trustStore;
  }

  public String getTrustStorePassword()
  {
    return trustStorePassword;
  }

  public String getKeyStore()
  {
    return keyStore;
  }

  public String getKeyStorePassword()
  {
    return keyStorePassword;
  }

  public String getKeyPassword()
  {
    return keyPassword;
  }

  public String getHostNameInCertificate()
  {
    return hostNameInCertificate;
  }

  public boolean isValidateServerCertificate()
  {
    return validateServerCertificate;
  }

  public String getCryptoProtocolVersion()
  {
    return cryptoProtocolVersion;
  }

  public String getEncryptionMethod()
  {
    return encryptionMethod;
  }

  public String getLdapUser()
  {
    return ldapUser;
  }

  public String getLdapPassword()
  {
    return ldapPassword;
  }

  public int getLoginTimeoutMillis()
  {
    return loginTimeoutMillis;
  }

  public int getQueryTimeoutMillis()
  {
    return queryTimeoutMillis;
  }

  public String getServerName()
  {
    return serverName;
  }

  public int getPort()
  {
    return port;
  }

  public String getDistinguishedName()
  {
    return distinguishedName;
  }

  /**
   * Fetches all requested attribute IDs but returns only the text of the first one, attAr[0]. It
   * throws IllegalArgumentException for a missing array, distinguished name or host, and
   * NamingException for lookup or connection failures.
   */
  public String resolveAttribute(final String[] attAr) throws NamingException
  {
    if (attAr == null || attAr.length == 0)
    {
      throw new IllegalArgumentException("Attribute ID array cannot be null or empty");
    }

    if (distinguishedName == null || distinguishedName.trim().isEmpty())
    {
      throw new IllegalArgumentException("LDAP Distinguished Name cannot be null or empty");
    }

    if (serverName == null || serverName.trim().isEmpty())
    {
      throw new IllegalArgumentException("LDAP Host cannot be null or empty");
    }

    InitialLdapContext fCtx = null;
    String retString = null;

    String protocol = useSsl ? "ldaps" : "ldap";
    String provUrl = protocol + "://" + serverName + ":" + port;

    // The context factory class can be overridden through this system property; otherwise the
    // JDK's LDAP factory is used.
    String ctxFactory = System.getProperty("ellefen.naming.factory.initial",
        "com.sun.jndi.ldap.LdapCtxFactory");

    Properties env = new Properties();
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.INITIAL_CONTEXT_FACTORY, ctxFactory);
    env.put(Context.PROVIDER_URL, provUrl);

    // With SSL the socket factory applies the login timeout itself (LOGIN_TIMEOUT below); a JNDI
    // connect timeout would ask it for an unconnected socket, which it cannot make.
    if (loginTimeoutMillis > 0 && !useSsl)
    {
      env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(loginTimeoutMillis));
    }

    if (queryTimeoutMillis > 0)
    {
      // JNDI takes the timeout as milliseconds in string form; it bounds how long a read from the
      // server may wait.
      env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(queryTimeoutMillis));
    }

    // Simple authentication is always requested, even when no user or password is configured.
    if (ldapUser != null)
    {
      env.put(Context.SECURITY_PRINCIPAL, ldapUser);
    }
    if (ldapPassword != null)
    {
      env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
    }

    Properties socketProps = new Properties();

    if (useSsl)
    {
      socketProps.setProperty("VALIDATESERVERCERTIFICATE", Boolean.toString(validateServerCertificate));

      if (cryptoProtocolVersion != null)
      {
        socketProps.setProperty("CRYPTOPROTOCOLVERSION", cryptoProtocolVersion);
      }

      if (keyStore != null)
      {
        // Each store path goes through StoreAccessChecker.checkAccess with the provider URL before
        // it is handed to the socket factory.
        StoreAccessChecker.checkAccess(keyStore, provUrl);
        socketProps.setProperty("KEYSTORE", keyStore);
      }
      if (keyStorePassword != null)
      {
        socketProps.setProperty("KEYSTOREPASSWORD", keyStorePassword);
      }
      if (keyPassword != null)
      {
        socketProps.setProperty("KEYPASSWORD", keyPassword);
      }

      if (trustStore != null)
      {
        StoreAccessChecker.checkAccess(trustStore, provUrl);
        socketProps.setProperty("TRUSTSTORE", trustStore);
      }
      if (trustStorePassword != null)
      {
        socketProps.setProperty("TRUSTSTOREPASSWORD", trustStorePassword);
      }

      if (hostNameInCertificate != null)
      {
        socketProps.setProperty("HOSTNAMEINCERTIFICATE", hostNameInCertificate);
      }

      if (loginTimeoutMillis > 0)
      {
        socketProps.setProperty("LOGIN_TIMEOUT", String.valueOf(loginTimeoutMillis));
      }

      // JNDI instantiates this factory by name through its static getDefault method, so the
      // settings can only reach it through the thread-local.
      env.put("java.naming.ldap.factory.socket", LdapSocketFactory.class.getName());
    }

    try
    {
      // The properties are set even without SSL, where they are empty. They must be in place
      // before the context is created, because the factory reads them on this thread during
      // connect.
      LdapSocketFactoryProperties.setProperties(socketProps);

      fCtx = new InitialLdapContext(env, null);

      Attributes answer = fCtx.getAttributes(distinguishedName, attAr);
      if (answer != null && answer.get(attAr[0]) != null)
      {
        // For a single-valued attribute, the text looks like "id: value". Everything after the
        // first colon is kept, so "memberOf: (x)" becomes "(x)" after trimming.
        String response = answer.get(attAr[0]).toString();
        int idx = response.indexOf(':');
        if (idx >= 0)
        {
          response = response.substring((idx + 1)).trim();
        }
        else
        {
          response = response.trim();
        }

        retString = response;
        if ((response != null) && (response.length() > 0))
        {
          int beginCharIdx;
          int endCharIdx;
          // One leading "(" and one trailing ")" are dropped independently, so "(x)" gives "x" and
          // "(x" gives "x".
          beginCharIdx = response.charAt(0) == '(' ? 1 : 0;
          endCharIdx = response.charAt(response.length() - 1) == ')' ? response.length() - 1 : response.length();
          retString = response.substring(beginCharIdx, endCharIdx);
        }
      }
      else
      {
        // A missing attribute is reported as NamingException, so a successful call returns a
        // non-null string.
        throw new NamingException("Attribute not found for LDAPDistinguishedName: " + distinguishedName);
      }
    }
    catch (NamingException ne)
    {
      // NamingException passes through as it is, so it is not wrapped by the generic catch below.
      throw ne;
    }
    catch (Exception e)
    {
      // Any other failure, such as the IOException from socket creation, becomes a NamingException
      // with the original as cause.
      NamingException ne = new NamingException("Error connecting to LDAP server: " + e.getMessage());
      ne.initCause(e);
      throw ne;
    }
    finally
    {
      // Clearing the thread-local in finally keeps a later call on the same thread from seeing
      // these SSL settings. Errors from closing the context are ignored so they cannot hide the
      // result or the original exception.
      LdapSocketFactoryProperties.clearProperties();
      if (fCtx != null)
      {
        try
        {
          fCtx.close();
        }
        catch (NamingException ne)
        {
        }
      }
    }

    return retString;
  }

  // Hands the SSL settings to the socket factory, which JNDI instantiates by class name.
  private static class LdapSocketFactoryProperties
  {
    /**
     * Each thread sees only the properties it set itself, so concurrent resolves on different
     * threads do not mix settings.
     */
    private static final ThreadLocal<Properties> PROPERTIES_HOLDER = new ThreadLocal<Properties>();

    public static void setProperties(Properties props)
    {
      PROPERTIES_HOLDER.set(props);
    }

    public static void clearProperties()
    {
      PROPERTIES_HOLDER.remove();
    }

    public static Properties getProperties()
    {
      return PROPERTIES_HOLDER.get();
    }
  }

  /**
   * Public and static so JNDI can load it by class name and call getDefault without an enclosing
   * instance.
   */
  public static class LdapSocketFactory extends javax.net.SocketFactory
  {
    // JNDI obtains the factory through this static method.
    public static SocketFactory getDefault()
    {
      return new LdapSocketFactory();
    }

    private Properties getSocketProperties()
    {
      // A null here means a socket was requested outside resolveAttribute's set-and-clear window.
      Properties props = LdapSocketFactoryProperties.getProperties();
      if (props == null)
      {
        throw new IllegalStateException("No properties set in LdapSocketFactoryProperties");
      }
      return props;
    }

    private Socket createLdapSocket(String host,
                                    int port) throws IOException
    {
      try
      {
        // The connection properties built in resolveAttribute (validation, stores, passwords, host
        // name in certificate, protocol version and login timeout) are passed on as the socket
        // settings.
        return SocketUtil.createSocket(
            host,
            port,
            null,
            false,
            null,
            getSocketProperties(),
            null
                                     );
      }
      catch (PgDriverException e)
      {
        // SocketFactory methods may only throw IOException, so PgDriverException is wrapped, with
        // host, port and the original type kept in the message.
        String errorMsg = String.format("Failed to create LDAP SSL socket for %s:%d - %s: %s",
            host, port, e.getClass().getSimpleName(), e.getMessage());
        throw new IOException(errorMsg, e);
      }
    }

    // Note: All 4 of these methods delegate to the same underlying implementation.

    @Override
    public Socket createSocket(String host,
                               int port) throws IOException
    {
      return createLdapSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host,
                               int port) throws IOException
    {
      // InetAddress.getHostName may do a reverse lookup when the address was created without a
      // name.
      return createLdapSocket(host.getHostName(), port);
    }

    @Override
    public Socket createSocket(String host,
                               int port,
                               InetAddress localHost,
                               int localPort) throws IOException
    {
      // The local address and port are ignored; the socket binds to whatever SocketUtil chooses.
      return createLdapSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host,
                               int port,
                               InetAddress localHost,
                               int localPort) throws IOException
    {
      return createLdapSocket(host.getHostName(), port);
    }
  }
}
