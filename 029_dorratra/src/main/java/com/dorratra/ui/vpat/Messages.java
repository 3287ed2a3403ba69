/*
 * Looks up the messages of this package. The static block adds the package bundle to the shared
 * localizer. Each getString overload then delegates to AMessages.
 */
package com.dorratra.ui.vpat;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Messages accessor for this package.
 */
public class Messages
	extends AMessages
{
	private static final String BUNDLE_NAME = "com.dorratra.ui.vpat.messages";

	static
	{
		// registered when the class loads, before any lookup through it
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	private Messages()
	{
	}

	public static String getString(String key)
	{
		return AMessages.getString(key);
	}

	public static String getString(Locale locale, String key)
	{
		return AMessages.getString(locale, key);
	}

	public static String getString(String key, Object arg0)
	{
		// One or two arguments are wrapped in an array for formatting into the message.
		return AMessages.getString(key, new Object[] { arg0 });
	}

	public static String getString(String key, Object arg0, Object arg1)
	{
		return AMessages.getString(key, new Object[] { arg0, arg1 });
	}
}
