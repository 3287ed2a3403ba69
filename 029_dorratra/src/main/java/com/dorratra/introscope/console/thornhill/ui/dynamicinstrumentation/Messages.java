package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Provides access to resources stored in a properties file.
 * The properties file name is defined in BUNDLE_NAME
 */
public class Messages extends AMessages {

	/**
	 * Base name of the properties bundle holding this package's strings.
	 */
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.messages";

	static {
		// Runs once, when the class is initialized. Since every lookup goes through a static
		// method here, the bundle is registered before the first string is fetched.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	/**
	 * Private constructor; not instantiated.
	 */
	private Messages() {
		// Only the static methods are used; no instances exist.
		super();
	}

	/**
	 * Returns the value for the specified key.
	 * @param key - Property key.
	 * @return String
	 */
	public static String getString(String key) {
		// Delegates to the shared AMessages lookup after this bundle has been registered.
		return AMessages.getString(key);
	}

	/**
	 * Returns the string for the specified locale and key.
	 * @param locale - Locale
	 * @param key - String
	 * @return String
	 */
	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}

	/**
	 * Returns the string, substituting a value for the {0} place holder.
	 * @param key - Property key.
	 * @param arg0 - Replacement value for place holder {0}
	 * @return String
	 */
	public static String getString(String key, Object arg0) {
		// Wraps the single argument in an array so it replaces {0} in the stored pattern.
		return AMessages.getString(key, new Object[] {arg0});
	}

	/**
	 * Returns the string, substituting values for the {0} and {1} place holders.
	 * @param key - Property key.
	 * @param arg0 - Replacement value for place holder {0}
	 * @param arg1 - Replacement value for place holder {1}
	 * @return String
	 */
	public static String getString(String key, Object arg0, Object arg1) {
		return AMessages.getString(key, new Object[] {arg0, arg1});
	}

	/**
	 * Returns the string, substituting values for the {0}, {1}, and {2} place holders.
	 * @param key - Property key.
	 * @param arg0 - Replacement value for place holder {0}
	 * @param arg1 - Replacement value for place holder {1}
	 * @param arg2 - Replacement value for place holder {2}
	 * @return String
	 */
	public static String getString(String key, Object arg0, Object arg1, Object arg2) {
		return AMessages.getString(key, new Object[] {arg0, arg1, arg2});
	}

	/**
	 * Returns the string for the specified locale, substituting a value for the {0} place holder.
	 * @param locale - Locale.
	 * @param key - Property key.
	 * @param arg0 - Replacement value for place holder {0}
	 * @return String
	 */
	public static String getString(Locale locale, String key, Object arg0) {
		// Same as the single-argument form, but resolved for the given locale instead of the
		// default.
		return AMessages.getString(locale, key, new Object[] {arg0});
	}

	/**
	 * Returns the string for the specified locale, substituting values for the {0} and {1} place holders.
	 * @param locale - Locale.
	 * @param key - Property key.
	 * @param arg0 - Replacement value for place holder {0}
	 * @param arg1 - Replacement value for place holder {1}
	 * @return String
	 */
	public static String getString(Locale locale, String key, Object arg0, Object arg1) {
		return AMessages.getString(locale, key, new Object[] {arg0, arg1});
	}

	/**
	 * Returns the string for the specified locale, substituting values for the {0}, {1}, and {2} place holders.
	 * @param locale - Locale.
	 * @param key - Property key.
	 * @param arg0 - Replacement value for place holder {0}
	 * @param arg1 - Replacement value for place holder {1}
	 * @param arg2 - Replacement value for place holder {2}
	 * @return String
	 */
	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
		return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2});
	}

}
