package adobe.jdbc.postgresql.base;

/**
 * Character classes used when splitting names and select items into tokens.
 */
public final class CharClassifier
{
  private CharClassifier()
  {
  }

  /**
   * True for the whitespace that separates tokens. A dot is not a separator.
   */
  public static boolean isSeparator(char c)
  {
    return Character.isWhitespace(c);
  }

  /**
   * True for a character that may start an unquoted identifier: a letter or an underscore.
   */
  public static boolean isIdentifierStart(char c)
  {
    return Character.isLetter(c) || c == '_';
  }

  /**
   * True for a character that may continue an unquoted identifier.
   */
  public static boolean isIdentifierPart(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$';
  }
}
