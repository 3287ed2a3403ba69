/*
 * Looks up localized strings for this console module. A static initializer registers the module's
 * resource bundle with the inherited localizer when the class loads. Each getString overload then
 * delegates to AMessages, with an optional Locale and up to six format arguments packed into an
 * Object array.
 */
package com.dorratra.introscope.console.thornhill.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
	 * Localization of strings for the <code>com.dorratra.introscope.console.thornhill</code> module
	 */
	public class Messages extends AMessages {
		//	the name of the bundle for this class
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleStrings";//$NON-NLS-1$
	

	static {
		// Calling any Messages.getString overload loads this class, so the bundle is registered
		// before the lookup is delegated. The bundle is located through this class's own class
		// loader.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}
	/**
	 * Instances are never needed; every member is static.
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
	 * One to six separate arguments become one array in the same order. For example,
	 * getString(key, a, b) passes new Object[] {a, b} to AMessages.
	 */
	public static String getString(String key, Object o1) {
		return AMessages.getString(key, new Object[] {o1});
	}
	public static String getString(String key, Object o1, Object o2) {
		return AMessages.getString(key, new Object[] {o1, o2});
	}
	public static String getString(String key, Object o1, Object o2, Object o3) {
		return AMessages.getString(key, new Object[] {o1, o2, o3});
	}
	public static String getString(String key, Object o1, Object o2, Object o3, Object o4) {
		return AMessages.getString(key, new Object[] {o1, o2, o3, o4});
	}
	public static String getString(String key, Object o1, Object o2, Object o3, Object o4, Object o5) {
		return AMessages.getString(key, new Object[] {o1, o2, o3, o4, o5});
	}
	public static String getString(String key, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
		return AMessages.getString(key, new Object[] {o1, o2, o3, o4, o5, o6});
	}
	/**
	 * These overloads mirror the ones above, but pass the given locale instead of relying on the
	 * default lookup.
	 */
	public static String getString(Locale locale, String key, Object o1) {
		return AMessages.getString(locale, key, new Object[] {o1});
	}
	public static String getString(Locale locale, String key, Object o1, Object o2) {
		return AMessages.getString(locale, key, new Object[] {o1, o2});
	}
	public static String getString(Locale locale, String key, Object o1, Object o2, Object o3) {
		return AMessages.getString(locale, key, new Object[] {o1, o2, o3});
	}
	public static String getString(Locale locale, String key, Object o1, Object o2, Object o3, Object o4) {
		return AMessages.getString(locale, key, new Object[] {o1, o2, o3, o4});
	}
	public static String getString(Locale locale, String key, Object o1, Object o2, Object o3, Object o4, Object o5) {
		return AMessages.getString(locale, key, new Object[] {o1, o2, o3, o4, o5});
	}
	public static String getString(Locale locale, String key, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
		return AMessages.getString(locale, key, new Object[] {o1, o2, o3, o4, o5, o6});
	}
}
