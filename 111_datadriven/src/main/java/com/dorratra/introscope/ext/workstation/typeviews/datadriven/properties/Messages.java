/*
 * Gives static access to this bundle's localized strings. When the class loads, a static block
 * registers this package's messages resource bundle with the shared localizer. Each getString
 * overload hands off to AMessages, packing one or two arguments into an Object array for
 * formatting, with or without an explicit Locale.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {

  private static final String BUNDLE_NAME = "com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.messages";  //$NON-NLS-1$

	static {
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	private Messages() {
		//prevent instantiation
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}
	
	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}
	
	public static String getString(String key, Object arg0) {
		return AMessages.getString(key, new Object[] {arg0});
	}
	
	public static String getString(String key, Object arg0, Object arg1) {
		return AMessages.getString(key, new Object[] {arg0, arg1});
	}

	public static String getString(Locale locale, String key, Object arg0) {
		return AMessages.getString(locale, key, new Object[] {arg0});
	}
	
	public static String getString(Locale locale, String key, Object arg0, Object arg1) {
		return AMessages.getString(locale, key, new Object[] {arg0, arg1});
	}

}
