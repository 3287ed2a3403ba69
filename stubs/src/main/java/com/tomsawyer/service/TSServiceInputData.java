/*
 * Stand-in for Tom Sawyer Visualization's TSServiceInputData (com.tomsawyer, not served by any registry): the options of a service run: per graph (or for the whole run under null) a map of option values.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class TSServiceInputData
{
	private final Map<Object, Map<String, Object>> options = new IdentityHashMap<Object, Map<String, Object>>();
	private final Map<String, Object> global = new HashMap<String, Object>();

	public void setOption(Object owner, String name, Object value)
	{
		Map<String, Object> map = owner == null ? global : options.get(owner);
		if (map == null)
		{
			map = new HashMap<String, Object>();
			options.put(owner, map);
		}
		map.put(name, value);
	}

	public Object getOption(Object owner, String name)
	{
		Map<String, Object> map = owner == null ? global : options.get(owner);
		return map != null ? map.get(name) : null;
	}

	public void removeOption(Object owner, String name)
	{
		Map<String, Object> map = owner == null ? global : options.get(owner);
		if (map != null)
		{
			map.remove(name);
		}
	}

	/** The owners (graphs, nodes) that have options. */
	public Iterable<Object> getOwners()
	{
		return options.keySet();
	}
}
