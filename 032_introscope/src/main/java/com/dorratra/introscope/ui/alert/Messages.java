/*
 * Looks up strings in this package's resource bundle by delegating to AMessages. Calls that take a
 * Locale use that locale, and the others use the default locale. The argument overloads pack up to
 * seven values into an array before passing them on.
 */
package com.dorratra.introscope.ui.alert;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
	/**
	 * Bundle identifier for this helper class.
	 */
	private static final String BUNDLE_NAME = "com.dorratra.introscope.ui.alert.messages";
	
	static {
		// This runs when the class first loads, which happens on the first getString call through
		// it. The bundle is therefore registered with the inherited localizer before that lookup
		// reaches it.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}
	
	/**
	 * The constructor is private so that the class only holds static methods and is never
	 * instantiated.
	 */
	private Messages(){
		// no-op
	}
	
	/**
	 * Convenience method to allow access to the default locale
	 */
	public static String getString(String key) {
		return AMessages.getString(key);
	}
	
	/**
	 * Convenience method to allow access to a given locale
	 */
	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}
	
	public static String getString(String key, Object arg0) {
		// Each argument overload puts its values into an Object array in parameter order and hands
		// it to the array form on AMessages.
		return AMessages.getString(key, new Object[]{arg0});
	}

	public static String getString(String key, Object arg0, Object arg1) {
		return AMessages.getString(key, new Object[]{arg0, arg1});
	}
		
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2});
	}

	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2, arg3});
	}

	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2, arg3, arg4});
	}

	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2, arg3, arg4, arg5});
	}

	/**
	 * Seven is the most arguments these overloads accept. A longer list has to call AMessages with
	 * an array directly.
	 */
	public static String getString(String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2, arg3, arg4, arg5, arg6});
	}
	
	public static String getString(Locale locale, String key, Object arg0) {
		// The Locale variants mirror the default-locale ones and pass the locale ahead of the key.
		return AMessages.getString(locale, key, new Object[]{arg0});
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1});
	}
		
	public static String getString(Locale locale, String key, Object arg0, Object arg1,
			Object arg2) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2});
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1,
			Object arg2, Object arg3) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2, arg3});
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2, arg3, arg4});
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2, arg3, arg4, arg5});
	}

	public static String getString(Locale locale, String key, Object arg0, Object arg1,
			Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
		// These overloads add no handling of their own, so a missing key or a null locale gets
		// whatever AMessages does with it.
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2, arg3, arg4, arg5, arg6});
	}
}
