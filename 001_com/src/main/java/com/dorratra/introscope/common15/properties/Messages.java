package com.dorratra.introscope.common15.properties;

import com.dorratra.util.text.AMessages;

/**
 * Localized messages and settings of the thread dump classes.
 */
public class Messages extends AMessages {

	private static final String BUNDLE_NAME = "com.dorratra.introscope.common15.properties.messages"; //$NON-NLS-1$

	static {
		// Registers the bundle once, when the class loads, before any getString here delegates to
		// the shared localizer.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	private Messages() {
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}

	public static String getString(String key, Object arg0, Object arg1) {
		return AMessages.getString(key, new Object[] {arg0, arg1});
	}

	/**
	 * The text of the key read as a decimal int; a text that is no number throws
	 * NumberFormatException.
	 */
	public static int getInt(String key) {
		return Integer.parseInt(getString(key).trim());
	}
}
