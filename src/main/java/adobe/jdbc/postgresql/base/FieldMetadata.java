package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.FallbackCharsetConverter;
import adobe.jdbc.postgresql.util.PgDriverException;

/**
 * The description of one result column. The column* fields hold what the type gives (JDBC type,
 * precision, ...); catalogName to unique are filled from the catalog when extended column
 * metadata is on (nullable stays -1 until then). typeCode is the value type code a row source is
 * asked for.
 */
public class FieldMetadata implements FieldInfo
{
    public String label;
    public String columnName;
    public String catalogName;
    public String schemaName;
    public String tableName;
    public int nullable = -1;
    public boolean autoIncrement;
    public boolean unique;

    public int columnType;
    public int columnPrecision;
    public int columnScale;
    public int columnRadix;
    public String columnTypeName;
    public int columnNullable = java.sql.ResultSetMetaData.columnNullableUnknown;
    public boolean columnCaseSensitive;
    public int columnDisplaySize;
    public boolean columnAutoIncrement;
    public CharsetConverter columnTypeInfo;

    public int typeCode;

    public int getType()
    {
        return typeCode;
    }

    /** The JDBC type (StatementState answers the server's type OID instead). */
    public int getSqlType()
    {
        return columnType;
    }

    /** The Java encoding of the column's text, when known. */
    public String getSqlText()
    {
        return null;
    }

    /** The converter for the column's text; the given encoding is used when the type names none. */
    public CharsetConverter getConverter(String encoding)
    {
        try {
            return columnTypeInfo != null ? columnTypeInfo
                : encoding != null ? CharsetConverter.create(encoding, null) : new FallbackCharsetConverter();
        } catch (PgDriverException e) {
            return new FallbackCharsetConverter();
        }
    }

    /** ResultSetMetaData.isNullable: the catalog's answer when it was read, else the type's. */
    public int getNullability()
    {
        return nullable >= 0 ? nullable : columnNullable;
    }

    /** ResultSetMetaData.isAutoIncrement: known only from the catalog. */
    public boolean isAutoIncrement()
    {
        return nullable >= 0 && autoIncrement;
    }

    /** The buffer size a value for this column starts with. */
    @Override
    public int getMaxLength()
    {
        return Math.max(0, Math.min(columnPrecision, 8192));
    }
}
