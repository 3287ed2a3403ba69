package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

/**
 * This class holds constants for various properties used for intelligent instrumentation.
 * The defaults also go here.
 */
public class IntelligentInstrumentationProperties {
	/**
	 * Maximum method size for instrumentation
	 */
	public static final String kMaxMethodSizeKey = "introscope.agent.deep.instrumentation.maxmethodsize";
	public static final int kMaxMethodSizeDefaultValue = 2000;

	/**
	 * kInstrumentationLevel is... the instrumentation level
	 * 0: low 1: medium 2: high
	 */
	public static final String kInstrumentationLevel = "introscope.agent.deep.instrumentation.level";
	/**
	 * Index into kInstrumentationLevelValidValues and kInstrumentationLevelIntMap, so the default
	 * 0 selects "low".
	 */
	public static final int kInstrumentationLevelDefaultValue = 0;
	/**
	 * Not final, so the array can be replaced or edited at runtime. Its order must stay low,
	 * medium, high to match the level indexes and kInstrumentationLevelIntMap.
	 */
	public static String[] kInstrumentationLevelValidValues = new String[] { "low",
																	        "medium",
																	        "high"
																	    };
	
	/**
	 * Method count limits per instrumentation level
	 */
	
	public static final String kInstrumentationLevelMethodCountLow = "introscope.agent.deep.instrumentation.level.methods.low";
	public static final String kInstrumentationLevelMethodCountHigh = "introscope.agent.deep.instrumentation.level.methods.high";
	public static final String kInstrumentationLevelMethodCountMedium = "introscope.agent.deep.instrumentation.level.methods.medium";
	
	/**
	 * The limit falls as the level rises: low 150, medium 110, high 80.
	 * kInstrumentationLevelIntMap copies these values in index order.
	 */
	public static final int kInstrumentationLevelMethodCountLowDefault = 150;
	public static final int kInstrumentationLevelMethodCountMediumDefault = 110;
	public static final int kInstrumentationLevelMethodCountHighDefault = 80;
	
	/**
	 * Maps level indexes (0: low, 1: medium, 2: high) to their default method count limits.
	 */
	public static int[] kInstrumentationLevelIntMap = new int[] { kInstrumentationLevelMethodCountLowDefault,
																  kInstrumentationLevelMethodCountMediumDefault,
																  kInstrumentationLevelMethodCountHighDefault 
															    };
	
	/**
	 * Max limit on number of methods we are allowed to instrument, with a hard limit
	 */
	public static final String kMaxIntelligentInstrumentationsKey = "introscope.agent.deep.instrumentation.max.methods";
	/**
	 * The default equals the hard limit, so any configured value above 10000 can only lower the
	 * effective maximum back to 10000.
	 */
	public static final int kMaxIntelligentInstrumentationsDefaultValue = 10000;
	public static final int kMaxIntelligentInstrumentationsHardLimit = 10000;
	
	/**
	 * Max number of traced deep components, with a hard limit
	 */
	public static final String kMaxTracedDeepComponentsKey = "introscope.agent.deep.trace.max.components";
	/**
	 * The default of 1000 sits below the hard limit of 10000, so configuration can raise it up to
	 * ten times.
	 */
	public static final int kMaxTracedDeepComponentsDefaultValue = 1000;
	public static final int kMaxTracedDeepComponentsHardLimit = 10000;
	
	/**
	 * Max number of consecutive traced deep components
	 */
	public static final String kMaxTracedConsecutiveDeepComponentsKey = "introscope.agent.deep.trace.max.consecutive.components";
	public static final int kMaxTracedConsecutiveDeepComponentsDefaultValue = 15;
	
	/**
	 * Enables the deep trace sustainability metrics
	 */
	public static final String kDeepTraceSustainabilityMetricsPropertyKey = "introscope.agent.deep.trace.sustainability.metrics.enabled";
	public static final boolean kDeepTraceSustainabilityMetricsPropertyValue = true;
	
	/**
	 * Threshold score for deciding whether to instrument a method.
	 */
	public static final String kInstrumentationDecisionThresholdKey = "introscope.agent.deep.instrumentation.decisionthreshold";
	/**
	 * A negative default, unlike the positive limits around it.
	 */
	public static final int kInstrumentationDecisionThresholdDefaultValue = -1;
	
	/**
	 * Allow the user to define custom prefixes to bail out for instrumentation.
	 */
	public static final String kUninterestingPrefixesKey = "introscope.agent.deep.instrumentation.custom.prefixes";
	public static final String kUninterestingPrefixesDefaultValue = "java";
	
	/**
	 * Enables logging of the instrumentation in the auto probe logs
	 */
	public static final String kLogInstrumentationInAutoProbeLogsKey = "introscope.agent.deep.instrumentation.autoprobelog.enabled";
	
	/**
	 * This allows us to turn on/off the deep parsing
	 */
	public static final String kFullParseEnabledKey = "introscope.agent.deep.methodscoring.fullparse";
	/**
	 * Not final, unlike most defaults here, so this and the following defaults can be reassigned
	 * at runtime.
	 */
	public static boolean kFullParseEnabledDefault = true;
	
	/**
	 * Enables hot changes of the instrumentation level
	 */
	public static final String kInstrumentationLevelHotEnable = "introscope.agent.deep.instrumentation.level.hot.enabled";
	public static boolean kInstrumentationLevelHotEnableDefault = true;
	
	/**
	 * Batch size of reloaded classes
	 */
	public static final String kReloadedClassesBatchSize = "introscope.agent.deep.instrumentation.level.batch.size";
	/**
	 * Separate from RELOADED_CLASSES_BATCH_SIZE (50) in
	 * IntelligentInstrumentationExtensionConstants. Changing one does not change the other.
	 */
	public static int kReloadedClassesBatchSizeDefault = 5;
	
	/**
	 * Interval between the batch executions of reloaded classes
	 */
	public static final String kReloadedClassesBatchInterval = "introscope.agent.deep.instrumentation.level.batch.interval";
	public static int kReloadedClassesBatchIntervalDefault = 2;
	
	/**
	 * Not final and has no property key, so it is changed only by code, not by configuration.
	 */
	public static int kMaxEntryPointTraceDirectivesHardLimit = 250;
	
	/*
	 * Properties for Visibility Processor
	 */
	public static final String kVisibilityProcessorEnable = "introscope.agent.deep.instrumentation.visibility.processor.enabled";
	/**
	 * Boxed types: compare them with equals or by unboxing, not with ==.
	 */
	public static final Boolean kVisibilityProcessorEnableDefault = Boolean.FALSE;
	public static final String kVisibilityProcessorInterval = "introscope.agent.deep.instrumentation.visibility.processor.interval";
	/**
	 * 4 * 60 = 240.
	 */
	public static final Integer kVisibilityProcessorIntervalDefaultValue = new Integer((4*60));
	
	/**
	 * Maximum class file size, 1MB
	 */
	public static final int kMaxClassFileSizeInBytes = 1048576;


	/* ------------------------------------------------------------------------------------
	 * Properties for Automatic Entry Point Instrumentation follow
	 * ------------------------------------------------------------------------------------ */
	/**
	 * The duration for which a class/method  has been seen on the stack. <br>
	 * Default value of 300000ms = 5mins
	 */
	public static final String kEntrypointCandidateStackDurationThreshold = 
			"introscope.agent.deep.trace.entrypoint.candidate.stack.threshold";
	/**
	 * new Integer always creates a distinct object, so == against another Integer holding 300000
	 * is false.
	 */
	public static final Integer kEntrypointCandidateStackDurationThresholdDefault = new Integer(300000);
	
	/**
	 * The duration for which a class/method has  been inactive(not seen on the stack). <br>
	 * Default value of 600000ms = 10mins
	 */
	public static final String kEntrypointCandidateInactivityThreshold = 
			"introscope.agent.deep.trace.entrypoint.candidate.inactivity.threshold";
	public static final Integer kEntrypointCandidateInactivityThresholdDefault = new Integer(600000);
	
	/**
	 * The duration for which a class/method  should be present in the CandidateMap to be a pseudo-candidate <br>
	 * Default value of 180000ms = 3mins
	 */
	public static final String kEntrypointPseudoCandidateInstrumentationThreshold = 
			"introscope.agent.deep.trace.entrypoint.pseudocandidate.instrumentation.threshold";
	/**
	 * At 3 minutes, this is shorter than the 5-minute stack threshold and the 10-minute inactivity
	 * threshold.
	 */
	public static final Integer kEntrypointPseudoCandidateInstrumentationThresholdDefault = new Integer(180000);
	
	/**
	 * The number of transactions for a case to be a candidate for auto instrumentation
	 */
	public static final String kEntrypointCandidateTxCount = 
			"introscope.agent.deep.trace.entrypoint.candidate.transaction.count";
	public static final Integer kEntrypointCandidateTxCountDefault = new Integer(100);
	
	/**
	 * The size of the persistence queue - how many entry points can be added to the queue before it is cleared. 
	 * The queue will be cleared every minute.
	 */
	public static final String kPersistenceQueueSize =
			"introscope.agent.deep.persistence.queue.size";
	/**
	 * 50 entries, compared with the 100 trace directives allowed by
	 * kPersistenceTraceDirectivesClampDefault.
	 */
	public static final Integer kPersistenceQueueSizeDefault = new Integer(50);
	
	/**
	 * The maximum number of trace directives in the pbd file.
	 */
	public static final String kPersistenceTraceDirectivesClamp = 
			"introscope.agent.deep.entrypoint.count.max";
	public static final Integer kPersistenceTraceDirectivesClampDefault = new Integer(100);
	
	/**
	 * The maximum number of skip directives in the pbd file.
	 */
	public static final String kPersistenceBlacklistClamp =
			"introscope.agent.deep.entrypoint.blacklist.count.max";
	public static final Integer kPersistenceBlacklistClampDefault = new Integer(50);
	
	/**
	 * Below property is used to decide the polling interval for initialCandidateStatsIChannel
	 */
	public static final String kInitialCandidateProcessorIntervalPropertyKey = "introscope.agent.deep.entrypoint.initial.candidate.processor.intervalSeconds";
	/**
	 * The unit is seconds, as the key name says. Both candidate processors default to 60.
	 */
	public static final int kInitialCandidateProcessorIntervalPropertyDefaultValue = 60;
	
	/**
	 * Below property is used to decide the polling interval for monitoredCandidateStatsIChannel
	 */
	public static final String kMonitoredCandidateProcessorIntervalPropertyKey = "introscope.agent.deep.entrypoint.monitored.candidate.processor.intervalSeconds";
	public static final int kMonitoredCandidateProcessorIntervalPropertyDefaultValue = 60;
	
}
