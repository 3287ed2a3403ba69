/*
 * Stand-in for Tom Sawyer Visualization's TSUIStyle (com.tomsawyer, not served by any registry): the style properties of UI elements, by element and property name.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.ui.composite.style;

import java.util.HashMap;
import java.util.Map;

import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;

public class TSUIStyle implements Cloneable
{
	private Map<TSUIElement, Map<String, Object>> properties = new HashMap<TSUIElement, Map<String, Object>>();

	public void setProperty(TSUIElement element, String name, Object value)
	{
		Map<String, Object> map = properties.get(element);
		if (map == null)
		{
			map = new HashMap<String, Object>();
			properties.put(element, map);
		}
		map.put(name, value);
	}

	/** The element's property; else the first element of the same name that has it. */
	public Object getProperty(TSUIElement element, String name)
	{
		Map<String, Object> map = properties.get(element);
		if (map != null && map.containsKey(name))
		{
			return map.get(name);
		}
		if (element != null && element.getName() != null)
		{
			for (Map.Entry<TSUIElement, Map<String, Object>> e : properties.entrySet())
			{
				if (element.getName().equals(e.getKey().getName()) && e.getValue().containsKey(name))
				{
					return e.getValue().get(name);
				}
			}
		}
		return null;
	}

	public Object clone()
	{
		TSUIStyle copy = new TSUIStyle();
		for (Map.Entry<TSUIElement, Map<String, Object>> e : properties.entrySet())
		{
			copy.properties.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
		}
		return copy;
	}
}
