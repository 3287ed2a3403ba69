/*
 * Gives the GC monitor its localized strings: the static block registers this package's messages
 * bundle with the shared localizer when the class loads, and each static getter hands its key,
 * locale or arguments to AMessages.
 */
package com.dorratra.introscope.gcmonitor.ui;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Localized texts of the GC monitor: metric path nodes, metric names and log messages.
 */
public class Messages extends AMessages
{
    private static final String BUNDLE_NAME = "com.dorratra.introscope.gcmonitor.ui.messages"; //$NON-NLS-1$

    static
    {
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    /**
     * Only static access is meant, so no instance is made.
     */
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

    public static String getString(String key, Object[] args)
    {
        return AMessages.getString(key, args);
    }
}
