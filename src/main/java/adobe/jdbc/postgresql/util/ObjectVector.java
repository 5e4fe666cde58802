package adobe.jdbc.postgresql.util;

import java.util.Vector;

/**
 * The driver's untyped growable list.
 */
public class ObjectVector extends Vector<Object>
{
}
