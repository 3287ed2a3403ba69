/*
 * Resolves localized text for the SYSVIEW extension: when the class loads, the static block adds
 * the SysviewMessages bundle to the inherited localizer, and each getString overload wraps its
 * single argument in an array for AMessages.
 */
package com.dorratra.introscope.ext.sysview.common;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
	private static final String BUNDLE_NAME = "com.dorratra.introscope.ext.sysview.common.SysviewMessages";
	
	static
	{
	     localizer.addResourceBundle(BUNDLE_NAME,Messages.class.getClassLoader());
	}

	private Messages()
	{
	}
	
	public static String getString(String key)
	{
		return AMessages.getString(key);
	}

	public static String getString(String key, Object arg0)
	{
		return AMessages.getString(key, new Object[] {arg0});
	}
		
	public static String getString(Locale locale, String key, Object arg0) {
		return AMessages.getString(locale, key, new Object[]{arg0}); 
	}
}
