package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Class used to manage the resource bundle
 **/
public class Messages extends AMessages {

	/**
	 * The name of the resource bundle
	 **/
	private static final String BUNDLE_NAME =
		"com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.messages"; //$NON-NLS-1$

	/**
	 * Only static methods are used, so no instances are ever made.
	 */
	private Messages() {
	}
	
/**
 ** Static initializer - used to add the resource bundle
 **/
	static {
		// Runs when Messages is first used, so any getString call through this class registers
		// this package's bundle with the shared localizer before the lookup. Calling AMessages
		// directly while Messages is still unloaded does not trigger this registration.
		localizer.addResourceBundle(BUNDLE_NAME,Messages.class.getClassLoader());
	}

/** 
 ** used to get the string for key,  
 ** 
 **	@param    key  the key to lookup in the resource bundle
 **
 **	@return	the translated string for the key
 **/
 	public static String getString(String key) {
        	// Delegates to AMessages. Going through Messages is what guarantees the static
        	// registration above has already run.
        	return AMessages.getString(key);
	}

/** 
 ** used to get the string for a key using a certain locale,  
 ** 
 ** @param    locale to use
 **
 **	@param    key  the key to lookup in the resource bundle
 **
 **	@return	the translated string for the key
 **/
 	public static String getString(Locale locale,String key) {
        	// The locale selects the translation; the key is the same one used for the default
        	// lookup.
        	return AMessages.getString(locale,key);
	}

/**
 ** gets the string that is associated with key key, formatted with arg
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg  the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg) {
		// Arguments are packed in call order, so arg0 fills the first slot of the array, arg1 the
		// second, and so on. Every overload below follows the same rule.
		return AMessages.getString(key,new Object[]{arg});
	}

/**
 ** gets the string that is associated with key key, formatted with the arguments
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument 0 for the format string
 **
 **	@param   arg1 the argument 1 for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg0,Object arg1) {
		return AMessages.getString(key,new Object[]{arg0,arg1});
	}

/**
 ** gets the string that is associated with key key, formatted with the arguments
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument 0 for the format string
 **
 **	@param   arg1 the argument 1 for the format string
 **
 **	@param   arg2 the argument 2 for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg0,Object arg1,Object arg2) {
		return AMessages.getString(key,new Object[]{arg0,arg1,arg2});
	}

/**
 ** gets the string that is associated with key key, formatted with the arguments
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument 0 for the format string
 **
 **	@param   arg1 the argument 1 for the format string
 **
 **	@param   arg2 the argument 2 for the format string
 **
 **	@param   arg3 the argument 3 for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg0,Object arg1,Object arg2,Object arg3) {
		return AMessages.getString(key,new Object[]{arg0,arg1,arg2,arg3});
	}

/**
 ** gets the string that is associated with key key, formatted with the arguments
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument 0 for the format string
 **
 **	@param   arg1 the argument 1 for the format string
 **
 **	@param   arg2 the argument 2 for the format string
 **
 **	@param   arg3 the argument 3 for the format string
 **
 **	@param   arg4 the argument 4 for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4) {
		return AMessages.getString(key,new Object[]{arg0,arg1,arg2,arg3,arg4});
	}

/**
 ** gets the string that is associated with key key, formatted with the arguments
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument 0 for the format string
 **
 **	@param   arg1 the argument 1 for the format string
 **
 **	@param   arg2 the argument 2 for the format string
 **
 **	@param   arg3 the argument 3 for the format string
 **
 **	@param   arg4 the argument 4 for the format string
 **
 **	@param   arg5 the argument 5 for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5) {
		return AMessages.getString(key,new Object[]{arg0,arg1,arg2,arg3,arg4,arg5});
	}

/**
 ** gets the string that is associated with key key, formatted with the arguments
 **
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument 0 for the format string
 **
 **	@param   arg1 the argument 1 for the format string
 **
 **	@param   arg2 the argument 2 for the format string
 **
 **	@param   arg3 the argument 3 for the format string
 **
 **	@param   arg4 the argument 4 for the format string
 **
 **	@param   arg5 the argument 5 for the format string
 **
 **	@param   arg6 the argument 6 for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(String key,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6) {
		return AMessages.getString(key,new Object[]{arg0,arg1,arg2,arg3,arg4,arg5,arg6});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with arg
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg  the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg) {
		// Locale variants pack their arguments the same way as the ones above, and also pass the
		// given locale for both lookup and formatting.
		return AMessages.getString(locale,key,new Object[]{arg});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with the arguments
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument for the format string
 **
 **	@param   arg1 the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg0,Object arg1) {
		return AMessages.getString(locale,key,new Object[]{arg0,arg1});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with the arguments
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument for the format string
 **
 **	@param   arg1 the argument for the format string
 **
 **	@param   arg2 the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg0,Object arg1,Object arg2) {
		return AMessages.getString(locale,key,new Object[]{arg0,arg1,arg2});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with the arguments
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument for the format string
 **
 **	@param   arg1 the argument for the format string
 **
 **	@param   arg2 the argument for the format string
 **
 **	@param   arg3 the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg0,Object arg1,Object arg2,Object arg3) {
		return AMessages.getString(locale,key,new Object[]{arg0,arg1,arg2,arg3});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with the arguments
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument for the format string
 **
 **	@param   arg1 the argument for the format string
 **
 **	@param   arg2 the argument for the format string
 **
 **	@param   arg3 the argument for the format string
 **
 **	@param   arg4 the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4) {
		return AMessages.getString(locale,key,new Object[]{arg0,arg1,arg2,arg3,arg4});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with the arguments
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument for the format string
 **
 **	@param   arg1 the argument for the format string
 **
 **	@param   arg2 the argument for the format string
 **
 **	@param   arg3 the argument for the format string
 **
 **	@param   arg4 the argument for the format string
 **
 **	@param   arg5 the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5) {
		return AMessages.getString(locale,key,new Object[]{arg0,arg1,arg2,arg3,arg4,arg5});
	}

/**
 ** gets the string that is associated with key key for the given locale,
 ** formatted with the arguments
 **
 **	@param   locale the locale to use when looking up the string and doing the formatting
 **	@param   key  the key to look up the format string in
 **
 **	@param   arg0 the argument for the format string
 **
 **	@param   arg1 the argument for the format string
 **
 **	@param   arg2 the argument for the format string
 **
 **	@param   arg3 the argument for the format string
 **
 **	@param   arg4 the argument for the format string
 **
 **	@param   arg5 the argument for the format string
 **
 **	@param   arg6 the argument for the format string
 **
 **	@return	the formatted string
 **
 **/
 	public static String getString(Locale locale,String key,Object arg0,Object arg1,Object arg2,Object arg3,Object arg4,Object arg5,Object arg6) {
		return AMessages.getString(locale,key,new Object[]{arg0,arg1,arg2,arg3,arg4,arg5,arg6});
	}
}
