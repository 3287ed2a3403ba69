package com.dorratra.util.properties.hot;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Told of the new configuration when a property whose key contains its key group prefix was
 * added, removed or changed.
 */
public interface PropertyGroupListner
{
	public String getKeyGroupPrefix();

	public void onChange(IndexedProperties newProps);
}
