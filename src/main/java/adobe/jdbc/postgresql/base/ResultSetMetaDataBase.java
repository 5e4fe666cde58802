package adobe.jdbc.postgresql.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The driver's java.sql.ResultSetMetaData, read from the FieldMetadata of each column of a
 * FieldDescriptor. Table, schema and catalog names, nullability and auto-increment come from the
 * catalog, so they are known only when extended column metadata is on.
 */
public class ResultSetMetaDataBase implements ResultSetMetaData
{
    private static String footprint = "$Revision$";

    protected FieldDescriptor fields;
    protected BaseExceptions exceptions;

    public ResultSetMetaDataBase()
    {
    }

    /** fields is a FieldDescriptor, or null for a result without columns. */
    public ResultSetMetaDataBase(Object fields, BaseExceptions exceptions)
    {
        initialize(fields, exceptions);
    }

    public void initialize(Object fields, BaseExceptions exceptions)
    {
        this.fields = (FieldDescriptor) fields;
        this.exceptions = exceptions != null ? exceptions : new BaseExceptions();
    }

    protected FieldMetadata field(int column) throws SQLException
    {
        if (column < 1 || column > getColumnCount()) {
            throw exceptions.createException(6200, new String[] { String.valueOf(column) });
        }
        return fields.getField(column);
    }

    private static String orEmpty(String s)
    {
        return s == null ? "" : s;
    }

    public int getColumnCount() throws SQLException
    {
        return fields == null ? 0 : fields.getColumnCount(0);
    }

    public boolean isAutoIncrement(int column) throws SQLException
    {
        return field(column).isAutoIncrement();
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        return field(column).columnCaseSensitive;
    }

    /** The type's searchability: 1 (xml) means none, any other value WHERE-clause use. */
    public boolean isSearchable(int column) throws SQLException
    {
        return field(column).columnDisplaySize != 1;
    }

    public boolean isCurrency(int column) throws SQLException
    {
        return "MONEY".equalsIgnoreCase(field(column).columnTypeName);
    }

    public int isNullable(int column) throws SQLException
    {
        return field(column).getNullability();
    }

    public boolean isSigned(int column) throws SQLException
    {
        return isSignedType(field(column).columnType);
    }

    /** The type's display width (held in columnRadix: 11 for integer, 20 for bigint, ...). */
    public int getColumnDisplaySize(int column) throws SQLException
    {
        return field(column).columnRadix;
    }

    public String getColumnLabel(int column) throws SQLException
    {
        FieldMetadata f = field(column);
        return orEmpty(f.label != null ? f.label : f.columnName);
    }

    public String getColumnName(int column) throws SQLException
    {
        FieldMetadata f = field(column);
        return orEmpty(f.columnName != null ? f.columnName : f.label);
    }

    public String getSchemaName(int column) throws SQLException
    {
        return orEmpty(field(column).schemaName);
    }

    public int getPrecision(int column) throws SQLException
    {
        return field(column).columnPrecision;
    }

    public int getScale(int column) throws SQLException
    {
        return field(column).columnScale;
    }

    public String getTableName(int column) throws SQLException
    {
        return orEmpty(field(column).tableName);
    }

    public String getCatalogName(int column) throws SQLException
    {
        return orEmpty(field(column).catalogName);
    }

    public int getColumnType(int column) throws SQLException
    {
        return field(column).columnType;
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        return orEmpty(field(column).columnTypeName);
    }

    public boolean isReadOnly(int column) throws SQLException
    {
        field(column);
        return false;
    }

    public boolean isWritable(int column) throws SQLException
    {
        field(column);
        return true;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        field(column);
        return false;
    }

    public String getColumnClassName(int column) throws SQLException
    {
        return classNameOf(field(column).columnType);
    }

    /** Whether values of a java.sql.Types type carry a sign. */
    static boolean isSignedType(int sqlType)
    {
        switch (sqlType) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }

    /** The class of the object RowResultSet.getObject gives for a java.sql.Types type. */
    static String classNameOf(int sqlType)
    {
        switch (sqlType) {
        case Types.BIT: case Types.BOOLEAN: return "java.lang.Boolean";
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
        case Types.BIGINT: return "java.lang.Long";
        case Types.REAL: return "java.lang.Float";
        case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
        case Types.NUMERIC: case Types.DECIMAL: return "java.math.BigDecimal";
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return "java.lang.String";
        case Types.DATE: return "java.sql.Date";
        case Types.TIME: return "java.sql.Time";
        case Types.TIMESTAMP: return "java.sql.Timestamp";
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
        case Types.CLOB: return "java.sql.Clob";
        case Types.BLOB: return "java.sql.Blob";
        case Types.SQLXML: return "java.sql.SQLXML";
        default: return "java.lang.Object";
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface != null && iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createException(6209, new String[] { String.valueOf(iface) });
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface != null && iface.isInstance(this);
    }
}
