/*
 * Static accessors for this package's localized strings. Loading the class registers its resource
 * bundle with the localizer inherited from AMessages. Each getString overload delegates there,
 * optionally passing a locale and wrapping one or two format arguments into an Object array.
 */
package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.agent.messages"; //$NON-NLS-1$
	
	// register this classes resource bundle with the IStringLocalzier
	static {
		// Runs once when the class loads, before any getString call, so keys from this bundle can
		// resolve.
		localizer.addResourceBundle( BUNDLE_NAME, Messages.class.getClassLoader());
	}

	/**
	 * Only the static methods are used, so no instances are created.
	 */
	private Messages() {}

	
	public static String getString( String key )
	{
		return AMessages.getString(key);
	}
	
	public static String getString( Locale locale, String key )
	{
		return AMessages.getString(locale, key);
	}
	
	public static String getString( String key, Object arg0 )
	{
		return AMessages.getString(key, new Object[] { arg0 });
	}
	
	public static String getString( String key, Object arg0, Object arg1 )
	{
		return AMessages.getString(key, new Object[] { arg0, arg1 });
	}

	public static String getString( Locale locale, String key, Object arg0 )
	{
		return AMessages.getString(locale, key, new Object[] { arg0 });
	}
	
	public static String getString( Locale locale, String key, Object arg0, Object arg1 )
	{
		return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
	}

}
