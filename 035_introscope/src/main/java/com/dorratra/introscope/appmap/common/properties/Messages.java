/*
 * Provides static lookup of localized message text from one resource bundle. A static initializer
 * adds that bundle to the localizer inherited from AMessages when the class loads, so the bundle
 * is registered before any lookup made through this class. Every overload forwards to AMessages,
 * packing up to three format arguments into an Object array. The private constructor prevents
 * instances.
 */
package com.dorratra.introscope.appmap.common.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages
extends AMessages {
    private static final String BUNDLE_NAME = "com.dorratra.introscope.appmap.common.properties.messages";

    static {
        // The bundle is resolved through this class's own class loader.
        localizer.addResourceBundle( BUNDLE_NAME, Messages.class.getClassLoader() );
    }

    private Messages() {
    }

    public static String getString( String key ) {
    	return AMessages.getString( key );
    }

    public static String getString( Locale locale, String key ) {
    	return AMessages.getString( locale, key );
    }

    public static String getString( String key, Object arg0 ) {
    	// An array passed as arg0 is wrapped as a single element, not spread into separate format
    	// arguments.
    	return AMessages.getString( key, new Object[]{ arg0 } );
    }

    public static String getString( String key, Object arg0, Object arg1 ) {
    	return AMessages.getString( key, new Object[]{ arg0, arg1 } );
    }

    public static String getString( String key, Object arg0, Object arg1, Object arg2 ) {
    	return AMessages.getString( key, new Object[]{ arg0, arg1, arg2 } );
    }

    public static String getString( Locale locale, String key, Object arg0 ) {
    	return AMessages.getString( locale, key, new Object[]{ arg0 } );
    }

    public static String getString( Locale locale, String key, Object arg0, Object arg1 ) {
    	return AMessages.getString( locale, key, new Object[]{ arg0, arg1 } );
    }

    public static String getString( Locale locale, String key, Object arg0, Object arg1, Object arg2 ) {
    	return AMessages.getString( locale, key, new Object[]{ arg0, arg1, arg2 } );
    }
}
