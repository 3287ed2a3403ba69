/*
 * Gives static access to localized strings for this plugin. Loading the class registers the
 * messages bundle with the inherited localizer, and every getString overload then delegates to
 * AMessages, wrapping one or two arguments into an Object array for substitution. The static block
 * runs on first use of the class, so lookups made through it, such as those in SoaTTConstants,
 * find the bundle already registered.
 */
package com.dorratra.introscope.soa.tracefilters.workstation.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {

    private static final String BUNDLE_NAME = "com.dorratra.introscope.soa.tracefilters.workstation.properties.messages"; //$NON-NLS-1$

    static {
        // The bundle is resolved through this class's own loader rather than the caller's.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }
    
    private Messages() {
        // do not instantiate
    }

    public static String getString( String key ) {
        return AMessages.getString(key);
    }

    public static String getString( Locale locale_p, String key ) {
        return AMessages.getString(locale_p, key);
    }

    public static String getString(String key_p, Object arg1_p) {
        return AMessages.getString(key_p, new Object[] { arg1_p });
    }

    public static String getString(String key_p, Object arg1_p, Object arg2_p) {
        return AMessages.getString(key_p, new Object[] { arg1_p, arg2_p });
    }

    public static String getString(Locale locale_p, String key_p, Object arg1_p) {
        return AMessages.getString(locale_p, key_p, new Object[] { arg1_p });
    }

    public static String getString(Locale locale_p, String key_p, Object arg1_p, Object arg2_p) {
        return AMessages.getString(locale_p, key_p, new Object[] { arg1_p, arg2_p });
    }
}
