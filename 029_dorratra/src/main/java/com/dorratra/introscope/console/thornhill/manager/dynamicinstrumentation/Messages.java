/*
 * Gives this package localized strings. The static block registers the package's messages bundle
 * with the inherited localizer when the class is first used, so it runs before any getString call.
 * Both getString methods then delegate to AMessages.
 */
package com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.messages";
	
	static
	{
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}
	
	private Messages()
	{
		// Can't instantiate this
	}
	
	public static String getString(String key)
	{
		return AMessages.getString(key);
	}
	
	public static String getString(Locale locale, String key)
	{
		return AMessages.getString(locale, key);
	}
}
