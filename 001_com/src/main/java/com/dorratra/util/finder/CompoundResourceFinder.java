package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its finders in the order they were added; the first resource found wins.
 */
public class CompoundResourceFinder implements IResourceFinder
{
	private final List fFinders = new ArrayList();

	public void addResourceFinder(IResourceFinder finder)
	{
		fFinders.add(finder);
	}

	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		for (int i = 0; i < fFinders.size(); i++)
		{
			IResource resource = ((IResourceFinder) fFinders.get(i)).IResourceFinder_findResource(feedback);
			if (resource != null)
			{
				return resource;
			}
		}
		return null;
	}
}
