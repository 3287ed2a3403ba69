/*
 * Stand-in for Tom Sawyer Visualization's TSAttributedObject (com.tomsawyer, not served by any registry): an object holding named attributes.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.util;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TSAttributedObject
{
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private Object userObject;

	public void setAttribute(String name, Object value)
	{
		if (value == null)
		{
			attributes.remove(name);
		}
		else
		{
			attributes.put(name, value);
		}
	}

	public Object getAttributeValue(String name)
	{
		return attributes.get(name);
	}

	public boolean hasAttribute(String name)
	{
		return attributes.containsKey(name);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public Object getUserObject()
	{
		return userObject;
	}

	public void setUserObject(Object userObject)
	{
		this.userObject = userObject;
	}

	public java.util.List<String> getAttributeNames()
	{
		return new java.util.ArrayList<String>(attributes.keySet());
	}
}
