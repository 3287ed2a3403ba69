package com.dorratra.util.extension;

/**
 * Gives access to the loaded extensions and their plugins.
 */
public interface IExtensionBroker
{
    /**
     * @return the loaded extensions of the given type
     */
    IExtension[] IExtensionBroker_getFilteredExtensionList(String extensionTypeFilter);

    /**
     * @return the plugins of the given type of the loaded extensions of the given type
     */
    IPlugin[] IExtensionBroker_getFilteredPluginList(String extensionTypeFilter, String pluginTypeFilter);
}
