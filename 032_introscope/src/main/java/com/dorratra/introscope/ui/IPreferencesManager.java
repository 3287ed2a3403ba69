package com.dorratra.introscope.ui;

import com.dorratra.util.properties.NotifyingIndexedProperties;

/**
 * Provides access to persisted preferences.
 */
public interface IPreferencesManager
{
	/**
	 * Gets the current properties.
	 * @return the current properties.
	 */
	public NotifyingIndexedProperties getPersistentProperties();

	/**
	 * Gets the maximum number of metrics to display in a viewer.
	 * @return the maximum number of metrics to display in a viewer.
	 */
	public int getViewerMetricLimit();
	
	
	/**
	 * Intended to attempt to get the server property with the key <code>key</code> as a boolean,
	 * falling back to <code>defaultValue</code> if that fails.
	 * @param key The String to use to find the property.
	 * @param defaultValue The value to use if the property can't be read as a boolean.
	 * @return The boolean that was retrieved.
	 */
	public boolean getServerPropertyAsSafeBoolean(String key, boolean defaultValue);
}
