package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.ICpuUsageReporter;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * <b>ServiceAdministrator</b>
 * 
 * Administrator for services. Services are loaded during agent initialization and may also be loaded after agent initialization.
 * 
 */
public final class ServiceAdministrator {

    /**
     * plugin type for services
     */
    public static final String kServicePluginType = "service";

    /**
     * plugin type for services that must be synchronously loaded
     */
    public static final String kServiceSyncPluginType = "service synch";

    /**
     * current agent service version
     */
    public static final int kCurrentAgentServiceVersion = 2;

    /**
     * Messages of the administrator itself go through this agent. Plugin services are given a
     * proxy agent instead.
     */
    private final IAgent fAgent;

    private ICpuUsageReporter fStats;

    /**
     * This separates "never set" from "explicitly set to null". Only the second case makes
     * getCpuUsageReporter throw.
     */
    private boolean fStatsIsSet;

    /*****************************************************************************
     * Loads and starts a single service.
     * 
     */
    private static final class ServiceInitializer extends ASimpleExecutableItem {

        // The agent the service is started for
        private final IAgent fAgent;

        // Service name for registration and messaging
        private final String fName;

        // Name of the service class to load
        private final String fServiceClassName;

        // Class data
        private final ClassLoader fServiceClassLoader;

        // Parameters passed to the service on start
        private final Map fParameters;

        // Once we have faulted in the class, we set this and
        // then we don't need to do it again.
        // No synchronized since we only do once
        private Class fServiceClass;

        // Once we have faulted in the service instance, we set this and
        // then we don't need to do it again.
        // No synchronized since we only do once
        private IAgentService fService;

        /**
         * Constructor
         * 
         * @param agent
         *            the {@link IAgent} that this initializer will work with
         * @param name
         *            service name for registration and messaging
         * @param serviceClassName
         *            name of the service class to instantiate
         * @param serviceClassLoader
         *            the {@link ClassLoader} to load with
         * @param loadedClass
         *            the already loaded {@link Class} to use. Set to <code>null</code> if this is to be fault in
         * @param loadedService
         *            the already loaded {@link IAgentService}. Set to <code>null</code> if this is to be fault in
         * @param parms
         *            {@link Map} that this initializer will begin with
         */
        private ServiceInitializer(final IAgent agent, final String name, final String serviceClassName, final ClassLoader serviceClassLoader, final Class loadedClass,
                final IAgentService loadedService, final Map parms) {
            // The caller must supply either a ready instance or a class name with an optional
            // loader. Whatever is missing is faulted in when the service starts.
            super();

            fAgent = agent;
            fName = name;
            fServiceClassName = serviceClassName;
            fServiceClassLoader = serviceClassLoader;
            fServiceClass = loadedClass;
            fService = loadedService;
            fParameters = parms;
        }

        /**
         * Constructor passing in instantiated service
         * 
         * @param agent
         *            the {@link IAgent} that this initializer will work with
         * @param name
         *            service name for registration and messaging
         * @param loadedService
         *            the already loaded {@link IAgentService}
         * @param parms
         *            {@link Map} that this initializer will begin with
         */
        public ServiceInitializer(final IAgent agent, final String name, final IAgentService loadedService, final Map parms) {
            // With a ready instance, the class name and loader stay null. faultInClass is never
            // reached because fService is already set.
            this(agent, name, null, null, null, loadedService, parms);
        }

        /**
         * Constructor passing in service class names to be instantiated
         * 
         * @param agent
         *            the {@link IAgent} that this initializer will work with
         * @param name
         *            service name for registration and messaging
         * @param serviceClassName
         *            name of the service class to instantiate
         * @param serviceClassLoader
         *            the {@link ClassLoader} to load with
         * @param parms
         *            {@link Map} that this initializer will begin with
         */
        public ServiceInitializer(final IAgent agent, final String name, final String serviceClassName, final ClassLoader serviceClassLoader, final Map parms) {
            // A null loader makes faultInClass use Class.forName, which resolves through this
            // class's own loader.
            this(agent, name, serviceClassName, serviceClassLoader, null, null, parms);
        }

        /**
         * Execute this initializer
         * 
         * @see ASimpleExecutableItem#IExecutableItem_execute()
         */
        public void IExecutableItem_execute() {
            // This runs on the shared async queue. The logging variant is used so a failing
            // service never throws out of the queue item.
            startServiceSafe();
        }

        /**
         * @return {@link String} simple name of this service
         */
        public String getName() {
            return fName;
        }

        /**
         * @return IAgentService the underlying service
         */
        public IAgentService getService() {
            // For class-name initializers this stays null until faultInService succeeds.
            return fService;
        }

        /**
         * @return Map the parameters that this initializer will begin with
         */
        private Map getParameters() {
            return fParameters;
        }

        /**
         * @return {@link IAgent} this is initializing for
         */
        private IAgent getAgent() {
            return fAgent;
        }

        /**
         * @return {@link String} service class name
         */
        private String getServiceClassName() {
            return fServiceClassName;
        }

        /**
         * @return the {@link ClassLoader} to load with
         */
        private ClassLoader getServiceClassLoader() {
            return fServiceClassLoader;
        }

        /**
         * @return {@link Class} to instantiate this service
         */
        private Class getServiceClass() {
            return fServiceClass;
        }

        /**
         * Access messages
         * 
         * @return {@link IModuleFeedbackChannel} for messaging
         */
        private IModuleFeedbackChannel getFeedback() {
            return getAgent().IAgent_getModuleFeedback();
        }

        /**
         * Access strings for messaging
         * 
         * @return {@link IStringLocalizer} for messaging
         */
        private IStringLocalizer getLocalizer() {
            return getAgent().IAgent_getStringLocalizer();
        }

        /************************************************************************
         * toString
         * 
         * @return String describing the service
         */
        public String toString() {
            return getName();
        }

        /**
         * Realize the service class (loads the class)
         * 
         * 
         * @throws Exception
         *             if class cannot be realized
         */
        private void faultInClass() throws Exception {
            // The class is loaded at most once per initializer, and a repeated start reuses it.
            if (getServiceClass() == null) {
                Assertion.wilyAssert(getServiceClassName() != null);
                final Class loadedClass;
                if (getServiceClassLoader() != null) {
                    loadedClass = getServiceClassLoader().loadClass(getServiceClassName());
                } else {
                    loadedClass = Class.forName(getServiceClassName());
                }
                fServiceClass = loadedClass;
            }
            Assertion.wilyAssert(getServiceClass() != null);
        }

        /**
         * Realize the service instance by instantiating the class
         * 
         * 
         * @throws Exception
         *             if the service cannot be realized
         */
        private void faultInService() throws Exception {
            if (getService() == null) {
                faultInClass();
                Assertion.wilyAssert(getServiceClass() != null);
                // Only a public no-argument constructor is accepted; otherwise a
                // NoSuchMethodException is thrown. The cast fails if the class does not implement
                // IAgentService.
                final Constructor voidConstructor = getServiceClass().getConstructor();
                fService = (IAgentService) voidConstructor.newInstance();
            }
            Assertion.wilyAssert(getService() != null);
        }

        /**
         * Load and start the service.
         * 
         * 
         * @return boolean <code>true</code> if the service was successfully started.
         * 
         * @throws Throwable
         *             if anything goes wrong
         */
        public boolean startService() throws Throwable {
            boolean result = false;
            faultInService();

            // A mismatch is logged and start returns false without throwing. Synchronous callers
            // still receive the initializer.
            if (getService().IAgentService_getServiceVersion() != ServiceAdministrator.kCurrentAgentServiceVersion) {

                getFeedback().error(
                        getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Version_Mismatch_Error_Message", getService().getClass().getName(), getName(),
                                String.valueOf(ServiceAdministrator.kCurrentAgentServiceVersion), String.valueOf(getService().IAgentService_getServiceVersion())));
            } else {
                // Exceptions from the service's own start propagate to the caller of startService.
                getService().IAgentService_startService(getAgent(), getParameters());
                result = true;
            }
            return result;
        }

        /**
         * Load service, but log any exceptions.
         * 
         * @return boolean <code>true</code> if the service was successfully started.
         */
        private boolean startServiceSafe() {
            boolean result = false;
            try {
                result = startService();
            } catch (final Throwable t) {
                // The detailed messages below call getService(), which is still null if loading
                // failed before instantiation. Anything thrown while logging is swallowed by the
                // inner catch.
                getFeedback().warn("Exception Loading Service class - " + fName, t);
                try {
                    getFeedback().trace(
                            getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Initialization_Error_Message", getService().getClass().getName(), getName()));
                    getFeedback().error(t);
                } catch (final Throwable t2) {
                    // logging failure, catch it and ignore it so we don't kill our process thread.
                }
            }
            return result;
        }

    }

    /**
     * Create a new service administrator
     * 
     */
    public ServiceAdministrator(final IAgent agent) {
        super();

        fAgent = agent;
        fStats = null;
        fStatsIsSet = false;
    }

    /**
     * @return {@link IAgent} we belong to
     */
    private IAgent getAgent() {
        return fAgent;
    }

    /**
     * Service messaging to the feedback channel
     * 
     * @return {@link IModuleFeedbackChannel} for messaging
     */
    private IModuleFeedbackChannel getFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }

    /**
     * Lets the service send out localized messages
     * 
     * @return {@link IStringLocalizer} for messaging
     */
    private IStringLocalizer getLocalizer() {
        return getAgent().IAgent_getStringLocalizer();
    }

    /**
     * Load the initial set of plugins
     * 
     */
    public final void loadServicePlugins(final IAgent agent) {
        // load service plugins, synchronous first
        final ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();

        Assertion.wilyAssert(extensionAdministrator != null);

        // Synchronous plugins are started on this thread before any asynchronous plugin is queued.
        IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kServiceSyncPluginType);
        for (int i = 0; i < plugins.length; i++) {
            try {
                // Each plugin has its own try, so one failure does not stop the rest. ThreadDeath
                // is rethrown so a stopped thread still ends.
                loadServicePlugin(agent, plugins[i], true);
            } catch (final ThreadDeath td) {
                throw td;
            } catch (final Throwable t) {
                try {
                    getAgent().IAgent_safeReportError("Exception when loading " + plugins[i].IPlugin_getName(), t);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Throwable t2) {
                    // exception while reporting error - can't do much about that
                }
            }
        }

        plugins = extensionAdministrator.getAgentPluginsByType(kServicePluginType);
        for (int i = 0; i < plugins.length; i++) {
            try {
                loadServicePlugin(agent, plugins[i], false);
            } catch (final ThreadDeath td) {
                throw td;
            } catch (final Throwable t) {
                try {
                    getAgent().IAgent_safeReportError("Exception when loading " + plugins[i].IPlugin_getName(), t);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Throwable t2) {
                    // exception while reporting error - can't do much about that
                }
            }
        }

        // Plugins of these types that load later go through the same path. Unloads are ignored
        // here and handled by the per-plugin callback set in loadServicePlugin.
        extensionAdministrator.setGlobalPluginCallbackByType(ServiceAdministrator.kServiceSyncPluginType, new IPlugin.IPluginCallback() {

            public void onUnload(final IPlugin p) {
            }

            public void onLoad(final IPlugin p) {
                loadServicePlugin(agent, p, true);
            }

        });

        extensionAdministrator.setGlobalPluginCallbackByType(ServiceAdministrator.kServicePluginType, new IPlugin.IPluginCallback() {

            public void onUnload(final IPlugin p) {
            } // ignore for now

            public void onLoad(final IPlugin p) {
                loadServicePlugin(agent, p, false);
            }

        });

    }

    /**
     * Loads an individual plugin
     * 
     */
    private final void loadServicePlugin(final IAgent agent, final IPlugin plugin, final boolean isServiceSynch) {
        ServiceInitializer si = null;
        try {
            // The plugin's extension supplies a localizer layered on the agent's, and the service
            // sees it through the proxy agent.
            final IStringLocalizer localizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(agent.IAgent_getStringLocalizer());

            final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer);

            // The plugin attributes become the service's start parameters.
            final Map props = plugin.IPlugin_getAttributes().newMap();

            if (isServiceSynch) {
                // Synchronous plugins are instantiated here and started on this thread. A null
                // result registers nothing.
                final IAgentService service = (IAgentService) ExtensionUtilities.createEntryPointClass(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugin,
                        ServiceAdministrator.kCurrentAgentServiceVersion, IAgentService.class);
                if (service != null) {
                    final int actualVersion = service.IAgentService_getServiceVersion();
                    // The version is checked before registering, and startService checks it again.
                    if (actualVersion == ServiceAdministrator.kCurrentAgentServiceVersion) {
                        si = registerServiceSync(proxyAgent, plugin.IPlugin_getName(), service, props);
                    } else {
                        getFeedback().error(
                                getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Version_Mismatch_Error_Message", service.getClass().getName(), plugin.IPlugin_getName(),
                                        String.valueOf(ServiceAdministrator.kCurrentAgentServiceVersion), String.valueOf(actualVersion)));
                    }
                }
            } else {
                // Asynchronous plugins are queued by class name and loaded with the extension's
                // class loader only when the queue runs. Load failures then surface there and are
                // only logged.
                si = registerServiceASync(proxyAgent, plugin.IPlugin_getName(), plugin.IPlugin_getEntryPointClassName(), plugin.IPlugin_getOwningExtension().IExtension_getClassLoader(), props);
            }
            // For asynchronous plugins this is always reached, before the service has actually
            // loaded.
            if (si != null) {
                agent.IAgent_getModuleFeedback().verbose(
                        agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(),
                                plugin.IPlugin_getName()));

                final ServiceInitializer siClosure = si;
                final IAgent agentClosure = agent;

                // This replaces the plugin's callback. onLoad does nothing because this method has
                // already loaded the plugin.
                plugin.IPlugin_setCallback(new IPlugin.IPluginCallback() {

                    public void onLoad(final IPlugin p) {
                    } // have already done

                    public void onUnload(final IPlugin p) {
                        // Only an IDynamicService can be stopped. Other services keep running
                        // after their plugin unloads, with just a warning.
                        if (siClosure.getService() instanceof IDynamicService) {
                            final IDynamicService dynamicService = (IDynamicService) siClosure.getService();
                            try {
                                dynamicService.IAgentService_stopService(agentClosure);
                            } catch (final Exception e) {
                                getFeedback().warn("Cannot stop service " + dynamicService.getClass().getName() + " from plugin " + p.IPlugin_getName());
                                getFeedback().debug(e);
                            }
                        } else {
                            getFeedback()
                                    .warn(
                                            "Service " + siClosure.getService().getClass().getName() + " from plugin " + p.IPlugin_getName()
                                                    + " does not implement IDynamicInterface and cannot be stopped to unload plugin.");
                        }
                    }

                });
            }
        } catch (final Throwable t) {
            // Any failure is logged against the plugin's entry class and goes no further. No
            // unload callback is set in that case.
            getFeedback().error(
                    getLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Service_Initialization_Error_Message", plugin.IPlugin_getEntryPointClassName(), plugin.IPlugin_getName()));
            getFeedback().verbose(t);
        }
    }

    /**
     * Registers a service to load on the agent's async thread
     * 
     * @param agent
     *            agent that this service should be registered on
     * @param serviceName
     *            name of the service
     * @param service
     *            the live class or instance of the service class
     * @param parms
     *            map of string pairs of parameters to send to the agent upon service initialization
     * @return {@link ServiceInitializer} version of this service
     */
    public ServiceInitializer registerServiceAsync(final IAgent agent, final String serviceName, final IAgentService service, final Map parms) {
        // This returns at once. The service starts later on the shared async queue, and its
        // failures are logged there, not thrown.
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, service, parms);

        agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(init);
        return init;
    }

    /**
     * Registers a service to load on the agent's asych thread
     * 
     * @param agent
     *            agent that this service should be registered on
     * @param serviceName
     *            name of the service
     * @param serviceClassName
     *            name of the service class
     * @param serviceClassLoader
     *            the {@link ClassLoader} to load with. Set to <code>null</code> to use the default {@link ClassLoader}
     * @param parms
     *            map of string pairs of parameters to send to the agent upon service initialization
     * @return {@link ServiceInitializer} version of this service
     * @throws Throwable
     *             if there are issues loading the service class
     */
    public ServiceInitializer registerServiceASync(final IAgent agent, final String serviceName, final String serviceClassName, final ClassLoader serviceClassLoader, final Map parms)
            throws Throwable {
        // Class loading is deferred to the queue, so a bad class name does not fail this call.
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, serviceClassName, serviceClassLoader, parms);

        agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(init);
        return init;
    }

    /**
     * Registers a service to load on the current thread rather than the agent's asych thread
     * 
     * @param agent
     *            agent that this service should be registered on
     * @param serviceName
     *            name of the service
     * @param service
     *            the live class or instance of the service class
     * @param parms
     *            map of string pairs of parameters to send to the agent upon service initialization
     * @return {@link ServiceInitializer} version of this service
     * @throws Throwable
     *             if anything goes wrong
     */
    public ServiceInitializer registerServiceSync(final IAgent agent, final String serviceName, final IAgentService service, final Map parms) throws Throwable {
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, service, parms);

        // This runs on the caller's thread, and exceptions propagate. A false result after a
        // version mismatch is not reported; the initializer is returned anyway.
        init.startService();
        return init;
    }

    /**
     * Registers a service to load on the current thread rather than the agent's async thread
     * 
     * @param agent
     *            agent that this service should be registered on
     * @param serviceName
     *            name of the service
     * @param serviceClassName
     *            name of the service class
     * @param serviceClassLoader
     *            the {@link ClassLoader} to load with. Set to <code>null</code> to use the default {@link ClassLoader}
     * @param parms
     *            map of string pairs of parameters to send to the agent upon service initialization
     * @return {@link ServiceInitializer} version of this service
     * @throws Throwable
     *             if there are issues with actually starting the service
     */
    public ServiceInitializer registerServiceSync(final IAgent agent, final String serviceName, final String serviceClassName, final ClassLoader serviceClassLoader, final Map parms) throws Throwable {
        final ServiceInitializer init = new ServiceInitializer(agent, serviceName, serviceClassName, serviceClassLoader, parms);

        // AReflectionDelegatingService uses this path, so its start runs on the thread that starts
        // the delegator.
        init.startService();
        return init;
    }

    /**
     * Passing null records that no reporter will be available, which makes later
     * getCpuUsageReporter calls throw.
     */
    public synchronized void setCpuUsageReporter(final ICpuUsageReporter stats) {
        fStats = stats;
        fStatsIsSet = true;
    }

    /**
     * The lock is taken only when no reporter is present. If one was never set, the method returns
     * null; if it was explicitly set to null, it throws InformationNotAvailableException.
     */
    public ICpuUsageReporter getCpuUsageReporter() throws InformationNotAvailableException {
        // Only take the lock when no reporter is available yet.
        if (fStats == null) {
            synchronized (this) {
                if (fStatsIsSet && fStats == null) {
                    throw new InformationNotAvailableException();
                }
            }
        }
        return fStats;
    }

}
