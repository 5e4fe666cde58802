/*
 * Holds one token's text and integer type code in public fields.
 */
package adobe.jdbc.postgresql.base;

public class SqlToken
{
  private static String footprint =
     "$Revision$";

  public String text;
  public int type;
}
