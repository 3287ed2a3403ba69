/*
 * Looks up localized strings for this package from a resource bundle that is loaded on first use
 * with the default locale and this class's class loader.
 */
package com.dorratra.isengard.messageprimitives.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.dorratra.isengard.messageprimitives.service.messages";

	private static ResourceBundle RESOURCE_BUNDLE = null;

	private Messages()
	{
		// prevent instantiation
	}

	public static String getString(String key)
	{
		try
		{
			if (RESOURCE_BUNDLE == null)
			{
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME,
						Locale.getDefault(), Messages.class.getClassLoader());
			}
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key or bundle returns the key wrapped in exclamation marks, e.g.
			// "!title!", so the gap shows up in the text instead of raising an exception.
			return '!' + key + '!';
		} 
		catch (NullPointerException npe)
		{
			return '!' + key + '!';
		}
	}
}
