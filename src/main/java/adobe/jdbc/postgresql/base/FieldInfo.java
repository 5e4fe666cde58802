package adobe.jdbc.postgresql.base;

/**
 * What a value factory needs to know of a column: the size to give a new value's buffer.
 */
public interface FieldInfo
{
    int getMaxLength();
}
