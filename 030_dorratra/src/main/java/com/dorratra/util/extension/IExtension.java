package com.dorratra.util.extension;

import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.adt.ITopologicalSort;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A loaded extension: a named, typed unit (such as a jar) that brings its own class loader,
 * string resources and plugins. Its id for the dependency sort is its name.
 */
public interface IExtension extends ITopologicalSort
{
    /**
     * Told when the extension is loaded and unloaded.
     */
    public interface IExtensionCallback
    {
        void onLoad(IExtension extension);

        void onUnload(IExtension extension);
    }

    /**
     * Adds a callback; callbacks are told in the order they were added.
     */
    void IExtension_setCallback(IExtensionCallback callback);

    /**
     * Builds the extension's class loader on top of parentClassLoader. Must be called before the
     * class loader or the string localizer are used.
     */
    void IExtension_setParentClassLoader(ClassLoader parentClassLoader) throws InvalidExtensionException;

    ClassLoader IExtension_getClassLoader();

    /**
     * @return the plugins of the given type, or an empty array
     */
    IPlugin[] IExtension_getFilteredPluginList(String pluginTypeFilter);

    String IExtension_getName();

    /**
     * @return the key under which the class loader is registered with a server, "" for none
     */
    String IExtension_getClassloaderKey();

    int IExtension_getVersion();

    /**
     * @return where the extension was loaded from, such as the path of its jar
     */
    String IExtension_getSource();

    /**
     * @return a localizer that looks keys up in the extension's resources, then in fallback
     */
    IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback);

    String IExtension_getType();

    /**
     * @return the names of the extensions this one needs
     */
    String[] IExtension_getDependencies();

    /**
     * @return the extension's descriptive attributes (its manifest)
     */
    IStringDictionaryReader IExtension_getAttributes();

    /**
     * Tells the callbacks, then loads the plugins.
     */
    void IExtension_load();

    /**
     * Unloads the plugins, tells the callbacks, then releases the class loader.
     */
    void IExtension_unload();
}
