/*
 * Loads and administers the agent's extensions through an extension broker. The constructor finds
 * the core extension directory from agent properties and decides whether optional extension
 * bundles are off, controlled or dynamic. It then builds a broker over a locator for the core
 * directory, loads the boot-type extensions and starts their service boot plugins, passing this
 * administrator in each plugin's service parameters. initialLoadExtensions must be called
 * afterwards to load the regular agent extensions and, when bundles are enabled, the included
 * bundle subdirectories, and then to gather release and build attributes into a map keyed by
 * metric name. Later calls load or unload bundles by directory name, register extension class
 * loaders with a server connection, and list plugins by type with those failing a Java version
 * check removed.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KAgentConstants;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.util.JavaVersion;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.extension.ExtensionBroker;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IExtensionBroker;
import com.dorratra.util.extension.IExtensionClassPathResolver;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.IPluginFilter;
import com.dorratra.util.extension.JarURLPhysicalModule;
import com.dorratra.util.extension.KExtensionConstants;
import com.dorratra.util.extension.NullExtensionLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// This is the agent-specific component of the extension/plugin architecture.
// It is responsible for loading, maintaining, and interfacing with the general extension/plugin mechanism.

// On construction the administrator loads the extensions registered under kAgentBootExtensionType and
// starts their service boot plugins.

// The rest of the extensions, registered under kAgentExtensionType, are loaded by initialLoadExtensions.

public final class ExtensionAdministrator {

    /**
     * Manifest extension type of the regular agent extensions, loaded by initialLoadExtensions and
     * used for every later lookup of loaded extensions and plugins.
     */
    private static final String kAgentExtensionType = "Introscope-Agent";
    /**
     * Manifest extension type loaded in the constructor, before the regular extensions, so that
     * its service boot plugins can start early.
     */
    private static final String kAgentBootExtensionType = "Introscope-Agent-Boot";
    /**
     * Plugin type that loadBootServicePlugins looks for among the boot extensions.
     */
    private static final String kServiceBootPluginType = "service boot";
    private static final String kExtensionsProfileAbsentLog = "The agent extensions profile 'Extensions.profile' could not be located. " +
        "No extensions will be loaded.";

    /**
     * Key under which loadServiceBootPlugin places this administrator in the parameter map given
     * to each started service.
     */
    public static final String kServiceParamExtensionAdministrator = "ExtensionAdministrator";

    /**
     * Marker returned by getExtensionBuildAndReleaseVersion when either attribute contains it. The
     * attribute defaults "<Unknown Release>" and "<Unknown Build>" contain it, so an extension
     * missing either attribute is left out of fExtensionVersion.
     */
    private final String kUnknown = "Unknown";
    /**
     * Prefix of the version metric names; an extension named "Foo" gets the key "Agent
     * Stats|Sustainability|Extensions|Build and Release:Foo".
     */
    private final String kExtensionSustainablityPath = "Agent Stats|Sustainability|Extensions";

    /**
     * Metric name to version text, filled by logExtensionVersions and handed out as the same map
     * by getExtensionVersions.
     */
    private final Map<String, String> fExtensionVersion = new HashMap<String, String>();

    private final IAgent fAgent;
    private final IModuleFeedbackChannel fFeedback;
    private final ExtendedFile fAgentExtensionDirectoryCore;
    private final ExtendedFile fAgentExtensionDirectoryOptional;

    /**
     * File URL of the core directory, used by fClassPathResolver to rebase core/ext class-path
     * entries; it stays null when no directory was found or the URL could not be formed.
     */
    private URL fAgentExtensionDirectoryCoreUrl;

    /**
     * Set by findOptionalExtensionMode; the constructor clears it again when the bundle directory
     * or the bundle profile resource is missing.
     */
    private boolean fIsOptionalExtensionsEnabled;

    /**
     * True only in dynamic mode; decides whether initialLoadExtensions starts the optional
     * extensions manager.
     */
    private boolean fIsOptionalExtensionsDynamic;

    private final IExtensionBroker fBroker;
    private OptionalExtensionsManager fOptionalExtensionsManager;
    private final IExtensionLocatorPolicy fPolicy;

    /**
     * Plugin type to callback, filled by setGlobalPluginCallbackByType and read by
     * fExtensionCallback each time an extension is loaded through it.
     */
    private final Map<String, IPlugin.IPluginCallback> fPluginCallbacks = new HashMap<String, IPlugin.IPluginCallback>();

    private final ConfigurationWatcher fConfigurationWatcher;
    private final IResourceFinderFeedback fResourceFinderfeedback;
    private final IResource fProfileResource;
    private final IResource fOptionalExtensionProfileResource;
    private ExtensionDeployer fExtensionDeployer;


    private ExtensionProfileAdministrator fExtensionProfileAdministrator;

    /**
     * Passed only with the optional-bundle locators. On each load it sets, for every registered
     * plugin type, the registered callback on the loaded extension's plugins of that type; a
     * callback registered later does not reach plugins that are already loaded. Unload does
     * nothing.
     */
    private final IExtension.IExtensionCallback fExtensionCallback = new IExtension.IExtensionCallback () {
        public void onLoad(IExtension e) {
            Iterator<String> pluginFilters = fPluginCallbacks.keySet().iterator();
            while(pluginFilters.hasNext()) {
                String pluginFilter = pluginFilters.next();
                IPlugin[] plugins = e.IExtension_getFilteredPluginList(pluginFilter);
                for(int i = 0; i < plugins.length; ++i) {
                    plugins[i].IPlugin_setCallback(fPluginCallbacks.get(pluginFilter));
                }
            }
        }

        public void onUnload(IExtension e) {
        }
    };

    /**
     * Turns a manifest class-path entry of an extension jar into a jar URL. Entries under
     * core/ext, written either directly or as ../../../core/ext, are rebased onto the core
     * directory URL; any other entry is taken relative to the parent location. If building a URL
     * throws MalformedURLException, the exception is swallowed and null is returned.
     */
    private final IExtensionClassPathResolver fClassPathResolver = new IExtensionClassPathResolver () {
        public URL resolveClassPathJarEntry(String pathEntry, String parent, String protocol) {
            URL url = null;
            try {

                // Entries relative to the core extension directory
                if (pathEntry.startsWith("core/ext")) {
                    // The prefix is stripped and the remainder, such as "/a.jar" for
                    // "core/ext/a.jar", is appended to the core directory URL.
                    String jarPath = pathEntry.substring("core/ext".length());
                    url = new URL(JarURLPhysicalModule.getJarURLString(fAgentExtensionDirectoryCoreUrl + jarPath));
                }

                // This prefix and the one above cannot both match one entry, so at most one of the
                // two rebasing branches sets url.
                if (pathEntry.startsWith("../../../core/ext")) {
                    String jarPath = pathEntry.substring("../../../core/ext".length());
                    url = new URL(JarURLPhysicalModule.getJarURLString(fAgentExtensionDirectoryCoreUrl + jarPath));
                }

                // Only entries that matched neither core prefix reach this fallback.
                if (url == null) {
                    url = new URL(JarURLPhysicalModule.getJarURLString(parent + "/" + pathEntry));
                }

            } catch (MalformedURLException e) {
            }

            return url;
        }
    };

    /**
     * Built in the constructor before the boot plugins are listed, because
     * filterNonCompatiblePlugins depends on it.
     */
    private final IPluginFilter fJavaCompFilter;

    /**
     * The order of steps matters: the directories and mode flags are settled first, then the
     * broker is created, the class-path resolver is installed, the boot extensions are loaded and
     * their service plugins started, and only then are the bundle profiles loaded.
     */
    public ExtensionAdministrator(IAgent agent, IExtensionLocatorPolicy policy,
            ConfigurationWatcher configurationWatcher,
            IResourceFinderFeedback resourceFinderfeedback,
            IResource profileResource) {

        Assertion.wilyAssert(false);

        fAgent = agent;
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fPolicy = policy;
        fConfigurationWatcher = configurationWatcher;
        fResourceFinderfeedback = resourceFinderfeedback;
        fProfileResource = profileResource;

        // Created before the bundle mode is known; it is set back to null when bundles are
        // disabled or their directory is missing, so getExensionProfileAdministrator can return
        // null.
        fExtensionProfileAdministrator = new ExtensionProfileAdministrator(fAgent, this, fConfigurationWatcher, profileResource, fPolicy, resourceFinderfeedback);

        // Read from the property, or taken as core/ext under the agent home when the property is
        // empty; null when nothing usable is found.
        fAgentExtensionDirectoryCore = findExtensionDirectoryPerPropertyKey(agent, "introscope.agent.extensions.directory");
        try {
            if (fAgentExtensionDirectoryCore != null)  {
                // Needs to be set before the first loadExtensions call, because fClassPathResolver
                // reads it while extensions load.
                fAgentExtensionDirectoryCoreUrl = fAgentExtensionDirectoryCore.getFile().toURI().toURL();
            }
        } catch (MalformedURLException e) {
            fAgentExtensionDirectoryCoreUrl = null;
        }

        // Sets both mode flags, which the next line and the rest of the constructor depend on.
        findOptionalExtensionMode();
        if (fIsOptionalExtensionsEnabled) {
            fAgentExtensionDirectoryOptional = findExtensionDirectoryPerPropertyKey(agent, "introscope.agent.extensions.bundles.directory");
            if (fAgentExtensionDirectoryOptional != null) {
                fOptionalExtensionsManager = new OptionalExtensionsManager(fAgent, fIsOptionalExtensionsDynamic);
                // This resource can still be null; the check after the boot load then disables
                // bundles and logs an error.
                fOptionalExtensionProfileResource = fExtensionProfileAdministrator.getfOptionalExtensionsProfileResource();
            } else {
                // With no bundle directory, bundles are turned off and the manager, profile
                // resource and profile administrator are all left null.
                fIsOptionalExtensionsEnabled = false;
                fOptionalExtensionProfileResource = null;
                fOptionalExtensionsManager = null;
                fExtensionProfileAdministrator = null;
            }

        } else {
            fAgentExtensionDirectoryOptional = null;
            fOptionalExtensionsManager = null;
            fExtensionProfileAdministrator = null;
            fOptionalExtensionProfileResource = null;
        }

        // Must be assigned before loadBootServicePlugins runs, since plugin filtering calls it.
        fJavaCompFilter = new JavaCompatibilityFilter(fAgent);

        // When there is no core directory this gives a NullExtensionLocator, so the broker always
        // receives a non-null locator.
        IExtensionLocator locatorExtCore = createExtensionLocator(policy, fAgentExtensionDirectoryCore);
        Assertion.wilyAssert(false);

        // In validation mode the broker also gets the validation feedback channel; otherwise that
        // argument is null.
        if(AInstrumentationHelper.isValidate()) {
            fBroker = new ExtensionBroker(ExtensionAdministrator.class.getClassLoader(), new IExtensionLocator[] { locatorExtCore },
                getModuleFeedback(), getStringLocalizer(),
                AInstrumentationHelper.getValidationFeedbackChannel(),
                agent.IAgent_getIndexedProperties());
        }
        else {
            fBroker = new ExtensionBroker(ExtensionAdministrator.class.getClassLoader(), new IExtensionLocator[] { locatorExtCore },
                getModuleFeedback(), getStringLocalizer(), null, agent.IAgent_getIndexedProperties());
        }
        // Installed before any extension is loaded, so the class-path entries of the boot
        // extensions already resolve through it.
        ExtensionBroker.setExtensionClassPathResolver(fClassPathResolver);

        ((ExtensionBroker)fBroker).loadExtensions(new String[] { kAgentBootExtensionType, "Eclipse-Plugin" });
        // Runs right after the boot-type extensions are loaded so that their service boot plugins
        // can be found and started.
        loadBootServicePlugins();

        // Bundle loading needs the profile resource; without it bundles are disabled for good and
        // only the error is logged.
        if (fIsOptionalExtensionsEnabled && fOptionalExtensionProfileResource == null) {
            fIsOptionalExtensionsEnabled = false;
            getModuleFeedback().error(kExtensionsProfileAbsentLog);
        }

        if (fIsOptionalExtensionsEnabled){
            // Reached only when bundles are enabled, in which case the profile administrator and
            // manager are non-null.
            fExtensionProfileAdministrator.initialLoadExtensionProfiles(fOptionalExtensionsManager);
        }
    }

    /**
     * Delegates to the concrete broker, hence the cast.
     */
    public List getExtensionsList() {
       return ((ExtensionBroker)fBroker).getExtensionsList();
    }

    /**
     * The regular extensions from the core locator load first. With bundles enabled, the boot-load
     * and include configurations are then initialized, the manager is started in dynamic mode, the
     * included bundle directories are loaded, and the manager is told which ones were loaded.
     * Versions are logged last so that they cover both sources.
     */
    public void initialLoadExtensions() {
       ((ExtensionBroker)fBroker).loadExtensions(new String[] { kAgentExtensionType, "Eclipse-Plugin" });
        if (fIsOptionalExtensionsEnabled) {
           // Both configurations are initialized before getIncludedExtensions is read below.
           OptionalExtensionsBootLoadConfiguration.init(fAgent);
           OptionalExtensionsIncludeConfiguration.init(fAgent, fOptionalExtensionsManager);
           if (fIsOptionalExtensionsDynamic) {
               fOptionalExtensionsManager.start();
           }
           Set<String> extensionsToLoad = OptionalExtensionsIncludeConfiguration.getIncludedExtensions();
           IExtensionLocator[] locatorExtOptionalArr = createExtensionLocatorOptional(fPolicy, fAgentExtensionDirectoryOptional, extensionsToLoad);

           // When no included bundle directory exists, nothing is loaded and the manager is not
           // notified.
           if(locatorExtOptionalArr != null && locatorExtOptionalArr.length > 0) {
               ((ExtensionBroker)fBroker).loadExtensions(locatorExtOptionalArr, new String[] { kAgentExtensionType, "Eclipse-Plugin" }, fExtensionCallback);
               fOptionalExtensionsManager.notifyExtensionsLoaded(extensionsToLoad);
            }
        }
       logExtensionVersions();
    }

    /**
     * Leaves the configuration watcher, resource-finder feedback and profile resource null, and
     * the profile administrator is built with those nulls.
     */
    public ExtensionAdministrator(IAgent agent, IExtensionLocatorPolicy policy) {
        this(agent, policy, null, null, null);
    }

    private final IAgent getAgent() {
        return fAgent;
    }

    private final IModuleFeedbackChannel getModuleFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }

    private final IStringLocalizer getStringLocalizer() {
        return getAgent().IAgent_getStringLocalizer();
    }

    /**
     * Traced by property value: "off" keeps both flags false; any other non-null value that is not
     * dynamic or controlled is warned about, rewritten to "off" in the properties and keeps
     * bundles disabled; "controlled" enables bundles without dynamic loading. "dynamic" enables
     * both, but on an agent that is not an infrastructure agent with dynamic instrumentation
     * disabled it falls back to controlled and the property is rewritten. A null value passes
     * every check and leaves bundles disabled.
     */
    private final void findOptionalExtensionMode() {
        String value = (String) fAgent.IAgent_getIndexedProperties().get("introscope.agent.extensions.bundles.mode");
        // Reset first so that every early return leaves both flags in a defined state.
        fIsOptionalExtensionsEnabled = false;
        fIsOptionalExtensionsDynamic = false;
        if("off".equalsIgnoreCase(value)) {
            fFeedback.info("Agent property introscope.agent.extensions.bundles.mode set at off");
            return;
        }

        // A null value skips this check.
        if(value != null &&
                !value.equalsIgnoreCase("dynamic") &&
                !value.equalsIgnoreCase("controlled") &&
                !value.equalsIgnoreCase("off"))
        {
            fFeedback.warn("Agent property introscope.agent.extensions.bundles.mode has invalid value " + value + ". Using default value " + "off");
            fAgent.IAgent_getIndexedProperties().setProperty("introscope.agent.extensions.bundles.mode", "off");
            return;
        }

        if("controlled".equalsIgnoreCase(value)) {
            fIsOptionalExtensionsEnabled = true;
            fIsOptionalExtensionsDynamic = false;
            fFeedback.info("Agent property introscope.agent.extensions.bundles.mode set at controlled");
            return;
        }

        if("dynamic".equalsIgnoreCase(value)) {
            fIsOptionalExtensionsEnabled = true;
            fIsOptionalExtensionsDynamic = true;
        }

        // Reached only for a null value or "dynamic"; with null the condition below is false
        // because both flags are still false.
        boolean diEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.dynamicinstrument.enabled");
        boolean isInfrastructureAgent = fAgent.IAgent_getType() == KAgentConstants.EAgentType.InfrastructureAgent;

        if(!isInfrastructureAgent && fIsOptionalExtensionsEnabled && fIsOptionalExtensionsDynamic) {
            if(!diEnabled) {
                fFeedback.warn("Agent property introscope.autoprobe.dynamicinstrument.enabled is set to false, which disables dynamic extension loading feature.");
                fFeedback.warn("Agent property introscope.agent.extensions.bundles.mode is set to controlled");
                fAgent.IAgent_getIndexedProperties().setProperty("introscope.agent.extensions.bundles.mode",
                    "controlled");
                fIsOptionalExtensionsEnabled = true;
                fIsOptionalExtensionsDynamic = false;
            } else {
                fFeedback.info("Agent property introscope.agent.extensions.bundles.mode set at dynamic");
            }
        }
    }

    /**
     * An empty or absent property falls back to the bundle default constant for the bundle key.
     * For any other key it falls back to the canonical path of core/ext under the agent home, or
     * returns null with an info message when the agent home is unknown. That fallback casts the
     * agent to EnterpriseAgent.
     */
    private final ExtendedFile findExtensionDirectoryPerPropertyKey(IAgent agent, String kAgentExtensionDirectoryPropertyKey) {
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Looking_For_Directory_Key", kAgentExtensionDirectoryPropertyKey));

        String directoryProperty = (String) agent.IAgent_getIndexedProperties().get(kAgentExtensionDirectoryPropertyKey);

        if (directoryProperty == null || directoryProperty.equals("")) {
            if (kAgentExtensionDirectoryPropertyKey.equalsIgnoreCase("introscope.agent.extensions.bundles.directory")) {
                directoryProperty = KIntroscopeConfigConstants.kAgentOptionalExtensionDirectoryPropertyKeyDefaultValue;
            } else {
                ExtendedFile agentHome = ((EnterpriseAgent)agent).IAgent_getAgentHome();
                if (agentHome == null) {
                    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Property_Not_Configured", kAgentExtensionDirectoryPropertyKey));
                    return null;
                }
                ExtendedFile coreExtDir = new ExtendedFile(agentHome, "core/ext");
                directoryProperty = coreExtDir.safeGetCanonicalPath(KIntroscopeConfigConstants.kAgentExtensionDirectoryPropertyKeyDefaultValue);
            }
        }

        // Both explicit and default values go through the same existence and directory checks.
        return findExtensionDirectory (agent, directoryProperty);
    }

    /**
     * An absolute path is used as is. A relative path is resolved against the folder that holds
     * the agent's configuration file, and an error is logged when that configuration is not a file
     * resource. The result is dropped, with an error, when it does not exist or is not a
     * directory.
     */
    private final ExtendedFile findExtensionDirectory(IAgent agent, String directoryProperty) {

        ExtendedFile extensionDirectory = null;
        if (ExtendedFile.isAbsolutePath(directoryProperty)) {
            extensionDirectory = new ExtendedFile(directoryProperty);
        } else {
            IResource resource = agent.IAgent_getConfigurationResource();
            Assertion.wilyAssert(false);

            // With no configuration resource, a relative path yields null without any message.
            if (resource != null) {
                if (resource.IResource_isFileResource()) {
                    extensionDirectory = new ExtendedFile(new File(resource.IResource_getLocation()).getParent(), directoryProperty);
                } else {
                    getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Extension_Cannot_Use_Relative_Path_For_System_Resource"));
                }
            }
        }

        if (extensionDirectory != null && !extensionDirectory.exists()) {
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Directory_Not_Found", extensionDirectory.safeGetCanonicalPath()));
            extensionDirectory = null;
        }
        if (extensionDirectory != null && !extensionDirectory.isDirectory()) {
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Directory_Not_A_Directory", extensionDirectory.safeGetCanonicalPath()));
            extensionDirectory = null;
        }
        if (extensionDirectory != null) {
            getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Directory_Found", extensionDirectory.safeGetCanonicalPath()));
        }

        return extensionDirectory;
    }

    /**
     * A null directory yields a NullExtensionLocator, which lets callers always pass a locator to
     * the broker.
     */
    private final IExtensionLocator createExtensionLocator(IExtensionLocatorPolicy policy, ExtendedFile extensionDirectory) {
        IExtensionLocator locator = null;
        if (extensionDirectory != null) {
            locator = policy.createExtensionLocator(getModuleFeedback(), getStringLocalizer(), extensionDirectory);
        } else {
            locator = new NullExtensionLocator();
        }
        return locator;
    }

    /**
     * Returns defaultValue only when the attribute is absent; an empty value is returned as is.
     */
    private final String getAttribute(IExtension extension, String attributeName, String defaultValue) {
        String result = extension.IExtension_getAttributes().getValue(attributeName);
        return (result == null ? defaultValue : result);
    }

    /**
     * Covers only the regular agent extension type, not the boot type. With release "R" and build
     * "B", the map gets "Release R ( B ) " under the extension's metric name, and a later
     * extension with the same name overwrites it. Each extension is also logged verbosely, known
     * version or not.
     */
    private final void logExtensionVersions() {
        IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(kAgentExtensionType);
        for (int i = 0; i < extensions.length; ++i) {
            IExtension extension = extensions[i];
            String extensionName = extension.IExtension_getName();
            String releaseString = getAttribute(extension, "com-wily-Release", "<Unknown Release>");
            String buildString = getAttribute(extension, "com-wily-Build", "<Unknown Build>");
            String extensionBuildAndReleaseVersion = getExtensionBuildAndReleaseVersion(releaseString,buildString);
            if (!extensionBuildAndReleaseVersion.equals(kUnknown)) {
                String metricName = kExtensionSustainablityPath + "|Build and Release:" + extensionName;
                    fExtensionVersion.put(metricName, extensionBuildAndReleaseVersion);
            }
            getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Release_And_Build", extensionName, releaseString, buildString));
        }
    }

    /**
     * Returns the internal map itself, so changes made by the caller reach this administrator.
     */
    public final Map<String, String> getExtensionVersions() {
        return fExtensionVersion;
    }

    /**
     * Uses a substring test, so any value containing "Unknown" counts as unknown, including the
     * attribute defaults.
     */
    private String getExtensionBuildAndReleaseVersion (String release,String build) {
        if (release.contains(kUnknown) || build.contains(kUnknown)) {
            return kUnknown;
        } else {
            return "Release " + release + " ( " + build + " ) ";
        }
    }

    /**
     * Only the core directory; the bundle directory comes from getOptionalExtensionDirectory.
     */
    public final ExtendedFile getAgentExtensionDirectory() {
        return fAgentExtensionDirectoryCore;
    }

    public final boolean isOptionalExtensionsModeDynamic() {
        return fIsOptionalExtensionsDynamic;
    }

    /**
     * Regular-type plugins of the given type, minus those rejected by the Java compatibility
     * check.
     */
    public final IPlugin[] getAgentPluginsByType(String pluginType) {
        IPlugin[] plugins = fBroker.IExtensionBroker_getFilteredPluginList(kAgentExtensionType, pluginType);
        return filterNonCompatiblePlugins(plugins);
    }

    /**
     * Like getAgentPluginsByType, but over the boot-type extensions.
     */
    public final IPlugin[] getAgentBootPluginsByType(String pluginType) {
        IPlugin[] plugins = fBroker.IExtensionBroker_getFilteredPluginList(kAgentBootExtensionType, pluginType);
        return filterNonCompatiblePlugins(plugins);
    }

    /**
     * A later call for the same type replaces the earlier callback, and it applies only to
     * extensions loaded afterwards through the bundle locators.
     */
    public final void setGlobalPluginCallbackByType(String pluginType, IPlugin.IPluginCallback cb) {
        fPluginCallbacks.put(pluginType, cb);
    }
    
    /**
     * Every regular extension with a non-empty class loader key has its loader registered under
     * that key, and gets a callback that unregisters the key when the extension unloads.
     * Extensions without a key are skipped.
     */
    public void registerExtensionClassloaders(final IsengardServerConnectionManager serverConn) {
        IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(ExtensionAdministrator.kAgentExtensionType);
        for (int i = 0; i < extensions.length; ++i) {
            final IExtension extension = extensions[i];
            final String key = extension.IExtension_getClassloaderKey();
            if (key != null && key.length() > 0) {
                serverConn.registerClassloader(key, extension.IExtension_getClassLoader());
                extension.IExtension_setCallback(new IExtension.IExtensionCallback() {
                    public void onLoad(IExtension e) {}
                    public void onUnload(IExtension e) {
                        serverConn.unregisterClassloader(e.IExtension_getClassloaderKey());
                    }
                });
            }
        }
    }

    /**
     * Extensions are matched by source path: a directory name "x" selects each extension whose
     * source contains extensions, x and lib joined by the platform separator. Matching names are
     * unloaded together in one broker call.
     */
    public void unloadExtensions (HashSet<String> extensionsToUnload) {
        IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(kAgentExtensionType);
        List<String> extensionNames = new ArrayList<String>();
        for (int i = 0; i < extensions.length; i++) {
            IExtension extension = extensions[i];
            String location = extension.IExtension_getSource();
            for (String dirName : extensionsToUnload) {
                if (location.contains("extensions" + File.separator + dirName + File.separator + "lib")) {
                    extensionNames.add(extension.IExtension_getName());
                }
            }
        }
        ((ExtensionBroker)fBroker).unloadExtensions(extensionNames.toArray(new String[0]));
        //pass the array of extension names
    }

    /**
     * Unlike initialLoadExtensions, this loads only the regular agent extension type, and it
     * returns silently when no included directory yields a locator.
     */
    public void loadExtensions(HashSet<String> extensionsToLoad) {
        IExtensionLocator[] locators = createExtensionLocatorOptional(fPolicy, fAgentExtensionDirectoryOptional, extensionsToLoad);
        if (locators == null || locators.length == 0) {
            return;
        }
        ((ExtensionBroker)fBroker).loadExtensions(locators, new String[] { kAgentExtensionType }, fExtensionCallback);
    }

    /**
     * Each entry of the bundle directory, except Extensions.profile in any case, whose name is in
     * the included set gets a locator for its lib subdirectory. When lib is not a directory, a
     * NullExtensionLocator is added instead. The result is null rather than empty when nothing
     * qualifies. The included set must be non-null whenever the directory exists.
     */
    public IExtensionLocator[] createExtensionLocatorOptional(IExtensionLocatorPolicy policy, ExtendedFile fAgentExtensionDirectoryOptional, Set<String> effectiveIncludedExtensions) {
        List<IExtensionLocator> locators = null;
        //List the entries of the optional extension directory, skipping the profile
        if(fAgentExtensionDirectoryOptional != null && fAgentExtensionDirectoryOptional.isDirectory()) {
            FilenameFilter filterOnlyExtensions = new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return !name.equalsIgnoreCase("Extensions.profile");
                }
            };
            File[] optionalExtEntries = fAgentExtensionDirectoryOptional.listFiles(filterOnlyExtensions);
            // listFiles returns null on an I/O error, which is treated as an empty directory.
            List<File> optionalExtDirs = Arrays.asList(optionalExtEntries == null ? new File[0] : optionalExtEntries);
            locators = new ArrayList<IExtensionLocator>();
            for (File optionalExtDir : optionalExtDirs) {
                if (effectiveIncludedExtensions.contains(optionalExtDir.getName())) {
                    String optionalExtDirPath = optionalExtDir.getAbsolutePath() + File.separator + "lib";
                    ExtendedFile optionalExtDirFile = null;
                    if (new File(optionalExtDirPath).isDirectory()) {
                        optionalExtDirFile = new ExtendedFile(optionalExtDirPath);
                    }
                    locators.add(createExtensionLocator(policy, optionalExtDirFile));
                }
            }
        }
        if (locators != null && locators.size() > 0) {
            return locators.toArray(new IExtensionLocator[locators.size()]);
        }
        return null;
    }

    /**
     * The core locator always sits at index 0, followed by the optional locators in their order;
     * two optional locators give an array of three, and a null optional array gives one.
     */
    public IExtensionLocator[] createExtensionLocatorAllArr(IExtensionLocator locatorExtCore, IExtensionLocator[] locatorExtOptionalArr) {
        IExtensionLocator[] locatorExtAllArr = null;
        if(locatorExtOptionalArr != null) {
            locatorExtAllArr = new IExtensionLocator[locatorExtOptionalArr.length +1];
            for (int i =1; i <locatorExtAllArr.length; i++) {
                locatorExtAllArr[i] = locatorExtOptionalArr[i-1];
            }
        } else {
            locatorExtAllArr = new IExtensionLocator[1];
        }
        locatorExtAllArr[0] = locatorExtCore;
        return locatorExtAllArr;
    }

    public ConfigurationWatcher getConfigurationWatcher() {
        return fConfigurationWatcher;
    }

    public IResourceFinderFeedback getResourceFinderfeedback() {
        return fResourceFinderfeedback;
    }

    public IResource getProfileResource() {
        return fProfileResource;
    }

    public IResource getOptionalExtensionProfileResource() {
        return fOptionalExtensionProfileResource;
    }

    public ExtensionProfileAdministrator getExensionProfileAdministrator() {
        return fExtensionProfileAdministrator;
    }

    public ExtendedFile getOptionalExtensionDirectory() {
        return fAgentExtensionDirectoryOptional;
    }

    /**
     * The location is taken as a jar path, and its grandparent is returned, so ".../foo/lib/a.jar"
     * gives ".../foo". Returns null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public ExtendedFile getExtensionDirectoryFromServiceParameters (Map params) {
        String jarLocation = (String)params.get("com-wily-Extension-Location");
        if (jarLocation != null) {
            ExtendedFile jarFile = new ExtendedFile(jarLocation);
            return new ExtendedFile(jarFile.getParentFile().getParentFile());
        }
        return null;
    }

    public OptionalExtensionsManager getOptionalExtensionManager() {
        return fOptionalExtensionsManager;
    }

    /**
     * Each plugin starts inside its own try block so that one failure does not stop the rest.
     * ThreadDeath is rethrown so that thread stopping still works, and failures while reporting an
     * error are swallowed.
     */
    private final void loadBootServicePlugins() {
        IPlugin[] plugins = getAgentBootPluginsByType(kServiceBootPluginType);
        for(int i = 0; i < plugins.length; ++i) {
            IPlugin plugin = plugins[i];
            try {
                loadServiceBootPlugin(plugin);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    getAgent().IAgent_safeReportError("Exception when loading " + plugin.IPlugin_getName(), t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * The entry point is created as an IAgentService at interface version 2 and started only when
     * the service reports that same version. Its parameters are the plugin's attributes as a map
     * plus this administrator. A mismatch or any throwable during start is logged and not
     * propagated.
     */
    private final void loadServiceBootPlugin(IPlugin plugin) {
        IAgentService service = (IAgentService)ExtensionUtilities.createEntryPointClass(fFeedback, fAgent.IAgent_getStringLocalizer(), plugin, 2, IAgentService.class);
        if (service != null) {
            try {
                int actualVersion = service.IAgentService_getServiceVersion();
                if (actualVersion == 2) {
                    Map props = plugin.IPlugin_getAttributes().newMap();
                    props.put(kServiceParamExtensionAdministrator, this);

                    service.IAgentService_startService(fAgent, props);
                    fFeedback.verbose(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Service_Plugin_Registered_Message",
                            plugin.IPlugin_getOwningExtension().IExtension_getName(),
                            plugin.IPlugin_getName()));
                } else {
                    fFeedback.error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Service_Version_Mismatch_Error_Message",
                            service.getClass().getName(),
                            plugin.IPlugin_getName(),
                            String.valueOf(2),
                            String.valueOf(actualVersion)));
                }
            } catch (Throwable t) {
                fFeedback.error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "Agent_Service_Initialization_Error_Message",
                        service.getClass().getName(),
                        plugin.IPlugin_getName()));
                fFeedback.verbose(t);
            }
        }
    }

    /**
     * Returns the original array when no plugin is rejected, and otherwise a new array of the kept
     * ones. With three plugins of which one fails the check, a warning is logged for it and a
     * two-element array is returned; when all are rejected, the result is empty.
     */
    private IPlugin[] filterNonCompatiblePlugins(IPlugin[] plugins) {
        boolean found = false;
        List<IPlugin> bag = new ArrayList<IPlugin>();
        for (int i=0; i<plugins.length; i++) {
            IPlugin plugin = plugins[i];
            if (fJavaCompFilter.apply(plugin)) {
                bag.add(plugin);
            } else {
                found = true;
                String versionExpr = javaVersionExpression(plugin);
                getModuleFeedback().warn(String.format(
                    "Skipped loading plugin: %s as it requires java version: %s, " +
                    "Current java version: %s", plugin.IPlugin_getName(), versionExpr, JavaVersion.CURRENT.getVersion()));
            }
        }
        return  found ? bag.toArray(KExtensionConstants.kZeroLengthPluginArray) : plugins;
    }

    /**
     * Java-Version-Compatibility wins over Java-Version; null when neither attribute is present.
     */
    private static String javaVersionExpression(IPlugin plugin) {
        IStringDictionaryReader attributes = plugin.IPlugin_getAttributes();
        String versionExpr = attributes.getValue("Java-Version-Compatibility");
        if (versionExpr != null) {return versionExpr;}
        return attributes.getValue("Java-Version");
    }

    /**
     * Checking is on unless the compatibility-check property is set to false. A plugin with no
     * version expression always passes; otherwise the current Java version must satisfy the
     * expression.
     */
    private static class JavaCompatibilityFilter implements IPluginFilter {

        private final boolean shouldCheckJavaCompatibility;

        JavaCompatibilityFilter(IAgent agent) {
            shouldCheckJavaCompatibility = agent.IAgent_getIndexedProperties().getBooleanProperty(
                "introscope.agent.plugin.java.compatibility.check.enabled", true);
        }

        public boolean apply(IPlugin plugin) {
            if (!shouldCheckJavaCompatibility) { return true; }
            String versionExpr = javaVersionExpression(plugin);
            if (versionExpr == null) { return true; }
            return JavaVersion.CURRENT.satisfies(versionExpr);
        }
    }

    /**
     * Returns null until setExtensionDeployer has supplied a deployer.
     */
    public ExtensionManifest getExtensionManifest (String extension, boolean forceRead) {
        if (fExtensionDeployer != null) {
            return fExtensionDeployer.getExtensionManifest(extension, forceRead);
        }
        return null;
    }

    /**
     * Supplies the deployer that getExtensionManifest delegates to; passing null makes that method
     * return null again.
     */
    public void setExtensionDeployer (ExtensionDeployer deployer) {
        fExtensionDeployer = deployer;
    }
}
