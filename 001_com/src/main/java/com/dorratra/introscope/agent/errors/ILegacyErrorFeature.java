package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.ILegacyFeature;

/**
 * The error feature as the new configuration mode registers it with the CommonFeatureHelper
 * (under "ErrorFeature"): told of each error in the managed application.
 */
public interface ILegacyErrorFeature extends ILegacyFeature {

    /**
     * @return true when the error was flagged for a snapshot.
     */
    public boolean flagErrorInManagedApplication(String errorMessage);
}
