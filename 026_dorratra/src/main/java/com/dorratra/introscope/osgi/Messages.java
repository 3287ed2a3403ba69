/*
 * Localized message lookup for this package. Loading the class registers its resource bundle with
 * the inherited localizer once; every getString overload then delegates to AMessages, packing any
 * arguments into an Object array for substitution. The Locale variants pass the requested locale,
 * and the others leave the locale to AMessages.
 */
package com.dorratra.introscope.osgi;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
    /**
     * Base name of the properties bundle; keys passed to getString are resolved in it.
     */
    private static final String BUNDLE_NAME = "com.dorratra.introscope.osgi.messages"; //$NON-NLS-1$
    
    static 
    {
        // Runs when Messages is first used, so the bundle is registered before any lookup made
        // through this class; code that calls AMessages directly does not trigger this
        // registration.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    /**
     * Only static methods exist, so instances are not allowed.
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

    /**
     * The overloads from one to seven arguments differ only in array size; argument n fills
     * placeholder {n}, so a key reading "Found {0}" called with "x" gives "Found x".
     */
    public static String getString(String key, Object arg0)
    {
        return AMessages.getString(key, new Object[] { arg0 });
    }

    public static String getString(String key, Object arg0, Object arg1)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1 });
    }

    public static String getString(String key, Object arg0, Object arg1, Object arg2)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2 });
    }

    public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
    }

    public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
            Object arg6)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
    }

    /**
     * Same packing as the overloads above, with the locale forwarded to choose the translation.
     */
    public static String getString(Locale locale, String key, Object arg0)
    {
        return AMessages.getString(locale, key, new Object[] { arg0 });
    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
    }

    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
            Object arg6)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
    }
}
