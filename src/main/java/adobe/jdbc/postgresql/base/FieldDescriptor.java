package adobe.jdbc.postgresql.base;

import java.util.ArrayList;

/**
 * The fields of a result row, in column order; getField takes a 1-based column.
 */
public class FieldDescriptor
{
    private final ArrayList<FieldMetadata> fields = new ArrayList<>();

    public void addColumn(FieldMetadata field)
    {
        fields.add(field);
    }

    /** The number of columns; the argument is not used. */
    public int getColumnCount(int unused)
    {
        return fields.size();
    }

    public int getColumnCount()
    {
        return fields.size();
    }

    public FieldMetadata getField(int column)
    {
        return fields.get(column - 1);
    }

    /** The 1-based column of the label (case-insensitive), or -1. */
    public int findColumn(String label)
    {
        for (int i = 0; i < fields.size(); i++) {
            String l = fields.get(i).label;
            if (l != null && l.equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        return -1;
    }
}
