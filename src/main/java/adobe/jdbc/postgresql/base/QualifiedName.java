/*
 * Collects the pieces of a possibly dotted SQL name, each "." stored as a piece of its own, and
 * reads parts back by piece count. For pieces a . b . c, getCatalog gives a, getSchema b and
 * getObjectName c; for a . b the schema is a and the catalog empty.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;

import java.sql.SQLException;

public final class QualifiedName
{
  private static String footprint =
     "$Revision$";

  ObjectVector parts = new ObjectVector();
  private int dotCount = 0;
  String originalName = "";

  void addPart(String in)
  {
    if(in.equalsIgnoreCase("."))
      dotCount++;

    parts.add(in);
  }

  void setOriginalName(String s){
    originalName = s;
  }

  public String getOriginalName(){
    return originalName;
  }

  public String getCatalog()
  {

    if(parts.size() >= 4)
      return (String) parts.elementAt(0);

    return "";
  }

  public String getSchema()
  {
    int len = parts.size();

    if(len == 5){
      return (String) parts.elementAt(2);
    } else if(len == 3){
      return (String) parts.elementAt(0);
    }

    return "";
  }

  public String getObjectName(BaseConnection conn) throws SQLException
  {
    String objectName = (String) parts.elementAt(parts.size()-1);
    // Only identifier case mode 1 normalizes; otherwise the last piece comes back as stored,
    // quotes included.
    if(conn.identifierCaseMode == 1)
      return normalizeCase(objectName,conn);
    else
      return objectName;
  }

  /**
   * Normalize the case of a name according to the connection's
   * identifier case flags. Surrounding double quotes are removed.
   * 
   * @param name
   * @param conn
   * @return The normalized name
   **/
  static String normalizeCase(String name,
        BaseConnection conn) throws SQLException {
    
    if (name == null)
        return name;
    
    boolean quoted = false;
    
    // A name of two characters or fewer is never treated as quoted.
    if (name.length() > 2 && name.charAt(0) == '"'
        && name.charAt(name.length() -1 ) == '"')
      quoted = true;

      // Flags 0 and 2 pick lower or upper case for unquoted names, 1 and 3 for quoted ones; lower
      // wins if both are set, and with neither the name keeps its case.
      boolean[] idi = conn.getIdentifierCaseFlags();

      if (quoted) {
          name = name.substring(1, name.length() - 1);
        if (idi[1])
            return name.toLowerCase();
        else if (idi[3])
            return name.toUpperCase();
      } else {
          // Not quoted
          if (idi[0]) // lower case
              return name.toLowerCase();
          else if (idi[2]) // Upper case
              return name.toUpperCase();
      }
      
      return name;
  }
    
  String joinParts()
  {
    int len = parts.size();
    StringBuilder sb = new StringBuilder(parts.size());
    for(int i=0;i<len;i++){
      sb.append((String) parts.elementAt(i));
    }

    return sb.toString();
  }
}
