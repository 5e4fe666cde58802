package adobe.jdbc.postgresql.portal.impl.util;

/**
 * Converts setting values for a "Key=Value;..." connection string: a value that holds ';' is put
 * in braces (a '}' in it doubled), the form ConnectionStringParser reads back.
 */
public final class ValueUtil
{
	private ValueUtil()
	{
	}

	/** True when the value cannot stand bare in a connection string. */
	public static boolean needsConversion(String value)
	{
		return value != null && value.indexOf(';') >= 0
			&& !(value.startsWith("{") && value.endsWith("}"));
	}

	/** The value in braces. */
	public static String convert(String value)
	{
		return '{' + value.replace("}", "}}") + '}';
	}

	/** A file name given as a setting: trimmed, without enclosing quotes or braces. */
	public static String toFileName(String value)
	{
		String v = value == null ? "" : value.trim();
		if (v.length() >= 2 && ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'")))) {
			v = v.substring(1, v.length() - 1);
		} else if (v.length() >= 2 && v.startsWith("{") && v.endsWith("}")) {
			v = v.substring(1, v.length() - 1).replace("}}", "}");
		}
		return v;
	}
}
