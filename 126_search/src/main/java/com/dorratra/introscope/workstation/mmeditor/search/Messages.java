/*
 * Looks up localized strings for this package; the resource bundle is registered with the shared
 * localizer once, when the class loads, and every getter delegates to AMessages.
 */
package com.dorratra.introscope.workstation.mmeditor.search;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/** External Messages */
public class Messages extends AMessages {
	private static final String BUNDLE_NAME = "com.dorratra.introscope.workstation.mmeditor.search.messages";

	private Messages() {
		// For constant usage only.
	}

	static {
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}

	public static String getString(String key, Object arg0, Object arg1) {
		// Both arguments go into one array for formatting into the message.
		return AMessages.getString(key, new Object[] { arg0, arg1 });
	}

	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}
}
