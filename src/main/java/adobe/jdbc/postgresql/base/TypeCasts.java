package adobe.jdbc.postgresql.base;

/**
 * Checked casts for the JDBC Wrapper methods (isWrapperFor/unwrap).
 */
public final class TypeCasts
{
    private TypeCasts()
    {
    }

    /** True when obj is an instance of type. */
    public static boolean canCast(Class<?> type, Object obj)
    {
        return type != null && type.isInstance(obj);
    }

    /** obj as a type, or null when it is not one. */
    public static <T> T castOrNull(Class<T> type, Object obj)
    {
        return canCast(type, obj) ? type.cast(obj) : null;
    }
}
