/*
 * Looks up localized alert-action strings: loading the class registers its properties bundle with
 * the inherited localizer, and both getters then delegate to AMessages.
 */
package com.dorratra.introscope.core.alertactions.common.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
    private static final String BUNDLE_NAME = "com.dorratra.introscope.core.alertactions.common.properties.messages"; //$NON-NLS-1$

    static {
        // Class initialization runs this before any getString call through this class returns.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    private Messages() {
    }

    public static String getString(final String key) {
        return AMessages.getString(key);
    }
    
    public static String getString(Locale locale, final String key) {
        return AMessages.getString( locale, key );
    }
}
