package com.dorratra.introscope.soa.dependencymap;

import java.io.Serializable;

/**
 * A vertex of the dependency map (its label, a metric prefix such as
 * "SuperDomain|host|process|agent|WebServices|Service") and how many other vertices it is joined
 * to, directly or indirectly, in one direction.
 */
public class DependencyCount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fLabel;

	private final int fCount;

	public DependencyCount(String label, int count)
	{
		fLabel = label;
		fCount = count;
	}

	public String getLabel()
	{
		return fLabel;
	}

	public int getCount()
	{
		return fCount;
	}

	@Override
	public String toString()
	{
		return fLabel + " = " + fCount;
	}
}
