/*
 * Holds two tunable entry point detection limits, the number of initial candidates per stack trace
 * and the maximum stack depth to traverse, in static volatile fields read through the getters.
 * init registers both as hot configuration properties with the agent's ConfigurationManager, and
 * their set callbacks write the fields through the public setters. Until then the fields keep
 * their defaults of 5 and 500.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

public class RuleEngineConfiguration {
	/**
	 * Shared with Logger so both properties are registered under the same module as the detection
	 * logging.
	 */
	private static final Module iiModule = Logger.getModule();
	public static final String ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_KEY =
			"introscope.agent.deep.entrypoint.candidatesLimitPerStackTrace";
	public static final int ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_DEFAULT_VALUE = 5;
	/**
	 * Inclusive upper bound accepted by the candidate count validator; no registered property uses
	 * it as a default.
	 */
	public static final int ENTRYPOINT_DETECTION_MAX_INITIAL_CANDIDATE_COUNT_PROPERTY_DEFAULT_VALUE = 10;
	public static final String ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_KEY =
			"introscope.agent.deep.entrypoint.stackTrace.max.depth.traverse";
	public static final int ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_DEFAULT_VALUE = 500;

    /**
     * Volatile so the unlocked first read in init sees a registration completed by another thread.
     */
    private static volatile boolean initCompleted = false;
    private static volatile int numInitialEntryPointCandidates = ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_DEFAULT_VALUE;
    private static volatile int maxDepthToTraverseInStackTrace = ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_DEFAULT_VALUE;
   
	public static void init(IAgent agent) {
		// Double-checked locking: the first read skips the lock once init is done, and the second
		// read inside the lock stops two racing callers from registering the properties twice.
		boolean result = initCompleted;
		if (!result) {
            synchronized (RuleEngineConfiguration.class) {
        		result = initCompleted;
        		if (!result) {
    		     // agent must not be null, since both helpers dereference it.
    		     initializeInitialCandidateCount(agent);
    		     initializeMaxDepthToTraverse(agent);
    		     // Set only after both properties are added; if either step throws, the flag stays
    		     // false.
    		     initCompleted = true;
        		}
            }
		}        		
	}
	
	private static void initializeInitialCandidateCount(IAgent agent) {
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		IntegerConfigurationProperty maxInitialCandidatesProperty =  new IntegerConfigurationProperty(ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_KEY,
		ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_DEFAULT_VALUE, "number of initial entry point candidates to detect", "", true, false,
                agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) 
		{
				public boolean validate(Object obj)
				{
					// Accepts 0 to 10 inclusive, so 0 and 10 pass while 11 or -1 is rejected.
					int intValue = ((Integer) obj).intValue();
					return (intValue >= 0 && intValue <= ENTRYPOINT_DETECTION_MAX_INITIAL_CANDIDATE_COUNT_PROPERTY_DEFAULT_VALUE);
				}
				
				public void set(Object newValue)
				{
					// Writes the accepted value into the field returned by
					// getNumberOfInitialEntryPointCandidatesToDetect.
					setNumberOfInitialEntryPointCandidatesToDetect(((Integer) newValue).intValue());
				}
		};
		configManager.add(maxInitialCandidatesProperty, true);
	}
	
	private static void initializeMaxDepthToTraverse(IAgent agent) {
		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		// Unlike the candidate count, this property declares no range check of its own before
		// reaching the setter.
		IntegerConfigurationProperty maxRulesProperty = new IntegerConfigurationProperty(ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_KEY,
				ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_DEFAULT_VALUE, "maximum depth at which agent will look in a stack trace for entry point", "", false, false,
				agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) 
		{
				public void set(Object newValue)
				{
					setMaxDepthToTraverseInStackTrace(((Integer) newValue).intValue());
				}
		};
		configManager.add(maxRulesProperty, true);
	}

	public static int getNumberOfInitialEntryPointCandidatesToDetect() {
		return numInitialEntryPointCandidates;
	}

	/**
	 * Has no range check, so a value set directly here is not held to the 0 to 10 limit applied by
	 * the property validator.
	 */
	public static void setNumberOfInitialEntryPointCandidatesToDetect(int numInitialCandidates) {
		numInitialEntryPointCandidates = numInitialCandidates; 
	}

	public static int getMaxDepthToTraverseInStackTrace() {
		return maxDepthToTraverseInStackTrace;
	}

	public static void setMaxDepthToTraverseInStackTrace(int maxDepthToTraverseInStackTrace) {
		RuleEngineConfiguration.maxDepthToTraverseInStackTrace = maxDepthToTraverseInStackTrace;
	}
}
