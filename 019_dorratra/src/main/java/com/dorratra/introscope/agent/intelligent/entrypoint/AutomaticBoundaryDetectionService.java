/*
 * Starts automatic boundary detection as an agent service. It first loads entry-point detection
 * configuration and then goes on only if the agent is not in old mode and both AutoProbe and deep
 * instrumentation are enabled. Then it gives one stack-trace recorder to the admin and the agent,
 * initializes the candidate identification executor, and registers filters and then rules with the
 * admin's rule engine.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.StackTraceFilter;
import com.dorratra.introscope.agent.intelligent.entrypoint.filters.BlacklistedElementsFilter;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRecorder;
import com.dorratra.introscope.agent.service.ASimpleService;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AutomaticBoundaryDetectionService extends ASimpleService {

	/**
	 * Volatile so that callers of the public register methods see the value set in doStartService;
	 * both register methods read it, so they need the service started first.
	 */
	private volatile IAgent agent;
	
	private static final String SERVICE_NAME = "AutomaticBoundaryDetectionService";

	public AutomaticBoundaryDetectionService() {		
		this(SERVICE_NAME);
	}

	public AutomaticBoundaryDetectionService(String serviceName) {
		super(serviceName);		
	}

	@SuppressWarnings("rawtypes")
	protected void doStartService(IAgent agent, Map parameters) throws Exception {
		this.agent = agent;
		// Configuration is initialised before the checks, so it happens even when the service
		// stays off.
		EntryPointDetectionConfiguration.init(agent);
		if (shouldStartService()) {
			initializeConfigurations(this.agent);
			Logger.logInfoMessage("Automatic Boundary Detection Service started");
		}
	}
	
	private boolean shouldStartService() {
		final String messagePrefix = "Automatic Boundary Detection Service is turned off ";
		// Checks run in order, and the first one that fails logs a warning and returns false.
		if (agent.IAgent_getComponentTracer().isAgentOldMode()) {
			if (Logger.isWarningEnabled()) {
				Logger.logWarningMessage(messagePrefix + "due to use of old agent configuration.");
			}
			return false;
		}
		// A missing AutoProbe property counts as false, which turns the service off.
		if (!agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.enable",
				false)) {

			if (Logger.isWarningEnabled()) {

				Logger.logWarningMessage(
						messagePrefix + "because Introscope AutoProbe has been disabled.");
			}

			return false;
		}
		if (!agent.IAgent_getIndexedProperties()
				.getBooleanProperty("introscope.agent.deep.instrumentation.enabled")) {
			if (Logger.isWarningEnabled()) {
				Logger.logWarningMessage(
						messagePrefix + "because Intelligent Instrumentation has been disabled.");
			}
			return false;
		}
		return true;
	}

	private void initializeConfigurations(IAgent agent) {

		Logger.logDebugMessage("Initializing configurations for automatic boundary detection");

		// The same recorder instance goes to the admin and to the agent.
		TraceRecorder recorder = StackTraceRecorder.getInstance();
		
		AutomaticBoundaryDetectionAdmin.getInstance().setTraceRecorder(recorder);
		
		agent.setBoundaryDetectionTraceRecorder(recorder);

		CandidateIdentificationExecutor.init();

		RuleEngine engine = AutomaticBoundaryDetectionAdmin.getInstance().getEntryPointDetectionRuleEngine();

		// Filters are registered before rules.
		registerFiltersToEngine(engine);

		registerRulesToEngine(engine);
	}

	public void registerRulesToEngine(RuleEngine engine) {

		Logger.logDebugMessage("Registering rules with entrypoint detection rule engine");
		
		// The default rule set is built from the stored agent.
		Set<Rule> rules = RulesSettings.getDefaultRulesSet(agent);

		engine.registerRules(rules);

		if (Logger.isDebugEnabled()) {
			Logger.logDebugMessage("Total number of rules registered: " + rules.size());
			Logger.logDebugMessage("Rules list: " + rules);
		}
	}

	public void registerFiltersToEngine(RuleEngine engine) {

		Logger.logDebugMessage("Registering filters with entrypoint detection rule engine");
		
		// LinkedHashSet keeps insertion order for the engine and for the debug listing.
		Set<StackTraceFilter> filters = new LinkedHashSet<StackTraceFilter>();

		filters.add(new BlacklistedElementsFilter(agent));

		engine.registerFilters(filters);
		
		if (Logger.isDebugEnabled()) {
			Logger.logDebugMessage("Total number of filters registered: " + filters.size());
			Logger.logDebugMessage("Filters list: " + filters);
		}
	}
}
