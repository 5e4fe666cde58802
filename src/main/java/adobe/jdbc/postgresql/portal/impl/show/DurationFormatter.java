package adobe.jdbc.postgresql.portal.impl.show;

/**
 * Formats elapsed milliseconds: "0.042 seconds" under a minute, else "h:mm:ss.mmm".
 */
public final class DurationFormatter
{
	private DurationFormatter()
	{
	}

	public static String duration(long millis)
	{
		long ms = Math.abs(millis);
		String sign = millis < 0 ? "-" : "";
		if (ms < 60_000) {
			return String.format("%s%d.%03d seconds", sign, ms / 1000, ms % 1000);
		}
		return String.format("%s%d:%02d:%02d.%03d", sign, ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
