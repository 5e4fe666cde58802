/*
 * Builds driver connections by turning a driver's class name into a short driver name, then
 * loading the implementation class whose name is derived from it by reflection; loadUrlParser
 * derives the URL parser class the same way. The shared classCreator, chosen once at class load
 * from a system property, makes the empty connection that newConnection then fills in.
 */
package adobe.jdbc.postgresql.base;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class ConnectionFactory
{
  protected static String getDriverName(BaseDriver driver) {
    // For a driver class a.b.FooDriver, the text between the last dot and the last "Driver" gives
    // "Foo".
    return getSimpleNameBefore(driver.getClass().getName(), "Driver");
  }

  protected static BaseConnection createConnectionFor(BaseDriver driver) {
    return newConnection(getDriverName(driver));
  }
  
  public static BaseConnection newConnection(String pDriverName) {
    BaseConnection c = classCreator.createConnection();
    
    c.implConnection = loadConnectionImpl(pDriverName);
    c.driverName = pDriverName;

    return c;
  }

  public static AbstractPgConnection loadConnectionImpl(String pDriverName) {
    try {
      // The name "Foo" loads class foo.FooImplConnection under the fixed package prefix; any
      // failure, including a wrong type, returns null.
      return (AbstractPgConnection) (
          Class.forName("adobe.jdbc." +
          pDriverName.toLowerCase() + '.' +
          pDriverName + "ImplConnection").newInstance()
      );
     }
     catch(Exception e) {
       return null;
     }
  }

  public static BaseURLParser loadUrlParser(String pDriverName)
  {
    BaseURLParser p = null;
    try {
      p = (BaseURLParser) (
          Class.forName("adobe.jdbc." +
          pDriverName.toLowerCase() + '.' +
          pDriverName + "URLParser").newInstance()
      );
     }
     catch(ClassNotFoundException e) {
       // Only a missing class falls back to the generic parser; the other two failures leave p
       // null.
       p = new BaseURLParserConnectDrivers();
     }
     catch(InstantiationException e) {
     } catch (IllegalAccessException e) {
     }
     return p;
  }

  //////////////////////////////////////////////////////////////////////
  
  public static BaseClassCreator classCreator;

  public static String getSimpleNameBefore(String fullName, String sufix) {
    // With no dot the start is 0; if the suffix is absent, the end is -1 and substring throws.
    return fullName.substring(
        fullName.lastIndexOf('.') + 1,
        fullName.lastIndexOf(sufix));
  }

  static
  {
    
    String include = getSystemProperty("ELLEFEN.includeFinalizers");
    boolean includeFinalizers = true;
    // Only a value equal to "false", ignoring case, turns wrappers off; an unset or unreadable
    // property keeps them on.
    if ("FALSE".equalsIgnoreCase (include))
    {
      includeFinalizers = false;
    }

    if (includeFinalizers)
    {
      classCreator = new DefaultWrapperFactory ();
    }
    else
    {
      classCreator = new DirectClassCreator ();
    }
  }

	@SuppressWarnings("deprecation")
	private static String getSystemProperty(final String property)
	{
		String value = null;
		try {
			value = AccessController.doPrivileged(
			  new PrivilegedAction<String>() {
			    public String run() {
			      return System.getProperty(property);
			    }
			  }
			);
		} catch (Throwable e) {
			// Any failure, such as a denied permission, reads as unset, so the static block keeps
			// its default.
			value = null;
		}
		return value;
	}
  

	public static boolean isSunSql() {
	  return "adobe".indexOf("sun.sql") != -1;
	}
	
  public static boolean isNotSunSql() {
      return "adobe".indexOf("sun.sql") == -1;
    }  
}
