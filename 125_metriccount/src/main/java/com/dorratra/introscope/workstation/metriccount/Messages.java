/*
 * Provides localized message strings by registering this package's resource bundle once at class
 * load and delegating each lookup to AMessages.
 */
package com.dorratra.introscope.workstation.metriccount;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
	private static final String BUNDLE_NAME = "com.dorratra.introscope.workstation.metriccount.messages";
	
	static 
	{
		// The static initializer registers the bundle before any getString call reaches AMessages.
		localizer.addResourceBundle(
				BUNDLE_NAME, Messages.class.getClassLoader());
	}
	
	private Messages(){	}
	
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
		// Wraps the one argument in an array for the AMessages formatting overload.
		Object [] argArray = {arg};
		return AMessages.getString(key, argArray); 
	}
	
	public static String getString(Locale locale, String key, Object arg)
	{ 
		Object [] argArray = {arg};
		return AMessages.getString(locale, key, argArray); 
	}

}
