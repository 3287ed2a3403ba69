/*
 * Loading the class registers the manager messages bundle with the shared localizer, and the
 * static getString overloads pass calls to AMessages, with or without a locale.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
	
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.manager.messages";
	
	static
	{
		localizer.addResourceBundle(
			BUNDLE_NAME, 
			Messages.class.getClassLoader());
	}
	
	private Messages() {
	}

	public static String getString(String key) {		
		return AMessages.getString(key);
	}
	
	public static String getString(Locale locale, String key) {		
		return AMessages.getString(locale, key);
	}

	public static String getString(String key, Object arg0) {		
		// The single format argument is wrapped in a one-element array before it is passed to
		// AMessages.
		return AMessages.getString(key, new Object[] {arg0});
	}
	
	public static String getString(Locale locale, String key, Object arg0) {		
		return AMessages.getString(locale, key, new Object[] {arg0});
	}
}
