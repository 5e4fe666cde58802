/*
 * Holds one setting value, either typed text or characters from a secret prompt. A whole value of
 * the form ${name}, optionally followed by '*', becomes a reference that resolve looks up at use
 * time. resolve yields what goes to the connection, and toString yields what is displayed.
 */
package adobe.jdbc.postgresql.portal.impl.isql;

class PropertyValue {
	final char[] secretChars;
	final String plainValue;
	final String reference;
	final boolean masked;
	PropertyValue(char[] chars) {
		plainValue = null;
		secretChars = chars;
		masked = true;
		String ref = parseMask(chars);
		reference = ref == null ? null : ref.substring(1);
	}
	PropertyValue(String text) {
		plainValue = text;
		secretChars = null;
		String ref = parseMask(text.toCharArray());
		masked = ref != null && ref.charAt(0) == 'Y';
		reference = ref == null ? null : ref.substring(1);
	}
	@Override
	public String toString() {
		return masked ? "<masked>" : plainValue;
	}
	String resolve() {
		// A reference wins even for prompted secrets. A name starting with "env." reads that
		// environment variable, any other name reads a system property, and an unset one yields
		// null.
		return reference != null ? resolveReference() : masked ? new String(secretChars) : plainValue;
	}
	static PropertyValue promptSecret(String prompt) {
		char[] chars = InteractiveSql.readSecret(prompt);
		return new PropertyValue(chars);
	}
	static PropertyValue promptPlain(String prompt) {
		String text = InteractiveSql.readInput(prompt);
		return new PropertyValue(text);
	}
	private String resolveReference() {
		if (reference.startsWith("env.")) {
			return System.getenv(reference.substring(4));
		}
		return System.getProperty(reference);
	}
	// Matches ${name} or ${name}*; returns 'Y' (masked) or 'N' followed by the name, or null
	private String parseMask(char[] chars) {		
		int state = 0;
		int i = 0;
		for (Character ch : chars) {
			switch (ch) {
			case '$':
				if (state == 0) ++state;
				break;
			case '{':
				if (state == 1) ++state;
				break;
			case '}':		
				if (state == 2) ++state;
				break;
			case '*':		
				if (state == 3) ++state;
				break;
			default:
				if (state == 2) {
					i++;
				} else {
					return null;
				}
				break;
			}
		}		
		// The name is the i characters after "${". Example: "${env.PW}*" ends in state 4 with i =
		// 6, giving "Yenv.PW"; a letter before "${" or after the '}' returns null.
		return state > 2 ? ((state > 3 ? 'Y' : 'N') + new String(chars, 2, i)) : null;
	}
}
