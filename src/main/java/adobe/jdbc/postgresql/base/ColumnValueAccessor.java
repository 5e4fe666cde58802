/*
 * Presents a ColumnMetadataList as a four-column row source. The constructor sets the row count
 * from the list size and starts at row 0, and getValue turns the current row's fields into
 * ColumnValue objects.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

public class ColumnValueAccessor extends ExecuteHandle
{

	private static String footprint = "$Revision$";

	private ColumnMetadataList metadata;

	public ColumnValueAccessor( ColumnMetadataList list )
	{
		metadata = list;
		currentRow = 0;
		rowCount = list.size();
	}

	@Override
	public void close() throws SQLException
	{
	}

	@Override
	public int getColumnCount()
	{
		return 4;
	}

	@Override
	public ColumnValue getValue( int columnIndex, int padding ) throws SQLException
	{

		// currentRow is one-based, so row 1 reads list element 0.
		ColumnMetadata2 currentColumn = metadata.get(currentRow - 1);
		ColumnValue cv = null;

		switch( columnIndex )
		{
			case 1:
				cv = valueFactory.createValue(10, ValueDefaults.DEFAULT, currentColumn.columnName);
				break;

			case 2:
				cv = valueFactory.createValue(4, ValueDefaults.DEFAULT, currentColumn.dataType);
				break;

			case 3:
				cv = valueFactory.createValue(10, ValueDefaults.DEFAULT, currentColumn.typeName);
				break;
				
			case 4:
				cv = valueFactory.createValue(10, ValueDefaults.DEFAULT, currentColumn.description);
				break;

    		// Any column index outside 1 to 4 yields null.
    		default:
    			break;
		}
		return cv;
	}
}
