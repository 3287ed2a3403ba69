/*
 * Looks up localized strings for this package. The static block registers the export bundle with
 * the shared localizer when the class loads, and both getters delegate to AMessages.
 */
package com.dorratra.introscope.console.thornhill.manager.transactiontrace;

import com.dorratra.util.text.AMessages;

public class Messages extends AMessages
{
    private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceExport";//$NON-NLS-1$
    
	static
	{
		localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private Messages()
    {
        
    }
    
    public static String getString(String key)
    {
        return AMessages.getString(key);
    }
    
    public static String getString(String key, Object value)
    {
        // The single argument is wrapped in a one-element array to fill the message's one
        // parameter.
        return AMessages.getString(key, new Object[] { value });
    }
}
