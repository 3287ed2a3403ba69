/*
 * Gives static access to localized strings. The static block adds this package's message bundle to
 * the shared localizer when the class loads, before any lookup, and both getString overloads
 * delegate to AMessages.
 */
package com.dorratra.introscope.snmpalertaction.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {

    private static final String BUNDLE_NAME = "com.dorratra.introscope.snmpalertaction.properties.messages"; //$NON-NLS-1$

    static {
        localizer.addResourceBundle(BUNDLE_NAME,Messages.class.getClassLoader());
    }

    private Messages() {

    }

	public static String getString(String key) {
		return AMessages.getString(key);
	}

	public static String getString(	Locale locale, String key) {
		return AMessages.getString(locale, key);
	}
	

}
