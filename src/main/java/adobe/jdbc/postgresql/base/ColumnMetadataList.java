/*
 * Keeps ColumnMetadata2 entries in insertion order in an ObjectVector and hands them back by
 * zero-based index, casting each element on the way out.
 */
package adobe.jdbc.postgresql.base;

public class ColumnMetadataList {

	private static String footprint = "$Revision$";

	adobe.jdbc.postgresql.util.ObjectVector columns = new adobe.jdbc.postgresql.util.ObjectVector();

    public ColumnMetadataList()
    {
    }

    public void add( ColumnMetadata2 list)
    {
        columns.addElement(list);
    }

    public ColumnMetadata2 get (int index)
    {
        return (ColumnMetadata2)columns.elementAt(index);
    }

    public int size()
    {
        return columns.size();
    }

	
}
