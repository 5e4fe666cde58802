package adobe.jdbc.postgresql.util;

/**
 * The driver's debug checks. A failed check throws an AssertionError only when Java assertions are
 * enabled for this package (-ea); otherwise it returns and the caller carries on.
 */
public final class UtilDebug
{
    private static final boolean ENABLED = UtilDebug.class.desiredAssertionStatus();

    private UtilDebug()
    {
    }

    public static void assertTrue(String message, boolean condition)
    {
        if (!condition && ENABLED) {
            throw new AssertionError(message);
        }
    }

    public static void require(String message, boolean condition)
    {
        assertTrue(message, condition);
    }

    public static void check(String message, boolean condition)
    {
        assertTrue(message, condition);
    }
}
