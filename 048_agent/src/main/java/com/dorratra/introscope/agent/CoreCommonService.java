/*
 * Starts the agent's common core services: it picks the feedback backend factory class named by
 * the profile property "introscope.agent.log.backend" (default kLogBackendDefault), builds it
 * through its IAgent constructor or else its no-argument one, registers it and reconfigures the
 * agent's feedback channel with the profile properties. Afterwards, unless stale metric removal is
 * turned off, it starts a separate thread that sets up stale metric logging, registration and
 * cleanup and then hands the service to the server connection manager. The channel stored during
 * start is what getFeedback returns, so it is null until IAgentService_startService has run.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.stalemetric.ApmStaleMetricService;
import com.dorratra.introscope.agent.stalemetric.StaleMetricCleanScheduler;
import com.dorratra.introscope.agent.stalemetric.StaleMetricLogger;
import com.dorratra.introscope.agent.stalemetric.StaleMetricService;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendFactory;
import com.dorratra.util.feedback.backend.NativeFeedbackBackendRegistry;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class CoreCommonService implements IAgentService {

	/**
	 * Used when the profile does not set "introscope.agent.log.backend".
	 */
	public static final String kLogBackendDefault = "com.dorratra.introscope.agent.feedback.backend.logback.LogbackBackendFactory";
	
	private IAgent fAgent;


	/**
	 * A {@link Module} for internal messages of this service.
	 */
	private static final Module kModule = new Module("AgentCoreCommon");

	private IModuleFeedbackChannel fFeedback;


    private ConfigurationWatcher fConfigurationWatcher;
    private ExtensionAdministrator fAdministrator;
    private boolean fStaleMetricsRemovalEnabled = false;

	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public void IAgentService_startService(final IAgent agent, @SuppressWarnings("rawtypes") Map params) {

	    // The params map must not be null; a missing "ExtensionAdministrator" entry leaves the
	    // field null, and an entry of another type throws ClassCastException.
	    fAdministrator = (ExtensionAdministrator) params.get("ExtensionAdministrator");
		fAgent = agent;
  
		// Taken first so that every later step, including the failure paths, can report through
		// it.
		fFeedback = agent.IAgent_getModuleFeedback();
	    fFeedback.info(kModule, "Agent Core Common Utility Service starting");

        IndexedProperties props = agent.IAgent_getIndexedProperties();
        String factoryClassName = props.getProperty("introscope.agent.log.backend", kLogBackendDefault);
        Class<? extends NativeFeedbackBackendFactory> clazz = null;
        NativeFeedbackBackendFactory factory = null;
        // load the factory class, then try the preferred constructor
        try {
        	// Passing false loads the class without running its static initializers, and it must
        	// be visible to this service's class loader.
        	clazz = (Class<? extends NativeFeedbackBackendFactory>) Class.forName(factoryClassName, false, getClass().getClassLoader());
        }
        catch (ClassNotFoundException e) {
        	fFeedback.error("Could not load feedback backend factory:" + factoryClassName, e);
        	// Returning here skips backend registration and also stale metric removal, which is
        	// set up only at the end of this method.
        	return;
        }
        try {
			// The constructor taking the agent is preferred; a failure is only logged so the
			// no-argument constructor can be tried next.
			// the factory reads the agent home of the agent itself, not of the service's wrapper of it
			factory = clazz.getConstructor(IAgent.class).newInstance(AgentShim.getAgent());

		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException | AgentNotAvailableException e) {
        	fFeedback.error("Could not instantiate logging backend from agent constructor:" + factoryClassName, e);
		}
        
        // if no logging configuration file is set, warn about deprecated logging properties
        String configFileName = props.getProperty("introscope.agent.log.config.file");
        // The deprecated-property warning is given only when no explicit Logback configuration
        // file is named.
        if (configFileName == null ) {
        	// check old logging property configuration
        	String oldProps = props.getProperty("log4j.logger.IntroscopeAgent");
        	if( oldProps != null) {
        		fFeedback.warn("Agent profile is using deprecated logging properties, please update logging properties in the profile to current release for logging configuration to work properly.");
        	}          	
        }
        // Still null when the IAgent constructor is missing or failed, including when AgentShim
        // has no agent to pass.
        if (factory == null) {
        	// try default constructor next
            try {
    			factory = clazz.getConstructor().newInstance();
    		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
    				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
    			 // no problem, report at debugging strength only
            	fFeedback.debug("Could not instantiate logging backend from default constructor:" + factoryClassName, e);
    		}
        }
        // The cast below requires the agent's module feedback channel to also be an
        // IApplicationFeedbackChannel.
        if( factory != null) {
    		NativeFeedbackBackendRegistry.getInstance().registerNativeFeedbackBackendFactory(factory);
    		// the agent's log channel takes up the registered backend with the profile's logging settings
    		((IApplicationFeedbackChannel) fFeedback).setConfiguration(props);
        }
        else {
        	// no factory instance
        	fFeedback.info("Could not instanciate logging feedback backend factory. Using default SystemOutBackend");
        }

		// Stale metric removal
        fStaleMetricsRemovalEnabled = agent.IAgent_getIndexedProperties()
    			.getBooleanProperty("introscope.agent.stalemetrics.removal.enabled", true);

		// Removal is on unless the profile sets "introscope.agent.stalemetrics.removal.enabled" to
		// false.
		if (fStaleMetricsRemovalEnabled) {
			// The steps run on their own thread so start does not wait for them, and their order
			// matters: the logger is initialized before registration, and the connection manager
			// gets the service only after the cleanup scheduler is set up. An exception in any
			// step stops the remaining ones, so a failing registerStaleMetrics leaves the
			// scheduler unstarted.
			Runnable stalemetricRunnable = new Runnable() {
				public void run() {
					try {
						StaleMetricLogger.initialize(agent);
						StaleMetricService service = ApmStaleMetricService.getInstance();
						service.registerStaleMetrics();
						StaleMetricCleanScheduler.initSchedular(agent);
						IsengardServerConnectionManager.setStaleMetricsService(service);
					} catch (Exception exp) {
						// Only the exception's toString is logged, without a stack trace.
						fFeedback.warn("Failed to stale metric registration: " + exp.toString());
					}
				}
			};
			agent.IAgent_getAgentThreadFactory().IThreadFactory_createNewThread("Agent StaleMetric Thread", stalemetricRunnable).start();
		}
	}
		
	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}
	
	
	public Module getModule() {
		return kModule;
	}

}
