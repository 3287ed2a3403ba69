package com.dorratra.introscope.ui;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Messages accessor for this package.
 */
public class Messages extends AMessages
{
	/** The name of the resource bundle to be loaded */
	private static final String BUNDLE_NAME = "com.dorratra.introscope.ui.messages";

	/**
	 * Runs when the class is first loaded, so the bundle is registered before any lookup through
	 * this class.
	 */
	static
	{
		// This class's own loader is used so that the bundle is found alongside this package.
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	/**
	 * The constructor is defined to be private to prevent the creation of
	 * instances.
	 */
	private Messages()
	{
	}

	/**
	 * Gets the message for the specified key.
	 * @param	key a key into the resource bundle
	 * @return the message that corresponds to the provided key
	 */
	public static String getString(String key)
	{
		// Calling this static method initializes Messages, so the bundle registered above is in
		// place before the lookup.
		return AMessages.getString(key);
	}

	/**
	 * Gets the message for the specified key in the specified locale.
	 * @param	locale the locale in which to get the message
	 * @param	key a key into the resource bundle
	 * @return the message that corresponds to the provided key for the specified locale
	 */
	public static String getString(Locale locale, String key)
	{
		return AMessages.getString(locale, key);
	}
	
	/**
	 * Gets the message for the specified key with the specified parameters.
	 * @param	key a key into the resource bundle
	 * @param   param the parameter which should be substituted into the
	 *          specified message
	 * @return the message that corresponds to the provided key
	 */
	public static String getString(String key, Object param)
	{
		// A single parameter is wrapped in an array to match the array-based lookup.
		Object[] params = new Object[] {param};
		return AMessages.getString(key, params);
	}
}
