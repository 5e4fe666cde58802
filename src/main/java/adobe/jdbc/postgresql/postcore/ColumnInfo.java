/*
 * Holds the type details of one result column, built by the connection's type lookups and read
 * field by field by the metadata cursor.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.util.CharsetConverter;

public class ColumnInfo {
  private static String footprint =
      "$Revision$";

  public int sqlType;
  public String typeName;
  public int precision;
  public int scale;
  public int radix;
  public int nullable;
  public boolean autoIncrement;
  public boolean caseSensitive;
  public int displaySize;
  public CharsetConverter typeInfo;
  public ColumnValue value;
}
