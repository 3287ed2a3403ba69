/*
 * Looks up localized message text by key, optionally for a given locale and with one format
 * argument, by delegating to the inherited AMessages lookup once this package's bundle is
 * registered.
 */
package com.dorratra.introscope.application.common.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Manages the localized/internationalized messages for this bundle.
 * 
 */
public class Messages extends AMessages {

  private static final String BUNDLE_NAME = "com.dorratra.introscope.application.common.properties.messages";
  static {
    // Runs once on first use of the class, so the bundle is registered before any getString here
    // returns.
    localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
  }
  
  private Messages() {
  }

  public static String getString(String key) {
    return AMessages.getString(key);
  }

  public static String getString(Locale locale, String key) {
    return AMessages.getString(locale, key);
  }

  public static String getString(String key, Object arg0) {
    // Wraps the single argument in a one-element array for the array-taking overload.
    return AMessages.getString(key, new Object[] { arg0 });
  }

  public static String getString(Locale locale, String key, Object arg0) {
    return AMessages.getString(locale, key, new Object[] { arg0 });
  }

}
