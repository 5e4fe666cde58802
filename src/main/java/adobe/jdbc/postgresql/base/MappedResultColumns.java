package adobe.jdbc.postgresql.base;

import java.util.Map;
import java.util.TreeMap;

import adobe.jdbc.postgresql.util.ObjectVector;

/**
 * Columns over a map: one row per entry, in key order, with the key in column 1 (NAME) and the
 * value in column 2 (VALUE). A map that is not a java.util.Map gives no rows.
 */
public class MappedResultColumns extends VectorResultColumns
{
    public MappedResultColumns(PgEncodingMap map, BaseExceptions exceptions)
    {
        super(rowsOf(map), exceptions);
    }

    private static ObjectVector rowsOf(Object map)
    {
        ObjectVector rows = new ObjectVector();
        if (map instanceof Map) {
            Map<String, Object> sorted = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
                sorted.put(String.valueOf(e.getKey()), e.getValue());
            }
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                rows.addElement(new Object[] { e.getKey(), e.getValue() });
            }
        }
        return rows;
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName(int columnPosition)
    {
        return columnPosition == 1 ? "NAME" : "VALUE";
    }
}
