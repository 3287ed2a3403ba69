package com.dorratra.introscope.agent.blamestackfeature;

/**
 * Keeps the feature factories that every new blame stack gets a feature from.
 */
public interface IBlameStackFeatureAdministrator {

	void addFeatureFactory(IBlameStackFeatureFactory featureFactory);

	void removeFeatureFactory(IBlameStackFeatureFactory featureFactory);
}
