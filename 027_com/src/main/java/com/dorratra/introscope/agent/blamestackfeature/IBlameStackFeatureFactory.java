package com.dorratra.introscope.agent.blamestackfeature;

/**
 * Makes the feature instance of one blame stack.
 */
public interface IBlameStackFeatureFactory {

	IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack);
}
