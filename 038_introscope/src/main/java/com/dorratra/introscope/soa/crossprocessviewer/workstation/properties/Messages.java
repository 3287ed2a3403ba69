/*
 * Adds this package's messages bundle to the inherited localizer once, when the class loads, so
 * the bundle is in place before any call here. getString then forwards to AMessages, with or
 * without a Locale, and the private constructor blocks instances.
 */
package com.dorratra.introscope.soa.crossprocessviewer.workstation.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
  private static final String BUNDLE_NAME = "com.dorratra.introscope.soa.crossprocessviewer.workstation.properties.messages"; //$NON-NLS-1$

  static
  {
    localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
  }

  private Messages()
  {}

  public static String getString(String key)
  {
    return AMessages.getString(key);
  }

  public static String getString(Locale locale, String key)
  {
    return AMessages.getString(locale, key);
  }
}
