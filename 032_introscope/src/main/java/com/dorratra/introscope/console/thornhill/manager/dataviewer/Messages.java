/*
 * Supplies localized strings for this package. A static initializer adds the package's resource
 * bundle to the inherited localizer when the class loads, and static getString overloads forward
 * lookups to AMessages, optionally with a locale and one or two arguments.
 */
package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.manager.dataviewer.messages"; //$NON-NLS-1$

	static {
		// Runs once at class load, so the bundle is added before any getString call here, and it
		// is located through this class's class loader.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private Messages() {
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}
	
	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}

	/**
	 * The argument is wrapped in an Object array to match the AMessages overload.
	 */
	public static String getString(String key, Object arg0) {
		return AMessages.getString(key, new Object[] { arg0 });
	}

	public static String getString(String key, Object arg0, Object arg1) {
		return AMessages.getString(key, new Object[] { arg0, arg1 });
	}

	public static String getString(Locale locale, String key, Object arg0) {
		return AMessages.getString(locale, key, new Object[] { arg0 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
	}
}
