package com.dorratra.introscope.agent.blamestackfeature;

/**
 * Told when a feature factory was added or removed.
 */
public interface IFeatureChangeListener {

	void featureListChanged(IBlameStackFeatureAdministrator administrator);
}
