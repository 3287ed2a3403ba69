/*
 * Static facade for this package's UI message text. The static block hands the package's
 * "messages" bundle to the inherited localizer, and each getString overload forwards to AMessages,
 * packing up to three format arguments into an Object array.
 */
package com.dorratra.introscope.ui.feedbackui;

import java.util.Locale;

public class Messages extends com.dorratra.util.text.AMessages {

    static {

        // Runs once when the class is first initialized, so the bundle is registered before any
        // lookup made through this class. Passing Messages' own class loader makes the bundle
        // resolve from that loader.
        localizer.addResourceBundle("com.dorratra.introscope.ui.feedbackui.messages", Messages.class.getClassLoader());
    }

    // private class constructor to prevent instantiation
    private Messages() {
        super();
    }

    public static String getString(String key) {
        return com.dorratra.util.text.AMessages.getString(key);
    }

    public static String getString(Locale locale, String key) {
        return com.dorratra.util.text.AMessages.getString(locale, key);
    }

    /**
     * Wraps the single argument in a one-element array, matching the shape used by the two- and
     * three-argument overloads.
     */
    public static String getString(String key, Object arg0) {
        return com.dorratra.util.text.AMessages.getString(key, new Object[] {
            arg0
        });

    }

    public static String getString(String key, Object arg0, Object arg1) {
        return com.dorratra.util.text.AMessages.getString(key, new Object[] {
            arg0, arg1
        });

    }

    public static String getString(String key, Object arg0, Object arg1, Object arg2) {
        return com.dorratra.util.text.AMessages.getString(key, new Object[] {
            arg0, arg1, arg2
        });

    }

    /**
     * Like the key-only forms, but the caller's Locale is passed through along with the packed
     * arguments.
     */
    public static String getString(Locale locale, String key, Object arg0) {
        return com.dorratra.util.text.AMessages.getString(locale, key, new Object[] {
            arg0
        });

    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1) {
        return com.dorratra.util.text.AMessages.getString(locale, key, new Object[] {
            arg0, arg1
        });

    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
        return com.dorratra.util.text.AMessages.getString(locale, key, new Object[] {
            arg0, arg1, arg2
        });

    }

}
