/*
 * Gives static access to localized strings for this alert UI package. When the class first loads,
 * its static block adds the package's resource bundle to the localizer shared through AMessages.
 * Each overload then packs up to four format arguments into an array and delegates, with or
 * without an explicit Locale.
 */
package com.dorratra.introscope.console.thornhill.ui.alert;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
	
	/**
	 * Resource bundle base name resolved with this class's class loader.
	 */
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.alert.messages";

	static {
		// Runs once, at class initialization, so the bundle is registered before any getString
		// call made through this class.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	} 
	
	/**
	 * Only static access is intended, so the constructor is private.
	 */
	private Messages() {
		// Do not instantiate
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}
	
	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}

	/**
	 * Wraps the single argument in an array so that AMessages can format it into the message.
	 */
	public static String getString(String key, Object arg0) {
		return AMessages.getString(key, new Object[]{arg0});
	}
	
	public static String getString(String key, Object arg0, Object arg1) {
		return AMessages.getString(key, new Object[]{arg0, arg1});
	}
	
	public static String getString(String key, Object arg0, Object arg1, Object arg2) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2});
	}
	
	public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2, arg3});
	}
	
	public static String getString(Locale locale, String key, Object arg0) {
		return AMessages.getString(locale, key, new Object[]{arg0});
	}
	
	public static String getString(Locale locale, String key, Object arg0, Object arg1) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1});
	}
	
	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2});
	}
	
	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3) {
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2, arg3});
	}
}
