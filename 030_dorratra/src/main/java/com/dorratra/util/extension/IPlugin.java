package com.dorratra.util.extension;

import com.dorratra.util.adt.IStringDictionaryReader;

/**
 * A plugin declared by an extension: a typed entry point class, with its own attributes.
 */
public interface IPlugin
{
    /**
     * Told when the plugin is loaded and unloaded.
     */
    public interface IPluginCallback
    {
        void onLoad(IPlugin plugin);

        void onUnload(IPlugin plugin);
    }

    String IPlugin_getName();

    IExtension IPlugin_getOwningExtension();

    /**
     * @return the plugin type, such as "tracer" or "service"
     */
    String IPlugin_getType();

    String IPlugin_getEntryPointClassName();

    /**
     * @return the plugin's own attributes, with the plugin key prefix taken off
     */
    IStringDictionaryReader IPlugin_getAttributes();

    /**
     * @return the label that names the plugin in the extension's plugin list
     */
    String IPlugin_getLabel();

    int IPlugin_getVersion();

    /**
     * Adds a callback; callbacks are told in the order they were added.
     */
    void IPlugin_setCallback(IPluginCallback callback);

    void IPlugin_load();

    void IPlugin_unload();
}
