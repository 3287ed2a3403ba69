/*
 * Gives this package static access to localized strings: the class registers its resource bundle
 * with the shared localizer when it loads, and every lookup is delegated to AMessages. The
 * overloads take zero to seven format arguments, with or without a Locale. Beyond packing those
 * arguments into an Object array before delegating, they do no work of their own.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {

	/** our bundle name */
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.messages"; //$NON-NLS-1$

	static {
		// Runs once, before the first static method of this class executes, so the bundle is
		// registered before any getString here proceeds; the bundle is loaded through this class's
		// class loader.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	/**
	 * this class cannot be instantiated
	 */
	private Messages() {
		// disable construction
	}

	/**
	 * Passes the key straight through, with no argument array.
	 */
	public static String getString(String key) {
		return AMessages.getString(key);
	}

	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}

	/**
	 * Each argument overload builds a fresh array in parameter order, so arg0 becomes element 0,
	 * arg1 becomes element 1, and so on.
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

	public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3 });
	}

	public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
	}
	
	public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
	}

	public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
	}
	
	/**
	 * The Locale overloads mirror the default-locale ones and hand the given locale to AMessages
	 * along with the packed arguments.
	 */
	public static String getString(Locale locale, String key, Object arg0) {
		return AMessages.getString(locale, key, new Object[] { arg0 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3,
			Object arg4) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3,
			Object arg4, Object arg5) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3,
			Object arg4, Object arg5, Object arg6) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
	}

}
