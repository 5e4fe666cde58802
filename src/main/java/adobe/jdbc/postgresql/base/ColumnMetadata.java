package adobe.jdbc.postgresql.base;

/**
 * One row of DatabaseMetaData.getTypeInfo; each field is named after the column it fills. A null
 * field gives SQL NULL.
 */
public class ColumnMetadata
{
  public String typeName;
  public Short dataType;
  public Integer precision;
  public String literalPrefix;
  public String literalSuffix;
  public String createParams;
  public Short nullable;
  public Boolean caseSensitive;
  public Short searchable;
  public Boolean unsignedAttribute;
  public Boolean fixedPrecScale;
  public Boolean autoIncrement;
  public String localTypeName;
  public Short minimumScale;
  public Short maximumScale;
  public Integer numPrecRadix;

  /**
   * The values in getTypeInfo column order (18 columns; SQL_DATA_TYPE and SQL_DATETIME_SUB are
   * null).
   */
  public Object[] toRow()
  {
    return new Object[] {typeName, dataType == null ? null : Integer.valueOf(dataType.intValue()),
        precision, literalPrefix, literalSuffix, createParams, nullable, caseSensitive, searchable,
        unsignedAttribute, fixedPrecScale, autoIncrement, localTypeName, minimumScale, maximumScale,
        null, null, numPrecRadix};
  }
}
