package adobe.jdbc.postgresql.base;

/**
 * The messages of one driver; its subclasses name the driver's own error numbers.
 */
public class BaseLocalMessages extends BaseMessages
{
}
