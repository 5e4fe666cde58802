package adobe.jdbc.postgresql.portal.impl.props;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses "Key=Value;Key=Value" connection options. A value in braces may hold ';' ("Key={a;b}",
 * with "}}" for a '}'); keys and bare values are trimmed and blank parts skipped. Keys are upper-cased,
 * as the console stores its own settings, so a setting overrides an option of the same name.
 */
public final class ConnectionStringParser
{
	private ConnectionStringParser()
	{
	}

	/** The pairs in their order; "" or null gives an empty map, a later key replaces an earlier one. */
	public static Map<String, String> parse(String text) throws ConnectionStringException
	{
		Map<String, String> map = new LinkedHashMap<>();
		int n = text == null ? 0 : text.length();
		int i = 0;
		while (i < n) {
			int semi = text.indexOf(';', i);
			int eq = text.indexOf('=', i);
			if (text.substring(i, semi < 0 ? n : semi).trim().isEmpty()) {
				i = semi < 0 ? n : semi + 1;
				continue;
			}
			if (eq < 0 || (semi >= 0 && semi < eq)) {
				throw new ConnectionStringException("Missing '=' after a key", i);
			}
			String key = text.substring(i, eq).trim().toUpperCase();
			if (key.isEmpty()) {
				throw new ConnectionStringException("Missing key", i);
			}
			int v = eq + 1;
			while (v < n && text.charAt(v) == ' ') {
				v++;
			}
			if (v < n && text.charAt(v) == '{') {
				StringBuilder value = new StringBuilder();
				int j = v + 1;
				while (true) {
					if (j >= n) {
						throw new ConnectionStringException("Missing '}'", v);
					}
					char c = text.charAt(j++);
					if (c == '}') {
						if (j < n && text.charAt(j) == '}') {
							j++;
						} else {
							break;
						}
					}
					value.append(c);
				}
				while (j < n && text.charAt(j) == ' ') {
					j++;
				}
				if (j < n && text.charAt(j) != ';') {
					throw new ConnectionStringException("Expected ';' after '}'", j);
				}
				map.put(key, value.toString());
				i = j + 1;
			} else {
				int end = text.indexOf(';', v);
				map.put(key, text.substring(v, end < 0 ? n : end).trim());
				i = end < 0 ? n : end + 1;
			}
		}
		return map;
	}
}
