package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Told of the configuration when it is first registered and again after every reload.
 */
public interface IConfigurationListener
{
	public void onChange(IndexedProperties newProperties);
}
