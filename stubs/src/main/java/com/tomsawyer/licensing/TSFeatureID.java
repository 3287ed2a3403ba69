/*
 * Stand-in for Tom Sawyer Visualization's TSFeatureID (com.tomsawyer, not served by any registry): the id of a licensed feature.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.licensing;

public class TSFeatureID
{
	private final String name;

	public TSFeatureID(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
