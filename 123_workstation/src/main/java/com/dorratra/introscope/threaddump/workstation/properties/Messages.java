package com.dorratra.introscope.threaddump.workstation.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/** External Messages of the thread dump type viewer */
public class Messages extends AMessages
{
    private static final String BUNDLE_NAME = "com.dorratra.introscope.threaddump.workstation.properties.messages"; //$NON-NLS-1$

    /**
     * Runs once at class load, so the bundle is registered with the inherited localizer before the
     * first getString call.
     */
    static
    {
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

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

    public static String getString(String key, Object arg0, Object arg1)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1 });
    }

    /**
     * Fills the message's four placeholders in order.
     */
    public static String getString(String key, Object arg0, Object arg1, Object arg2, Object arg3)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3 });
    }
}
