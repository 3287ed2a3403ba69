package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Static entry point for this package's localized strings; the bundles are registered when the
 * class is loaded.
 */
public class Messages extends AMessages
	{
	/**
	 * Runs once, the first time any getString here is called, so every bundle is registered before
	 * the first lookup. Each bundle is loaded through this class's own class loader.
	 */
	static
		{
		localizer.addResourceBundle("com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleReleaseStrings", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.introscope.properties.IntroscopeCommonStrings", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.introscope.properties.IntroscopeVersionStrings", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.introscope.properties.IntroscopeErrorMessages", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.introscope.console.thornhill.properties.ThornhillConsoleStrings", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.properties.CoreCommonStrings", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.properties.CoreErrorMessages", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.ui.properties.WilyUIStrings", Messages.class.getClassLoader());
		localizer.addResourceBundle("com.dorratra.introscope.console.thornhill.ui.reporting.messages", Messages.class.getClassLoader());
		}

	/**
	 * Holds only static methods, so no instances are created.
	 */
	private Messages()
		{
		}

	/**
	 * Gets the message in the localizer's default <code>Locale</code> with the given key.
	 * 
	 * @param key a message key
	 * @return the message corresponding to the given key
	 */
	public static String getString(String key)
		{
		// Calling through Messages instead of AMessages makes sure the static block above has run;
		// a direct AMessages call would not load this class.
		return AMessages.getString(key);
		}

	/**
	 * Gets the message in the given <code>Locale</code> with the given key.
	 * 
	 * @param locale a <code>Locale</code>
	 * @param key a message key
	 * @return the message corresponding to the given key
	 */
	public static String getString(Locale locale, String key)
		{
		return AMessages.getString(locale, key);
		}

	/**
	 * Gets and formats a message in the default <code>Locale</code> with a single object
	 * argument. The message is retrieved from the localizer by key and formatted
	 * with the single argument.
	 * 
	 * @param key the message key
	 * @param arg0 the format arguments
	 * @return the formatted message as a <code>String</code>
	 */
	public static String getString(String key, Object arg0)
		{
		// Wraps the single argument in an array for formatting. getString(k, x) is the same as
		// AMessages.getString(k, new Object[]{x}).
		return AMessages.getString(key, new Object[]{arg0});
		}

	/**
	 * Gets and formats a message in the default <code>Locale</code> with two object
	 * arguments. The message is retrieved from the localizer by key and formatted
	 * with the two arguments.
	 * 
	 * @param key the message key
	 * @param arg0 the first format argument
	 * @param arg1 the second format argument
	 * @return the formatted message as a <code>String</code>
	 */
	public static String getString(String key, Object arg0, Object arg1)
		{
		return AMessages.getString(key, new Object[]{arg0, arg1});
		}

	/**
	 * Gets and formats a message in the default <code>Locale</code> with three object
	 * arguments. The message is retrieved from the localizer by key and formatted
	 * with the three arguments.
	 * 
	 * @param key the message key
	 * @param arg0 the first format argument
	 * @param arg1 the second format argument
	 * @param arg2 the third format argument
	 * @return the formatted message as a <code>String</code>
	 */
	public static String getString(String key, Object arg0, Object arg1, Object arg2)
		{
		return AMessages.getString(key, new Object[]{arg0, arg1, arg2});
		}

	/**
	 * Gets and formats a message in the given <code>Locale</code> with a single object
	 * argument. The message is retrieved from the localizer by key and formatted
	 * with the single argument.
	 * 
	 * @param locale a <code>Locale</code>
	 * @param key the message key
	 * @param arg0 the format arguments
	 * @return the formatted message as a <code>String</code>
	 */
	public static String getString(Locale locale, String key, Object arg0)
		{
		// Same as the one-argument form but formats in the given locale rather than the default.
		return AMessages.getString(locale, key, new Object[]{arg0});
		}

	/**
	 * Gets and formats a message in the given <code>Locale</code> with two object
	 * arguments. The message is retrieved from the localizer by key and formatted
	 * with the two arguments.
	 * 
	 * @param locale a <code>Locale</code>
	 * @param key the message key
	 * @param arg0 the first format argument
	 * @param arg1 the second format argument
	 * @return the formatted message as a <code>String</code>
	 */
	public static String getString(Locale locale, String key, Object arg0, Object arg1)
		{
		return AMessages.getString(locale, key, new Object[]{arg0, arg1});
		}

	/**
	 * Gets and formats a message in the given <code>Locale</code> with three object
	 * arguments. The message is retrieved from the localizer by key and formatted
	 * with the three arguments.
	 * 
	 * @param locale a <code>Locale</code>
	 * @param key the message key
	 * @param arg0 the first format argument
	 * @param arg1 the second format argument
	 * @param arg2 the third format argument
	 * @return the formatted message as a <code>String</code>
	 */
	public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2)
		{
		return AMessages.getString(locale, key, new Object[]{arg0, arg1, arg2});
		}
	}
