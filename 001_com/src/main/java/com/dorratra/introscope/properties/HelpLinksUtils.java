/*
 * Fills the "{space}" and "{language}" placeholders in help link templates. formatHelpLinkUrl
 * replaces the space first and the language second. Each replacement goes through
 * replacePlaceholderWithValue, which finds the placeholder without regard to case and substitutes
 * only its first occurrence. The value comes from a ValueProvider subclass that chooses what to
 * return when the given value is null. Release strings can be checked against development markers
 * and reduced to a short docops space key.
 */
package com.dorratra.introscope.properties;

import java.util.Locale;

public class HelpLinksUtils {
  public static final String DOCOPS_DOMAIN = "docops";
  public static final String SPACE_PLACEHOLDER = "{space}";
  public static final String LANGUAGE_PLACEHOLDER = "{language}";
  public static final String DEFAULT_LANGUAGE_CODE = "";
  public static final String UNKNOWN_RELEASE_STRING = "unknown";
  public static final String FEATURE_BRANCH_RELEASE_STRING = "99.99.";
  public static final String SERVER_FEATURE_BRANCH_RELEASE_STRING = "54.45.";
  public static final String PLACEHOLDER_RELEASE_STRING_1 = "${";
  public static final String PLACEHOLDER_RELEASE_STRING_2 = "release_string";
  public static final String PLACEHOLDER_RELEASE_STRING_3 = "@";
  public static final String PLACEHOLDER_RELEASE_STRING_4 = "docops_release_space_override_string";

  /**
   * isUndefinedReleaseString checks each entry as a substring of the trimmed, lowercased release
   * string.
   */
  public static final String[] DEV_RELEASE_PLACEHOLDERS = {
      UNKNOWN_RELEASE_STRING,
      FEATURE_BRANCH_RELEASE_STRING,
      SERVER_FEATURE_BRANCH_RELEASE_STRING,
      PLACEHOLDER_RELEASE_STRING_1,
      PLACEHOLDER_RELEASE_STRING_2,
      PLACEHOLDER_RELEASE_STRING_3,
      PLACEHOLDER_RELEASE_STRING_4
  };

  public static final String DEFAULT_DEVELOPMENT_SPACE = "DEV";

  public static String formatHelpLinkUrl(String helpLink, String releaseString, String language) {
    if (helpLink == null) {
      return "";
    }
    // The release string is put in as given, with no development check: "x/{space}" with "10.7"
    // gives "x/10.7", and with null gives "x/DEV".
    helpLink = formatSpaceForHelpLinkSpace(helpLink, releaseString);
    helpLink = formatLanguageForHelpLinkSpace(helpLink, language);
    return helpLink;
  }


  /**
   * A null, blank, or marker-containing string counts as undefined: "99.99.0" and " Unknown " give
   * true, while "10.7.0" gives false.
   */
  public static boolean isUndefinedReleaseString(String releaseString) {
    if (releaseString != null) {
      releaseString = releaseString.trim().toLowerCase(Locale.US);
      if ("".equals(releaseString)) {
        return true;
      }
      for (int i = 0; i < DEV_RELEASE_PLACEHOLDERS.length; i++) {
        String placeholder = DEV_RELEASE_PLACEHOLDERS[i];
        if (releaseString.indexOf(placeholder) >= 0) {
          return true;
        }
      }
    } else {
      return true;
    }
    return false;
  }

  public static String formatSpaceForHelpLinkSpace(String helpLink, String releaseString) {
    if (helpLink == null) {
      return "";
    }
    return replacePlaceholderWithValue(helpLink, SPACE_PLACEHOLDER, new ValueProvider(releaseString), DEFAULT_DEVELOPMENT_SPACE);
  }

  public static String formatSimpleSpaceForHelpLinkSpace(String helpLink, String releaseString) {
    if (helpLink == null) {
      return "";
    }
    // An undefined release string becomes "DEV" here, unlike formatSpaceForHelpLinkSpace.
    if (isUndefinedReleaseString(releaseString)) {
      releaseString = DEFAULT_DEVELOPMENT_SPACE;
    }
    return replacePlaceholderWithValue(helpLink, SPACE_PLACEHOLDER, new ValueProvider(releaseString), DEFAULT_DEVELOPMENT_SPACE);
  }

  public static String formatLanguageForHelpLinkSpace(String helpLink, String language) {
    if (helpLink == null) {
      return "";
    }
    // A null language becomes ""; any other value is mapped by validateLanguage.
    return replacePlaceholderWithValue(helpLink, LANGUAGE_PLACEHOLDER, new LanguageProvider(language), DEFAULT_LANGUAGE_CODE);
  }

  /**
   * Joins major and minor without a dot and keeps at most three characters: "10.7.2" gives "107",
   * "10.12.1" gives "101", and "7" gives "7".
   */
  public static String transformReleaseStringForDocOpsSpace(String releaseString) {
    if (releaseString == null) {
      return "";
    }
    //Split the release string into major.minor.maintenance
    String[] releaseParts = releaseString.split("\\.");
    StringBuilder strBuf = new StringBuilder();
    //We want major.minor and ignore maintenance
    int count = (releaseParts.length > 2) ? 2 : releaseParts.length;
    for (int i = 0; i < count; i++) {
      strBuf.append(releaseParts[i]);
    }
    String result = strBuf.toString();
    //keep at most the first three characters
    return (result.length() > 3) ? result.substring(0, 3) : result;
  }
  
  /**
   * Case-insensitive mapping: "ES" gives "es", "pt-BR" gives "br", and "fr" gives "fr"; anything
   * else, including null, gives "".
   */
  public static String validateLanguage(String language) {
      String lang = (language == null) ? "" : language.toLowerCase(Locale.US);
      if ("es".equals(lang)) {
        lang = "es";
      } else if ("pt-br".equals(lang)) {
        lang = "br";
      } else if ("fr".equals(lang)) {
        lang = "fr";
      } else {
        lang = "";
      }
      return lang;
    }

  private static String replacePlaceholderWithValue(String str, String placeholder, ValueProvider valueProvider,
      String defaultValue) {
    String lowerStr = str.toLowerCase(Locale.US);
    String lowerPlaceholder = placeholder.toLowerCase(Locale.US);
    // The index is found in the lowercased copy but used to cut the original string, so the text
    // around the placeholder keeps its case.
    int placeholderInd = lowerStr.indexOf(lowerPlaceholder);
    if (placeholderInd >= 0) {
      // The value is only requested when the placeholder is present.
      String value = valueProvider.getValue(defaultValue);
      StringBuilder strBuf = new StringBuilder();
      // Only the first occurrence is replaced: "a{SPACE}b{space}" with "DEV" gives "aDEVb{space}".
      strBuf.append(str.substring(0, placeholderInd)).append(value).append(
          str.substring(placeholderInd + placeholder.length()));
      return strBuf.toString();
    } else {
      return str;
    }
  }

  static class ValueProvider {
    protected String value;

    ValueProvider() {
    }

    ValueProvider(String value) {
      this.value = value;
    }

    public String getValue(String defaultValue) {
      // The default is used only for null; an empty string is returned as is.
      return value != null ? value : defaultValue;
    }
  }

  static class LanguageProvider extends ValueProvider {
    LanguageProvider() {
    }

    LanguageProvider(String language) {
      super(language);
    }

    public String getValue(String defaultValue) {
      if (value == null) {
        return defaultValue;
      } else {
        // A non-null but unsupported language gives "", not the default.
        return validateLanguage(value);
      }
    }
  }

  static class DocOpsSpaceProvider extends ValueProvider {
    DocOpsSpaceProvider() {
    }

    DocOpsSpaceProvider(String releaseString) {
      super(releaseString);
    }

    public String getValue(String defaultValue) {
      // Returns the stored value even when it is null, ignoring the default.
      return value;
    }
  }
}
