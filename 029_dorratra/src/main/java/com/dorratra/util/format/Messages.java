/*
 * Gives strings from this package's message bundle, which is added to the localizer inherited from
 * AMessages when the class loads; each getString overload hands the lookup to AMessages, with or
 * without a locale.
 */
package com.dorratra.util.format;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {

    private static final String BUNDLE_NAME = "com.dorratra.util.format.messages";

    private Messages() {
    }

    static{
        // The bundle is added through this class's loader, and only once, on class load, so it is
        // registered before any getString of this class runs.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }
    
    public static String getString(String key) {
        return AMessages.getString(key);
    }

    public static String getString(Locale locale, String key) {
        return AMessages.getString(locale, key);
    }

    /**
     * The overloads with arguments only wrap them in a new array in the order given, e.g. (key, a,
     * b) passes {a, b}.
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
