package com.dorratra.util.extension;

import com.dorratra.util.adt.TopologicalSorter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the extensions its locators find and hands out them and their plugins.
 * <p>
 * Each load picks the located extensions of the requested types whose names are not loaded yet,
 * orders them so that every extension comes after the ones it depends on, and makes each one with
 * a class loader whose parent sees the broker's parent loader and the loaders of its dependencies.
 * An extension whose dependencies are neither loaded nor among those located is reported and left
 * out, and so is one that cannot be made.
 */
public final class ExtensionBroker implements IExtensionBroker
{
    private static volatile IExtensionClassPathResolver sExtensionClassPathResolver;

    private final ClassLoader fParentClassLoader;
    private final IExtensionLocator[] fLocators;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final IValidationFeedbackChannel fValidationFeedback;
    /**
     * The loaded extensions by name, in load order.
     */
    private final Map<String, IExtension> fExtensions = new LinkedHashMap<String, IExtension>();

    public ExtensionBroker(ClassLoader parentClassLoader, IExtensionLocator locator, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer)
    {
        this(parentClassLoader, new IExtensionLocator[] { locator }, feedback, localizer);
    }

    public ExtensionBroker(ClassLoader parentClassLoader, IExtensionLocator[] locators, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer)
    {
        this(parentClassLoader, locators, feedback, localizer, null);
    }

    /**
     * @param validationFeedback also told about each extension loaded or rejected; may be null
     */
    public ExtensionBroker(ClassLoader parentClassLoader, IExtensionLocator[] locators, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer, IValidationFeedbackChannel validationFeedback)
    {
        fParentClassLoader = parentClassLoader;
        fLocators = locators.clone();
        fFeedback = feedback;
        fLocalizer = localizer;
        fValidationFeedback = validationFeedback;
    }

    /**
     * @param properties configure the eager class loader that extensions may ask for
     */
    public ExtensionBroker(ClassLoader parentClassLoader, IExtensionLocator[] locators, IModuleFeedbackChannel feedback,
            IStringLocalizer localizer, IValidationFeedbackChannel validationFeedback, IndexedProperties properties)
    {
        this(parentClassLoader, locators, feedback, localizer, validationFeedback);
        EagerAllPermissionsClassLoader.setProperties(properties);
    }

    /**
     * Sets the resolver that JarURLPhysicalModule asks for relative Class-Path entries of
     * extension jars; null resolves them against the jar's own directory.
     */
    public static void setExtensionClassPathResolver(IExtensionClassPathResolver resolver)
    {
        sExtensionClassPathResolver = resolver;
    }

    public static IExtensionClassPathResolver getExtensionClassPathResolver()
    {
        return sExtensionClassPathResolver;
    }

    /**
     * Loads the extensions of every type that the broker's locators find.
     */
    public void loadExtensions()
    {
        loadExtensions(fLocators, null, null);
    }

    /**
     * Loads the extensions of the given types that the broker's locators find.
     */
    public void loadExtensions(String[] extensionTypes)
    {
        loadExtensions(fLocators, extensionTypes, null);
    }

    /**
     * Loads the extensions of the given types that the given locators find.
     *
     * @param extensionTypes the types to load; null loads every type
     * @param callback set on each extension before it is loaded; may be null
     */
    public synchronized void loadExtensions(IExtensionLocator[] locators, String[] extensionTypes,
            IExtension.IExtensionCallback callback)
    {
        Set<String> types = extensionTypes == null ? null : new HashSet<String>(Arrays.asList(extensionTypes));
        Map<String, IExtensionProxy> candidates = new LinkedHashMap<String, IExtensionProxy>();
        for (int i = 0; i < locators.length; i++)
        {
            IExtensionProxy[] proxies = locators[i].IExtensionLocator_locateExtensionProxies();
            for (int j = 0; j < proxies.length; j++)
            {
                IExtensionProxy proxy = proxies[j];
                String name = proxy.IExtensionProxy_getName();
                if (types != null && !types.contains(proxy.IExtensionProxy_getType()))
                {
                    continue;
                }
                if (fExtensions.containsKey(name))
                {
                    fFeedback.debug("Extension " + name + " is already loaded: " + proxy);
                }
                else if (candidates.containsKey(name))
                {
                    fFeedback.warn("Extension " + name + " is found twice, the second is ignored: " + proxy);
                }
                else
                {
                    candidates.put(name, proxy);
                }
            }
        }

        List<IExtensionProxy> unresolved = new ArrayList<IExtensionProxy>();
        List<IExtensionProxy> ordered = TopologicalSorter.sort(candidates.values(), fExtensions.keySet(), unresolved);
        for (IExtensionProxy proxy : unresolved)
        {
            String message = "Extension " + proxy.IExtensionProxy_getName() + " is not loaded: its dependencies "
                + Arrays.asList(proxy.IExtensionProxy_getDependencies()) + " cannot be met";
            fFeedback.error(message);
            if (fValidationFeedback != null)
            {
                fValidationFeedback.error(message);
            }
        }

        for (IExtensionProxy proxy : ordered)
        {
            String name = proxy.IExtensionProxy_getName();
            IExtension extension;
            try
            {
                extension = proxy.IExtensionProxy_newInstance(fFeedback,
                    getParentClassLoader(fParentClassLoader, proxy.IExtensionProxy_getDependencies(), fExtensions));
            }
            catch (InvalidExtensionException e)
            {
                fFeedback.error("Extension " + name + " cannot be loaded: "
                    + e.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(fLocalizer));
                fFeedback.debug(e);
                if (fValidationFeedback != null)
                {
                    fValidationFeedback.error("Extension " + name + " cannot be loaded", e);
                }
                continue;
            }
            if (callback != null)
            {
                extension.IExtension_setCallback(callback);
            }
            fExtensions.put(name, extension);
            extension.IExtension_load();
            fFeedback.info("Loaded extension " + name + " from " + extension.IExtension_getSource());
            if (fValidationFeedback != null)
            {
                fValidationFeedback.info("Loaded extension " + name + " from " + extension.IExtension_getSource());
            }
        }
    }

    /**
     * Unloads the loaded extensions of the given names, the last loaded first. Unknown names are
     * ignored.
     */
    public synchronized void unloadExtensions(String[] extensionNames)
    {
        Set<String> names = new HashSet<String>(Arrays.asList(extensionNames));
        List<IExtension> loaded = new ArrayList<IExtension>(fExtensions.values());
        Collections.reverse(loaded);
        for (IExtension extension : loaded)
        {
            String name = extension.IExtension_getName();
            if (names.contains(name))
            {
                fExtensions.remove(name);
                extension.IExtension_unload();
                fFeedback.info("Unloaded extension " + name);
            }
        }
    }

    /**
     * @return the loaded extensions, in load order
     */
    public synchronized List<IExtension> getExtensionsList()
    {
        return new ArrayList<IExtension>(fExtensions.values());
    }

    public synchronized IExtension[] IExtensionBroker_getFilteredExtensionList(String extensionTypeFilter)
    {
        List<IExtension> result = new ArrayList<IExtension>();
        for (IExtension extension : fExtensions.values())
        {
            if (extensionTypeFilter != null && extensionTypeFilter.equals(extension.IExtension_getType()))
            {
                result.add(extension);
            }
        }
        return result.toArray(KExtensionConstants.kZeroLengthExtensionArray);
    }

    public synchronized IPlugin[] IExtensionBroker_getFilteredPluginList(String extensionTypeFilter, String pluginTypeFilter)
    {
        List<IPlugin> result = new ArrayList<IPlugin>();
        IExtension[] extensions = IExtensionBroker_getFilteredExtensionList(extensionTypeFilter);
        for (int i = 0; i < extensions.length; i++)
        {
            result.addAll(Arrays.asList(extensions[i].IExtension_getFilteredPluginList(pluginTypeFilter)));
        }
        return result.toArray(KExtensionConstants.kZeroLengthPluginArray);
    }

    /**
     * Gives extensions that were made elsewhere, such as those handed over by a server, their
     * class loaders: in dependency order, each gets a parent that sees parentClassLoader and the
     * loaders of its dependencies among extensions. Extensions whose dependencies cannot be met,
     * or whose loader cannot be made, are reported and left without one.
     */
    public static void finalizeClassLoaderDependencies(IModuleFeedbackChannel feedback, IExtension[] extensions,
            ClassLoader parentClassLoader)
    {
        List<IExtension> unresolved = new ArrayList<IExtension>();
        List<IExtension> ordered = TopologicalSorter.sort(Arrays.asList(extensions), null, unresolved);
        for (IExtension extension : unresolved)
        {
            feedback.error("Extension " + extension.IExtension_getName() + " has no class loader: its dependencies "
                + Arrays.asList(extension.IExtension_getDependencies()) + " cannot be met");
        }
        Map<String, IExtension> finalized = new HashMap<String, IExtension>();
        for (IExtension extension : ordered)
        {
            try
            {
                extension.IExtension_setParentClassLoader(
                    getParentClassLoader(parentClassLoader, extension.IExtension_getDependencies(), finalized));
                finalized.put(extension.IExtension_getName(), extension);
            }
            catch (InvalidExtensionException e)
            {
                feedback.error("Extension " + extension.IExtension_getName() + " has no class loader");
                feedback.debug(e);
            }
        }
    }

    /**
     * @return parent itself for an extension without dependencies, otherwise a loader that asks
     *         parent and then the loaders of the dependencies, in the order they are named
     */
    private static ClassLoader getParentClassLoader(ClassLoader parent, String[] dependencies, Map<String, IExtension> loaded)
    {
        List<ClassLoader> delegates = new ArrayList<ClassLoader>();
        delegates.add(parent);
        for (int i = 0; dependencies != null && i < dependencies.length; i++)
        {
            IExtension dependency = loaded.get(dependencies[i]);
            if (dependency != null)
            {
                delegates.add(dependency.IExtension_getClassLoader());
            }
        }
        if (delegates.size() == 1)
        {
            return parent;
        }
        return new DelegatingClassLoader(delegates.toArray(new ClassLoader[delegates.size()]));
    }
}
