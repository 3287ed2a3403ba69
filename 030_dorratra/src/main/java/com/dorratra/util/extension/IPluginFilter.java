package com.dorratra.util.extension;

/**
 * Picks the plugins that are to be loaded.
 */
public interface IPluginFilter
{
	/**
	 * @return true if the plugin is to be loaded
	 */
	public boolean apply(IPlugin plugin);
}
