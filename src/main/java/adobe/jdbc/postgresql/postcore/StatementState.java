/*
 * Holds a requested SQL type, precision, scale and fetch direction, and applyContext fills the
 * inherited column metadata from what the connection resolves for them. applyContext must run
 * before the column fields, resultSet, connectionState or getSqlText are read.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.FieldMetadata;

public class StatementState extends FieldMetadata {
    private static String footprint = "$Revision$";

    public int protocolVersion;
    public short flags;
    public int sqlType;
    public int precision;
    public int scale;
    public short fetchDirection;
    public ColumnValue resultSet;
    public ServerMessage connectionState;
    public String sqlText;

    /**
     * Resolves the column type information through the given connection.
     */
    public void applyContext(PostgresConnectionImpl context) {
        // Lookup mode depends on the connection flag
        int mode = context.isDenodo ? 1 : 2;

        ColumnInfo income = context.buildTypeInfo(sqlType, precision, scale, mode, fetchDirection);

        // Copy the resolved type information into the inherited column fields
        columnType = income.sqlType;
        columnPrecision = income.precision;
        columnScale = income.scale;
        columnRadix = income.radix;
        columnTypeName = income.typeName;
        columnNullable = income.nullable;
        columnCaseSensitive = income.caseSensitive;
        columnDisplaySize = income.displaySize;
        columnAutoIncrement = income.autoIncrement;
        columnTypeInfo = income.typeInfo;
        resultSet = income.value;
        // connectionState is the same object as resultSet, so the value from buildTypeInfo must be
        // a ServerMessage or this cast throws ClassCastException.
        connectionState = (ServerMessage) resultSet;

        // getSqlText returns this value, the connection's javaEncoding.
        sqlText = context.javaEncoding;
    }

    @Override
    public String getSqlText() {
        return sqlText;
    }

    @Override
    public int getSqlType() {
        return sqlType;
    }
}
