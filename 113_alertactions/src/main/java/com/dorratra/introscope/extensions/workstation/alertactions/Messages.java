/*
 * Gives static lookups of localized strings for this package; loading the class registers its
 * resource bundle with the shared localizer, so the first getString call also makes this package's
 * keys available.
 */
package com.dorratra.introscope.extensions.workstation.alertactions;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
	
	private static final String BUNDLE_NAME = "com.dorratra.introscope.extensions.workstation.alertactions.messages"; //$NON-NLS-1$

	static {
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

	private Messages() {
		// do not instantiate
	}

	public static String getString(String key) {
		return AMessages.getString(key);
	}

	public static String getString(Locale locale, String key) {
		return AMessages.getString(locale, key);
	}

}
