package com.dorratra.util.finder;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Finds a set of properties (such as the agent's profile) where it may be.
 */
public interface IIndexedPropertiesFinder
{
	/**
	 * @param feedback told where the finder looks and what it finds
	 * @return the properties found, or null
	 */
	public IndexedProperties IIndexedPropertiesFinder_findProperties(IIndexedPropertiesFinderFeedback feedback);
}
