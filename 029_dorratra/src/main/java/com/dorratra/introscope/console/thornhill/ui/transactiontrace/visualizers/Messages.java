package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 *
 * This class is necessary to manage localized resource bundles. The
 * "messages" properties files of this package are registered with the
 * localizer when the class is loaded.
 */
public class Messages
    extends AMessages
{  
        private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.messages";
    
        static { 
            // Runs once when the class loads, so any key lookup through this class can find
            // entries in this package's bundle.
            localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
        } 
        
        /**
         * Private, so the class is used only through its static methods.
         */
        private Messages()
        {
            super();
        }
        
         /**
        * Return the localized message for a key
        * @return the MessageString for key
        */
        public static String getString(String key)
        {
            return AMessages.getString(key);
        }
    
        /**
        * Return the localized message for a Locale and a key value
        * @return the MessageString for key
        */
        public static String getString(Locale locale, String key)
        {
            return AMessages.getString(locale, key);
        }
}
