package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;

/**
 * Looks for a resource (such as a profile) where it may be.
 */
public interface IResourceFinder
{
	/**
	 * @param feedback told where the finder looks and what it finds; may be null
	 * @return the resource found, or null
	 */
	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback);
}
