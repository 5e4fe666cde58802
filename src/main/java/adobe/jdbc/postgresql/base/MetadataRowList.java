package adobe.jdbc.postgresql.base;

import java.util.ArrayList;

/**
 * The rows of DatabaseMetaData.getTypeInfo, in the order they were added.
 */
public class MetadataRowList extends ArrayList<ColumnMetadata>
{
}
