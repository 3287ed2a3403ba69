package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Preferred access to view dataviewer translated messages.
 */
public class Messages extends AMessages {
	// Define a constant containing the name of this module's resource bundle
	private static final String BUNDLE_NAME = "com.dorratra.introscope.ui.dataviewer.messages"; //$NON-NLS-1$

	// Register this module's resource bundle
	static {
		// Any call to a static getString() method here first runs this static block. That makes
		// sure the bundle is registered before the first lookup.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class
				.getClassLoader());
	}

	/**
	 * Private Constructor
	 */
	private Messages() {
	}

	/**
	 * Gets the localized string version of the given key using the default
	 * locale.
	 * 
	 * @param key
	 *            to look up
	 * @return the localized string
	 */
	public static String getString(String key) {
		// Looks the key up in the default locale. Use the Locale overloads where the client's
		// locale can differ from the JVM's.
		return AMessages.getString(key);
	}

	/**
	 * Gets the localized string version of the given key and locale.
	 * 
	 * @param locale
	 *            the locale of the string
	 * @param key
	 *            to look up
	 * @return the localized string.
	 */
	public static String getString(Locale locale, String key) {
		// The Locale overloads let a viewer use the client's locale instead of the JVM default.
		return AMessages.getString(locale, key);
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0) {
		// Each overload packs its arguments into an array in parameter order, so arg0 is always
		// the first formatter argument.
		return AMessages.getString(key, new Object[] { arg0 });
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0, Object arg1) {
		// The argument count is fixed by the overload chosen. These overloads take from one to
		// seven arguments.
		return AMessages.getString(key, new Object[] { arg0, arg1 });
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2 });
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3 });
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @param arg4
	 *            fifth formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3,
				arg4 });
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @param arg4
	 *            fifth formatter argument
	 * @param arg5
	 *            sixth formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5) {
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3,
				arg4, arg5 });
	}

	/**
	 * Get a formatted localized string using the default locale.
	 * 
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @param arg4
	 *            fifth formatter argument
	 * @param arg5
	 *            sixth formatter argument
	 * @param arg6
	 *            seventh formatter argument
	 * @return the localized formatted string
	 */
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		// Seven arguments is the most any overload here accepts.
		return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3,
				arg4, arg5, arg6 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0) {
		// Same packing as the default-locale overloads, looked up in the given locale.
		return AMessages.getString(locale, key, new Object[] { arg0 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0,
			Object arg1) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0,
			Object arg1, Object arg2) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0,
			Object arg1, Object arg2, Object arg3) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2,
				arg3 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @param arg4
	 *            fifth formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0,
			Object arg1, Object arg2, Object arg3, Object arg4) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2,
				arg3, arg4 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @param arg4
	 *            fifth formatter argument
	 * @param arg5
	 *            sixth formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0,
			Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2,
				arg3, arg4, arg5 });
	}

	/**
	 * Get a formatted localized string for a given locale.
	 * 
	 * @param locale
	 *            the locale to use
	 * @param key
	 *            key to look up
	 * @param arg0
	 *            first formatter argument
	 * @param arg1
	 *            second formatter argument
	 * @param arg2
	 *            third formatter argument
	 * @param arg3
	 *            fourth formatter argument
	 * @param arg4
	 *            fifth formatter argument
	 * @param arg5
	 *            sixth formatter argument
	 * @param arg6
	 *            seventh formatter argument
	 * @return localized formatted string
	 */
	public static String getString(Locale locale, String key, Object arg0,
			Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
			Object arg6) {
		// Seven arguments is also the limit for the Locale overloads.
		return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2,
				arg3, arg4, arg5, arg6 });
	}
}
