/*
 * Registers this package's resource bundle with the inherited localizer when the class loads, then
 * passes lookups on to AMessages. The one-argument overloads wrap the argument in a single-element
 * array for formatting.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.table;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
	private static final String			BUNDLE_NAME	    = "com.dorratra.introscope.console.thornhill.ui.appmap.table.messages";	//$NON-NLS-1$

	/**
	 * Runs once when the class is first loaded, so the bundle is registered before any getString
	 * call through this class.
	 */
	static
	{
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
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
	
	public static String getString(String key, Object arg)
	{
		return AMessages.getString(key, new Object[] { arg });
	}
	
	public static String getString(Locale locale, String key, Object arg)
	{
		return AMessages.getString(locale, key, new Object[] { arg });
	}

	
}
