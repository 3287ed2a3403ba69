/*
 * Wraps a wildcard pattern string and turns it into regular expressions. Each '*' becomes "(.*)",
 * with optional escaping and lower-casing. Each derived form is built on its first request and
 * cached in its own field. Equality and hash code use only the original pattern.
 */
package com.dorratra.introscope.agent.bizdef;

public final class BizDefEncapsulatedPattern
{
  private final String fPattern;
  /**
   * The derived forms start as null, and null means "not built yet". Because the pattern is final,
   * a cached form never goes stale.
   */
  private String fReplacedEscapedPattern;
  private String fReplacedPattern;
  private String fToLowerCasePattern;
  private String fToLowerCaseReplacedPattern;
  private String fToLowerCaseOnlyPattern;

  public BizDefEncapsulatedPattern(String originalPattern)
  {
    fPattern = originalPattern;
  }

  public final String getPattern() {
    return fPattern;
  }

  public final String getReplacedPattern() {
    if (fReplacedPattern == null) {
      fReplacedPattern = replace(fPattern, "*", "(.*)");
    }

    return fReplacedPattern;
  }

  public final String getReplacedEscapedPattern() {
    if (fReplacedEscapedPattern == null) {
      // Escaping runs before the wildcard replacement, so the parentheses added for '*' are not
      // escaped. For example, "a.b*" becomes "a\.b*" and then "a\.b(.*)".
      fReplacedEscapedPattern = replace(escapeUnsupportedRegexChars(getPattern()), "*", "(.*)");
    }

    return fReplacedEscapedPattern;
  }

  public final String getLowerCaseReplacedEscapedPattern() {
    if (fToLowerCasePattern == null) {
      // Lower-casing happens before escaping and replacement, so the result suits matching against
      // lower-cased input. For example, "A.B*" gives "a\.b(.*)".
      fToLowerCasePattern = replace(escapeUnsupportedRegexChars(getPattern().toLowerCase()), "*", "(.*)");
    }

    return fToLowerCasePattern;
  }

  public final String getLowercaseOnlyPattern() {
    if (fToLowerCaseOnlyPattern == null) {
      fToLowerCaseOnlyPattern = getPattern().toLowerCase();
    }

    return fToLowerCaseOnlyPattern;
  }

  public final String getLowercaseReplacedPattern() {
    if (fToLowerCaseReplacedPattern == null) {
      // Lower-casing after the replacement leaves "(.*)" unchanged, because it has no letters.
      fToLowerCaseReplacedPattern = getReplacedPattern().toLowerCase();
    }

    return fToLowerCaseReplacedPattern;
  }

  private static final String escapeUnsupportedRegexChars(String clearText)
  {
    // Capacity is twice the input length, which covers the worst case where every character gets a
    // backslash.
    StringBuilder result = new StringBuilder(clearText.length() * 2);
    char[] chars = clearText.toCharArray();

    for (int x = 0; x < clearText.length(); x++) {
      if (requiresUnsupportedEscape(chars[x])) {
        result.append("\\");
      }

      result.append(chars[x]);
    }

    return result.toString();
  }

  /**
   * '*' is left off this list on purpose, so it survives escaping and is later replaced with
   * "(.*)".
   */
  private static final boolean requiresUnsupportedEscape(char inputCharacter)
  {
    switch (inputCharacter) {
      case '$':
      case '&':
      case '(':
      case ')':
      case '+':
      case '-':
      case '.':
      case '?':
      case '[':
      case '\\':
      case ']':
      case '^':
      case '{':
      case '|':
      case '}':
        return true;
    }
    return false;
  }

  private static final String replace(String source, String pattern, String replace)
  {
    // A null source gives an empty string, not an exception. Text between matches is copied
    // unchanged.
    if (source != null)
    {
      int len = pattern.length();
      StringBuilder sb = new StringBuilder(len * 2);

      int found = -1;
      int start = 0;

      while ((found = source.indexOf(pattern, start)) != -1) {
        sb.append(source.substring(start, found));
        sb.append(replace);
        // Searching resumes just past the match, so the inserted replacement text is never
        // searched again.
        start = found + len;
      }

      sb.append(source.substring(start));

      return sb.toString();
    }

    return "";
  }

  public final String toString()
  {
    return fPattern;
  }

  public final boolean equals(Object obj)
  {
    return obj instanceof BizDefEncapsulatedPattern
        && fPattern.equals(((BizDefEncapsulatedPattern) obj).fPattern);
  }

  public final int hashCode()
  {
    return fPattern.hashCode();
  }
}
