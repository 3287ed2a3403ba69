/*
 * Starts the agent's core common service and installs a log backend for it.
 * IAgentService_startService stores the agent and its feedback channel, then reads a factory class
 * name from the agent's log backend property, falling back to kLogBackendDefault. It loads that
 * class through this class's own class loader and tries to build it, first with a constructor
 * taking the IAgent and then with a no-argument constructor. A factory that was built is
 * registered with the shared NativeFeedbackBackendRegistry; otherwise only a message is logged.
 * getFeedback returns null until startService has run.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendFactory;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendRegistry;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class CoreCommonService implements IAgentService {

    /**
     * Default factory class; it is LogbackBackendFactory, whose constructor takes an IAgent and so
     * matches the first instantiation attempt below.
     */
    public static final String kLogBackendDefault = "com.dorratra.introscope.agent.feedback.backend.logback.LogbackBackendFactory";

    private IAgent                 fAgent;
    private static final Module    kModule  = new Module(
                                                    "AgentCoreCommon");

    private IModuleFeedbackChannel fFeedback;
    private ConfigurationWatcher   fConfigurationWatcher;

    private ExtensionAdministrator fAdministrator;

    /**
     * {@inheritDoc}
     */
    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void IAgentService_startService(IAgent agent, Map params) {

        // Taken from the start parameters by key. A missing entry leaves the field null, and a
        // value of another type fails the cast with ClassCastException.
        fAdministrator = (ExtensionAdministrator) params.get("ExtensionAdministrator");

        fAgent = agent;
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fFeedback.info(kModule, "Agent Core Common Utility Service starting");

        IndexedProperties props = agent.IAgent_getIndexedProperties();
        String factoryClassName = props.getProperty("introscope.agent.log.backend", kLogBackendDefault);

        Class<? extends NativeFeedbackBackendFactory> clazz = null;
        NativeFeedbackBackendFactory factory = null;
        try {
            // If the class cannot be found, the method returns here and no factory is registered.
            clazz = (Class<? extends NativeFeedbackBackendFactory>) getClass().getClassLoader().loadClass(factoryClassName);
        } catch (ClassNotFoundException e) {
            fFeedback.error("Could not load feedback backend factory:" + factoryClassName, e);
            return;
        }

        try {
            // The IAgent constructor is tried first so the factory can read agent properties, as
            // LogbackBackendFactory does. Any reflective failure, including an exception thrown
            // inside that constructor, is logged only at debug level and leaves factory null for
            // the fallback.
            factory = clazz.getConstructor(IAgent.class).newInstance(agent);
        } catch (InstantiationException
                 | IllegalAccessException
                 | IllegalArgumentException
                 | InvocationTargetException
                 | NoSuchMethodException
                 | SecurityException e) {
            fFeedback.debug("Could not instantiate logging backend from agent constructor:" + factoryClassName, e);

        }
        // Second attempt, reached only when the agent-taking constructor was missing or failed.
        if (factory == null) {
            try {
                factory = clazz.getConstructor().newInstance();
            } catch (InstantiationException
                     | IllegalAccessException
                     | IllegalArgumentException
                     | InvocationTargetException
                     | NoSuchMethodException
                     | SecurityException e) {
                fFeedback.debug("Could not instantiate logging backend from default constructor:" + factoryClassName, e);

            }
        }

        // Registration is the final step, so each call registers at most one factory.
        if (factory != null) {
            NativeFeedbackBackendRegistry.getInstance().registerNativeFeedbackBackendFactory(factory);
        } else {
            fFeedback.info("Could not instanciate logging feedback backend factory. Using default SystemOutBackend");
        }
    }

    public IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

    public Module getModule() {
        return kModule;
    }

}
