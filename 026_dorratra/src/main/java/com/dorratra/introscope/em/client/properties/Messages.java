/*
 * Looks up localized strings from this package's message bundle. The bundle is registered with the
 * inherited localizer when the class loads, and static getString overloads pass up to three format
 * arguments as an Object array to AMessages, with or without a Locale.
 */
package com.dorratra.introscope.em.client.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
  
  private static final String BUNDLE_NAME = "com.dorratra.introscope.em.client.properties.messages"; //$NON-NLS-1$
  
  static {
    // Any call to a static getString first runs this initializer, so the bundle is registered
    // before the first lookup.
    localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
  }

  /**
   * Private so the class is never instantiated; it is used only through its static methods.
   */
  private Messages() {
  }

  public static String getString(String key) {
    return AMessages.getString(key);
  }
  
  public static String getString(Locale locale, String key) {
    return AMessages.getString(locale, key);
  }
  
  /**
   * Each argument is boxed into an Object array in order, so {0} in the message takes arg0.
   */
  public static String getString(String key, Object arg0) {
    return AMessages.getString(key, new Object[] { arg0 });
  }
  
  public static String getString(String key, Object arg0, Object arg1) {
    return AMessages.getString(key, new Object[] { arg0, arg1 });
  }
  
  public static String getString(String key, Object arg0, Object arg1, Object arg2) {
    return AMessages.getString(key, new Object[] { arg0, arg1, arg2 });
  }
  
  public static String getString(Locale locale, String key, Object arg0) {
    return AMessages.getString(locale, key, new Object[] { arg0 });
  }
  
  public static String getString(Locale locale, String key, Object arg0, Object arg1) {
    return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
  }
  
  public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
    return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
  }
}
