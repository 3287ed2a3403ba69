package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Localized strings for this package. The overloads take up to five arguments and pack them into
 * an array in order, arg0 first, so callers need not build the array.
 */
public class Messages extends AMessages {
	
	private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.appmap.util.messages";
	
	static {
		localizer.addResourceBundle ( BUNDLE_NAME, Messages.class.getClassLoader () );		
	}

	/**
	 * Get the localized String for the given key.
	 * 
	 * @param key the resource id of the string. 
	 * @return the localized String for the given key.
	 */
  public static String getString(String key) {
      // The lookup goes through the inherited localizer, to which the static block has added this
      // package's bundle.
      return AMessages.getString(key);
  }

	/**
	 * Get the localized String for the given key.
	 * 
	 * @param locale the locale for which the string is requested.
	 * @param key the resource id of the string. 
	 * @return the localized String for the given key.
	 */
  public static String getString(Locale locale, String key) {
      return AMessages.getString(locale, key);
  }

	/**
	 * Get the localized String for the given key and given arguments.
	 * 
	 * @param key the resource id of the string. 
	 * @param arg0 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @return the localized String for the given key.
	 */
  public static String getString(String key, Object arg0) {
      // Wraps the single argument in a one-element array; arg0 fills the first positional marker.
      return AMessages.getString(key, new Object[] { arg0 });
  }

	/**
	 * Get the localized String for the given key and given arguments.
	 * 
	 * @param key the resource id of the string. 
	 * @param arg0 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg1 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @return the localized String for the given key.
	 */
  public static String getString(String key, Object arg0, Object arg1) {
      return AMessages.getString(key, new Object[] { arg0, arg1 });
  }

	/**
	 * Get the localized String for the given key and given arguments.
	 * 
	 * @param key the resource id of the string. 
	 * @param arg0 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg1 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg2 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @return the localized String for the given key.
	 */
  public static String getString(String key, Object arg0, Object arg1, Object arg2) {
      return AMessages.getString(key, new Object[] { arg0, arg1, arg2 });
  }

	/**
	 * Get the localized String for the given key and given arguments.
	 * 
	 * @param key the resource id of the string. 
	 * @param arg0 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg1 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg2 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg3 the argument that is to replace a positional marker in the string identified by the given key.
	 * @return the localized String for the given key.
	 */
  public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3 ) {
      return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3 });
  }

	/**
	 * Get the localized String for the given key and given arguments.
	 * 
	 * @param key the resource id of the string. 
	 * @param arg0 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg1 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg2 the argument that is to replace a positional marker in the string identified by the given key. 
	 * @param arg3 the argument that is to replace a positional marker in the string identified by the given key.
	 * @param arg4 the argument that is to replace a positional marker in the string identified by the given key.
	 * @return the localized String for the given key.
	 */
  public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
      return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
  }


	/** 
	 * Get the localized string for the given locale, key and given arguments.
	 * 
	 * @param locale the locale for which the string is requested
	 * @param key the key of the resource
	 * @return the localized string
	 */
  public static String getString(Locale locale, String key, Object arg0) {
      // The locale variants mirror the default ones, with the locale passed ahead of the key.
      return AMessages.getString(locale, key, new Object[] { arg0 });
  }


	/** 
	 * Get the localized string for the given locale, key and given arguments.
	 * 
	 * @param locale the locale for which the string is requested
	 * @param key the key of the resource
	 * @return the localized string
	 */
  public static String getString(Locale locale, String key, Object arg0, Object arg1) {
      return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
  }


	/** 
	 * Get the localized string for the given locale, key and given arguments.
	 * 
	 * @param locale the locale for which the string is requested
	 * @param key the key of the resource
	 * @return the localized string
	 */
  public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
      return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
  }


	/** 
	 * Get the localized string for the given locale, key and given arguments.
	 * 
	 * @param locale the locale for which the string is requested
	 * @param key the key of the resource
	 * @return the localized string
	 */
  public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3 ) {
      return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3 });
  }


	/** 
	 * Get the localized string for the given locale, key and given arguments.
	 * 
	 * @param locale the locale for which the string is requested
	 * @param key the key of the resource
	 * @return the localized string
	 */
  public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
      return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
  }


}
