package com.dorratra.util.properties.hot;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Keeps the {@link PropertyGroupListner}s and tells each of them when a new configuration changes
 * its key group.
 */
public interface PropertyGroupChangeHelper
{
	/**
	 * @return true if the listener was added
	 */
	public boolean registerListener(PropertyGroupListner listener);

	/**
	 * @return true if the listener was registered
	 */
	public boolean removeListener(PropertyGroupListner listener);

	/**
	 * Compares the new configuration with the previous one and notifies the listeners whose group
	 * changed.
	 */
	public void onChange(IndexedProperties newProps);
}
