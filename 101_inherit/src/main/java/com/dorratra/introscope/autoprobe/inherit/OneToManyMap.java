/*
 * A HashMap whose put collects values: each key maps to an ArrayList of every value put under it,
 * duplicates included, in insertion order.
 */
package com.dorratra.introscope.autoprobe.inherit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OneToManyMap extends HashMap
{

	private static final long serialVersionUID = -9217257719459254391L;

	/**
	 * Returns the list held before the call, which is the same list object now stored, or null on
	 * the first put for a key.
	 */
	public Object put(Object key, Object value)
	{
		List valueContainer = (List) this.get(key);
		if (valueContainer == null)
		{
			valueContainer = new ArrayList();
		}

		valueContainer.add(value);

		return super.put(key, valueContainer);

	}

}
