package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;

/**
 * The description of one statement parameter, from the server (ParameterDescription) or the
 * catalog. mode is a ParameterMetaData mode (1 in, 2 in/out, 4 out, 0 unknown); nullability a
 * ParameterMetaData nullability; valueType the value type code for sqlType.
 */
public class FieldDescriptor2
{
    public int typeOid;
    public int sqlType;
    public int precision;
    public int scale;
    public String typeName;
    public boolean autoIncrement;
    public CharsetConverter typeInfo;
    public int mode;
    public int nullability;
    public int valueType;
}
