/*
 * Supplies localized strings for the schedule editor panels by registering this package's message
 * bundle and forwarding key lookups to the base class.
 */
package com.dorratra.introscope.console.thornhill.ui.schedule;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages {
    private static final String BUNDLE_NAME = "com.dorratra.introscope.console.thornhill.ui.schedule.messages"; //$NON-NLS-1$

    //Register messages bundle
    static {
        // Runs on first use of this class, so any getString call here registers the bundle before
        // its lookup.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    private Messages() {
    }

    public static String getString(String key) {
        return AMessages.getString(key);
    }

    public static String getString(Locale l, String key) {
        return AMessages.getString(l,key);
    }
}
