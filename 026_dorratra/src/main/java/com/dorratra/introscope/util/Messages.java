/*
 * Exposes lookups in this package's message bundle. The static block registers the bundle with the
 * shared localizer inherited from AMessages, and every getter delegates to AMessages.
 */
package com.dorratra.introscope.util;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {

	private static final String BUNDLE_NAME = "com.dorratra.introscope.util.messages";

	static {
		// Runs when the class initializes, which any call to its static getters triggers, so the
		// bundle is registered before the first lookup.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	private Messages() {
		// Messages only contains static methods and should not be instantiated.
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}

	public static String getString(Locale loc, String key) {
		return AMessages.getString(loc, key);
	}

	public static String getString(String key, Object arg0) {
		// The single argument is wrapped in a one-element array for the array-based formatter.
		return AMessages.getString(key, new Object[] { arg0 });
	}

	public static String getString(Locale loc, String key, Object arg0) {
		return AMessages.getString(loc, key, new Object[] { arg0 });
	}
}
