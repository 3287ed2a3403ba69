/*
 * Looks up strings in the package's messages resource bundle, loaded once at class initialization;
 * a missing key returns the key wrapped in exclamation marks rather than throwing.
 */
package com.dorratra.introscope.spec.server.descriptor.schema;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME =
        "com.dorratra.introscope.spec.server.descriptor.schema.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
