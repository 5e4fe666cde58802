/*
 * Plain holder for one column's name, type code, type name and description.
 */
package adobe.jdbc.postgresql.base;

public class ColumnMetadata2
{

	private static String footprint = "$Revision$";

	public String columnName;
	public Integer dataType;
	public String typeName;
	public String description;

}
