package adobe.jdbc.postgresql.base;

import java.util.ArrayList;

/**
 * A list of strings, such as the table types of DatabaseMetaData.getTableTypes.
 */
public class StringList extends ArrayList<String>
{
}
