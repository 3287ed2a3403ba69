/*
 * Message lookups for this package: loading the class registers its resource bundle with the
 * localizer inherited from AMessages, and each static getString then delegates to AMessages.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
    private static final String BUNDLE_NAME = "com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.messages"; //$NON-NLS-1$

    static
    {
        // Runs once at class initialization, so calling any getString here registers the bundle
        // before the lookup.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    private Messages()
    {
    }

    public static String getString(String key)
    {
        return AMessages.getString(key);
    }

    public static String getString(Locale locale, String key)
    {
        return AMessages.getString(locale, key);
    }

    public static String getString(String key, Object arg)
    {
        // Wraps the single argument in a one-element array for the array-taking overload.
        return AMessages.getString(key, new Object[] { arg });
    }

    public static String getString(Locale locale, String key, Object arg)
    {
        return AMessages.getString(locale, key, new Object[] { arg });
    }

}
