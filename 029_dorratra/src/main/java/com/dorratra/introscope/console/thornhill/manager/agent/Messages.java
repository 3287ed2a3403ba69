/*
 * Resolves user-facing strings for this package from a resource bundle loaded once at class
 * initialization; a missing key never throws but comes back marked.
 */
package com.dorratra.introscope.console.thornhill.manager.agent;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.manager.agent.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

    private Messages()
    {
    }

    public static String getString( String key )
    {
        try
        {
            return RESOURCE_BUNDLE.getString( key );
        }
        catch( MissingResourceException e )
        {
            // For a missing key "title" this returns "!title!".
            return new StringBuilder( String.valueOf( '!' ) ).append( key ).append( '!' ).toString();
        }
    }
}
