package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Allows the retrieval of messages, and formatted messages from the resource
 * bundle of this package.
 * 
 * <p>
 * <b>Note:</b> This class is not instantiated; instead its static methods
 * are used.
 */
public class Messages
    extends AMessages
{
    // The location from which the ResourceBundle will be loaded from.
    private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.util.messages"; //$NON-NLS-1$

    /**
     * Registers this package's bundle with the localizer when the class loads, so it is in place
     * before any static getString call.
     */
    static
    {
        localizer.addResourceBundle( BUNDLE_NAME, Messages.class.getClassLoader());
    }
    
    /**
     * Private so the class is never instantiated; only its static methods are used.
     */
    private Messages()
    {
    }

    /**
     * Get a message from the ResourceBundle for the supplied key.
     * 
     * @param key
     *            The key whose message it is to return.
     * 
     * @return The message associated with key held in the ResourceBundle for
     *         this class
     */
    public static String getString(String key)
    {
        // Looked up through AMessages, whose localizer holds the bundle registered above.
        return AMessages.getString(key);
    }

    /**
     * Get a message from the ResourceBundle for the supplied key, and using
     * the supplied locale.
     * 
     * @param locale
     *            The locale to use when selecting a ResourceBundle
     * @param key
     *            The key whose message it is to return.
     * 
     * @return The message associated with key held in the ResourceBundle for
     *         this class
     */
    public static String getString(Locale locale, String key)
    {
        return AMessages.getString(locale, key);
    }

    /**
     * Get a formatted message from the ResourceBundle for the supplied key.
     * The insert value, supplied as parameter <code>value</code>, is injected
     * into the message.
     * 
     * @param key
     *            The key whose message it is to return.
     * @param value
     *            The object value to insert
     * 
     * @return The formatted message associated with key held in the
     *         ResourceBundle for this class
     */
    public static String getString(String key, Object value)
    {
        // The single insert value is wrapped in a one-element array for AMessages' formatting
        // call.
        return AMessages.getString(key, new Object[] { value });
    }

    /**
     * Get a formatted message from the ResourceBundle for the supplied key,
     * using the supplied locale. The insert value, supplied as parameter
     * <code>value</code>, is injected into the message.
     * 
     * @param locale
     *            The locale to use when selecting a ResourceBundle
     * @param key
     *            The key whose message it is to return.
     * @param value
     *            The object value to insert
     * 
     * @return The message associated with key held in the ResourceBundle for
     *         this class.
     */
    public static String getString(Locale locale, String key, Object value)
    {
        // Same wrapping as above, with the lookup made in the given locale.
        return AMessages.getString(locale, key, new Object[] { value });
    }
}
