package com.dorratra.utilities.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Static accessors for the messages bundle of the utility classes; the class is never instantiated.
 */
public class Messages extends AMessages {

    private static final String BUNDLE_NAME = "com.dorratra.utilities.properties.messages"; //$NON-NLS-1$

    static {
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
        return AMessages.getString(key, new Object[] { arg0 });
    }
}
