package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Replaces variables in freshly loaded properties before they are merged, for example a
 * placeholder for the installation directory. The element tells which profile was loaded.
 */
public interface IConfigurationVariableResolver
{
	public void resolve(IndexedProperties props, ConfigurationWatcherElement element);
}
