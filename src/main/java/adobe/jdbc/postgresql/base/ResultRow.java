package adobe.jdbc.postgresql.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of one DatabaseMetaData call, each stored under the 1-based result column it
 * restricts (a slot past the last column holds an argument with no column, such as the catalog of
 * getBestRowIdentifier). A value is a String (exact or LIKE pattern), a String[] (any of), an
 * Integer, Short, Long or Boolean, or null (no restriction). The catalog SQL reads the values and
 * registers each one it uses as a parameter (param); the values it did not apply are left for the
 * client-side filter (FilterResultSet), which reads the filter view.
 */
public class ResultRow
{
  /** An exact value, compared by FilterResultSet without case. */
  public static final int EXACT = 0;
  /** A LIKE pattern with %, _ and \ as escape. */
  public static final int PATTERN = 1;
  /** A value no result column holds: never filtered on the client. */
  public static final int ARGUMENT = 2;

  private final Object[] values;
  private final int[] modes;
  private final boolean[] applied;
  private final List<Object> parameters = new ArrayList<Object>();

  public ResultRow(int slots)
  {
    values = new Object[slots + 1];
    modes = new int[slots + 1];
    applied = new boolean[slots + 1];
  }

  public void set(int column, Object value, int mode)
  {
    values[column] = value;
    modes[column] = mode;
  }

  /** The value stored for a 1-based column, or null. */
  public Object getValue(int column)
  {
    return column < values.length ? values[column] : null;
  }

  /** The value as a String, or null. */
  public String getString(int column)
  {
    Object v = getValue(column);
    return v instanceof String ? (String) v : null;
  }

  public boolean isPattern(int column)
  {
    return column < modes.length && modes[column] == PATTERN;
  }

  /**
   * Registers value as the next SQL parameter and returns its marker.
   */
  public String param(Object value)
  {
    parameters.add(value);
    return "?";
  }

  /** Marks the column's value as applied by the SQL, so the client does not filter on it. */
  public void markApplied(int column)
  {
    applied[column] = true;
  }

  public Object[] getParameters()
  {
    return parameters.toArray();
  }

  // *** Filter view: the values still to be checked on the client **********************

  private List<Integer> filterColumns()
  {
    List<Integer> list = new ArrayList<Integer>();
    for (int c = 1; c < values.length; c++)
      if (values[c] != null && modes[c] != ARGUMENT && !applied[c])
        list.add(Integer.valueOf(c));
    return list;
  }

  public int getFilterCount()
  {
    return filterColumns().size();
  }

  public Object getFilterValue(int index)
  {
    return values[getColumnIndex(index)];
  }

  /** The 1-based result column of filter index. */
  public int getColumnIndex(int index)
  {
    return filterColumns().get(index).intValue();
  }

  public boolean isPartialMatch(int index)
  {
    return modes[getColumnIndex(index)] == PATTERN;
  }

  /** Drops the values and parameters. */
  public void close()
  {
    java.util.Arrays.fill(values, null);
    parameters.clear();
  }
}
