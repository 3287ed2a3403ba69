/*
 * Console UI for the preferences manager. It hands the manager to the shared manager UI base
 * class, then exposes it again with its specific type, together with the manager's transient
 * property store.
 */
package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.properties.NotifyingIndexedProperties;

public class PreferencesManagerUserInterface extends AManagerUserInterface implements KThornhillConsoleImagesKeys {
    public PreferencesManagerUserInterface(
            IGenericServices genericServices,
            ThornhillUserInterface thornhillUserInterface,
            PreferencesManager thornhillConsoleManager) {
        super(genericServices, thornhillUserInterface, thornhillConsoleManager);
    }

    /** @return the preferences console manager */
    public final PreferencesManager getPreferencesManager() {
        // The cast relies on the base class returning the manager given to the constructor, which
        // accepts only a PreferencesManager.
        return (PreferencesManager) getThornhillConsoleManager();
    }

    /** @return the app transient state */
    public final NotifyingIndexedProperties getTransientProperties() {
        // Delegates to the manager on each call instead of caching the store here.
        return getPreferencesManager().getTransientProperties();
    }
}
