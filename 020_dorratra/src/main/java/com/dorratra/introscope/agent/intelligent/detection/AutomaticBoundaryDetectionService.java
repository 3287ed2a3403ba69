/*
 * Starts automatic entry-point and exit-point detection in the agent, but only when a chain of
 * preconditions holds. doStartService stores the agent and initializes both detection
 * configurations. It then asks shouldStartService, which returns false at the first failed check
 * and logs a warning. Only on success does initializeConfigurations install one stack-trace
 * recorder everywhere, start the scheduled executor, and register filters and then rules with the
 * entry-point rule engine.
 */
package com.dorratra.introscope.agent.intelligent.detection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.entrypoint.RulesSettings;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.StackTraceFilter;
import com.dorratra.introscope.agent.intelligent.entrypoint.filters.BlacklistedElementsFilter;
import com.dorratra.introscope.agent.intelligent.entrypoint.tracers.EntryPointDetectionHelperTracer;
import com.dorratra.introscope.agent.intelligent.exitpoint.ExitPointDetectionConfiguration;
import com.dorratra.introscope.agent.intelligent.exitpoint.tracers.BaseExitPointDetectionHelperTracer;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;

import java.lang.instrument.Instrumentation;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AutomaticBoundaryDetectionService extends ASimpleService {
			
	/**
	 * Volatile so other threads see the agent assigned in doStartService. shouldStartService and
	 * both register methods read it, so it must be set before any of them runs.
	 */
	private volatile IAgent agent;
	
	/**
	 * This constant represents the name of the automatic boundary service.
	 */
	private static final String SERVICE_NAME = "AutomaticBoundaryDetectionService";
		
	public AutomaticBoundaryDetectionService() {
		this(SERVICE_NAME);
	}

	public AutomaticBoundaryDetectionService(String name) {
		super(name);
	}

	@Override
	protected void doStartService(IAgent agent, Map parameters) throws Exception {
		this.agent = agent;
        // Both configurations are initialized before the checks below and whatever their outcome,
        // so they exist even when the service stays off.
        EntryPointDetectionConfiguration.init(agent);
        ExitPointDetectionConfiguration.init(agent);
		if (shouldStartService()) {
			initializeConfigurations(this.agent);
			Logger.logInfoMessage("Automatic Boundary Detection Service started");
		}
	}
	
	/**
	 * Returns true only when every check passes, in this order. An Instrumentation must be
	 * reachable through the transformer's class-redefinition delegate, and the agent must not be
	 * in old mode. Then introscope.autoprobe.enable must be true (default false),
	 * introscope.agent.deep.instrumentation.enabled true (default true), class redefinition
	 * supported, and introscope.autoprobe.dynamicinstrument.enabled true (default false).
	 */
	private boolean shouldStartService() {
		String messagePrefix = "Automatic Boundary Detection Service is turned off ";
		Instrumentation inst = null;
		IClassRedefinitionDelegate classRedefinitionDelegate=null;
		TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
		// A null transformer passes through the cast and is handled below. A transformer that is
		// not an AutoProbeTransformer would throw ClassCastException here.
		IDynamicInstrumentationTransformer dit  = (AutoProbeTransformer) tAdm.getDynamicInstrumentationTransformer();
        if(dit != null) {
        	classRedefinitionDelegate = dit.getClassRedefinitionDelegate();
        	if(classRedefinitionDelegate != null) {
        		inst = ((AClassRedefinitionDelegate)classRedefinitionDelegate).getInstrumentation();
        	}
        }
		// A missing transformer, delegate or Instrumentation all end here, and the warning is the
		// bare prefix with no reason appended.
		if (inst == null) {
			if(Logger.isWarningEnabled()) {
	    		Logger.logWarningMessage(messagePrefix);
	    	}
			return false;
		}
		if (agent.IAgent_getComponentTracer().isAgentOldMode()) {			
			if(Logger.isWarningEnabled()) {
	    		Logger.logWarningMessage(messagePrefix + "due to use of old agent configuration.");
	    	}
			return false;
		}
		if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.enable", false)) {
			if(Logger.isWarningEnabled()) {
	    		Logger.logWarningMessage(messagePrefix + "because Introscope AutoProbe has been disabled.");
	    	}
			return false;
		}
		if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled", true)) {			
			if(Logger.isWarningEnabled()) {
	    		Logger.logWarningMessage(messagePrefix + "because Intelligent Instrumentation has been disabled.");
	    	}
			return false;
		}
		// Dynamic instrumentation needs the JVM to support class redefinition.
		if (inst != null && !inst.isRedefineClassesSupported()) {			
			if(Logger.isWarningEnabled()) {
	    		Logger.logWarningMessage(messagePrefix + "because DI is not supported.");
	    	}
			return false;
		}
		if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.dynamicinstrument.enabled", false)) {
			if(Logger.isWarningEnabled()) {
	    		Logger.logWarningMessage(messagePrefix + "because DI has been disabled.");
	    	}
			return false;
		}
		
		return true;
	}
	
	private void initializeConfigurations(IAgent agent) {
        Logger.logDebugMessage("Initializing configurations for automatic boundary detection");                

		// The same recorder instance goes to the admin, the agent and both helper tracers, so they
		// all record into one place. It is installed before the executor starts its scheduled
		// jobs.
		TraceRecorder recorder = StackTraceRecorder.getInstance();
		AutomaticBoundaryDetectionAdmin.getInstance().setTraceRecorder(recorder);		
		agent.setBoundaryDetectionTraceRecorder(recorder);
        EntryPointDetectionHelperTracer.updateRecorder(recorder);
        BaseExitPointDetectionHelperTracer.updateRecorder(recorder);
        
        // Later calls do nothing, because the executor keeps its own initialized flag.
        BoundaryDetectionExecutor.init(agent);
		RuleEngine engine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();
        registerFiltersToEngine(engine);
        registerRulesToEngine(engine);
    }

    /**
     * Builds the default rule set from the agent's settings; its size and contents are logged only
     * at debug level.
     */
    public void registerRulesToEngine(RuleEngine engine) {
        Logger.logDebugMessage("Registering rules with entrypoint detection rule engine");
        Set<Rule> rules = RulesSettings.getDefaultRulesSet(agent);
        engine.registerRules(rules);

        if(Logger.isDebugEnabled()) {
    		Logger.logDebugMessage("Total number of entrypoint rules registered: " + rules.size());
    		Logger.logDebugMessage("Entry Point rules list: " + rules);
		}

    }

    /**
     * Registers one filter, BlacklistedElementsFilter, in a LinkedHashSet so the order in which
     * filters are added is kept.
     */
    public void registerFiltersToEngine(RuleEngine engine) {
        Logger.logDebugMessage("Registering filters with entrypoint detection rule engine");
        Set<StackTraceFilter> filters = new LinkedHashSet<>();
        filters.add(new BlacklistedElementsFilter(agent));

        engine.registerFilters(filters);

        if(Logger.isDebugEnabled()) {
    		Logger.logDebugMessage("Total number of entrypoint filters registered: " + filters.size());
    		Logger.logDebugMessage("Entry Point filters list: " + filters);
		}

    }
    
}
