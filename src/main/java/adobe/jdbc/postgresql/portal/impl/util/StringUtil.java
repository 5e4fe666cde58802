package adobe.jdbc.postgresql.portal.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the portal and the console.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/** True for null or "". */
	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/** The char c count times; "" when count is 0 or less. */
	public static String repeat(int count, char c)
	{
		return count <= 0 ? "" : String.valueOf(c).repeat(count);
	}

	/**
	 * Splits s at each sep, as String.split does with a literal separator: trailing empty parts are
	 * dropped, and "" (or null) gives one empty part.
	 */
	public static String[] split(String s, char sep)
	{
		List<String> parts = new ArrayList<>();
		if (s != null) {
			int start = 0;
			for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
			parts.add(s.substring(start));
		}
		int n = parts.size();
		while (n > 1 && parts.get(n - 1).isEmpty()) {
			n--;
		}
		return n == 0 ? new String[] { "" } : parts.subList(0, n).toArray(new String[0]);
	}
}
