package com.dorratra.introscope.agent;

/**
 * A feature kept in the {@link CommonFeatureHelper} registry under its key.
 */
public interface ILegacyFeature
{
	/**
	 * @return the key the feature is registered under
	 */
	public String getFeatureKey();
}
