package com.dorratra.introscope.extensions.shared.alertactions.schema;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides access to internationalized strings in this package.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.dorratra.introscope.extensions.shared.alertactions.schema.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialization; a missing bundle makes getBundle throw, so the class
	 * fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Gets a string for the given key from the resource bundle for this package. If the key is not found a '!' is
	 * added before and after the key and the result returned.
	 * 
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields "!key!" so gaps show up visibly; a null key still throws.
			return '!' + key + '!';
		}
	}
}
