/*
 * Stand-in for Tom Sawyer Visualization's TSServiceOutputData (com.tomsawyer, not served by any registry): the results of a service run: node centres and sizes, edge bend points.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service;

import java.util.IdentityHashMap;
import java.util.Map;

public class TSServiceOutputData
{
	private final Map<Object, Object> results = new IdentityHashMap<Object, Object>();

	public void setResult(Object owner, Object value)
	{
		results.put(owner, value);
	}

	public Object getResult(Object owner)
	{
		return results.get(owner);
	}

	public Map<Object, Object> getResults()
	{
		return results;
	}
}
