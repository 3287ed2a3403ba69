package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;

import java.util.HashMap;

/**
 * A convenience abstract class to take advantage of the fact that most of the
 * time, we just want to throw away the given ESEBootstrapDescriptor and create
 * a new SimpleAlertActionDescriptor, and then dress it. Functionality changes
 * from that should use a new subclass of AAlertActionModule.
 */

public abstract class ASimpleAlertActionModule extends AAlertActionModule {
    public ASimpleAlertActionModule() {
        super();
    }

    /**
     * 
     * @param actionName  the actionKey used corresponding to this class.
     * @deprecated use ASimpleAlertActionModule() instead
     */
    public ASimpleAlertActionModule(String actionName) {
        super(actionName);
    }

    /**
     * The bootstrap descriptor is passed through with this module's current action key and a fresh
     * empty map. The key is whatever getActionKey holds at call time, so it must be set before
     * this is called.
     */
    public AAlertActionDescriptor createNewActionAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException {
        return new SimpleAlertActionDescriptor(bootstrapDescriptor, getActionKey(), new HashMap());
    }
}
