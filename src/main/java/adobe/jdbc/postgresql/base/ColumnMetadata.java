package adobe.jdbc.postgresql.base;

/**
 * One row of DatabaseMetaData.getTypeInfo. The field names are historical; each field's column:
 * name TYPE_NAME, dataType DATA_TYPE, columnIndex PRECISION, tableName LITERAL_PREFIX, schemaName
 * LITERAL_SUFFIX, catalogName CREATE_PARAMS, length NULLABLE, nullable CASE_SENSITIVE, scale
 * SEARCHABLE, signed UNSIGNED_ATTRIBUTE, caseSensitive FIXED_PREC_SCALE, readOnly AUTO_INCREMENT,
 * label LOCAL_TYPE_NAME, precision MINIMUM_SCALE, displayWidth MAXIMUM_SCALE, ordinal
 * NUM_PREC_RADIX. A null field gives SQL NULL.
 */
public class ColumnMetadata
{
  public String name;
  public Short dataType;
  public Integer columnIndex;
  public String tableName;
  public String schemaName;
  public String catalogName;
  public Short length;
  public Boolean nullable;
  public Short scale;
  public Boolean signed;
  public Boolean caseSensitive;
  public Boolean readOnly;
  public String label;
  public Short precision;
  public Short displayWidth;
  public Integer ordinal;

  /**
   * The values in getTypeInfo column order (18 columns; SQL_DATA_TYPE and SQL_DATETIME_SUB are
   * null).
   */
  public Object[] toRow()
  {
    return new Object[] {name, dataType == null ? null : Integer.valueOf(dataType.intValue()),
        columnIndex, tableName, schemaName, catalogName, length, nullable, scale, signed,
        caseSensitive, readOnly, label, precision, displayWidth, null, null, ordinal};
  }
}
