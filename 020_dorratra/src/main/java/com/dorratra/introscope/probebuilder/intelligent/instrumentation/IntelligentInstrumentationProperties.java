package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

/**
 * Property keys and their defaults. Several defaults below are public static but not final, so any
 * code can reassign them.
 */
public class IntelligentInstrumentationProperties {

            /** Max method size - the max size of a method that we will auto-instrument.  If a methods
            *   byte code size is larger than this value, we will not auto-instrument it.
            */
             
           public static final String kMaxMethodSizeKey = "introscope.agent.deep.instrumentation.maxmethodsize";
           /**
            * In IntelligentInstrumentationDecider this is compared with the length of the method's
            * bytecode array. A method of exactly 2000 bytes is not treated as large.
            */
           public static final int kMaxMethodSizeDefaultValue = 2000;
          
           /** The instrumentation level property   default value is low.*/  

           public static final String kInstrumentationLevel="introscope.agent.deep.instrumentation.level";
          
           /**
            * Index 0 selects "low" in kInstrumentationLevelValidValues.
            */
           public static final int kInstrumentationLevelDefaultValue = 0;
          
           /** The valid values of the instrumentation level property, indexed by level */
           public static String[] kInstrumentationLevelValidValues  = {"low", "medium", "high"};
          
           /** The instrumentation-level-method count property for the low level */
          
           public static final String kInstrumentationLevelMethodCountLow="introscope.agent.deep.instrumentation.level.methods.low";
          
           /** The instrumentation-level-method count property for the high level */
          
           public static final String kInstrumentationLevelMethodCountHigh="introscope.agent.deep.instrumentation.level.methods.high";
          
           /** The instrumentation-level-method count property for the medium level */
          
           public static final String kInstrumentationLevelMethodCountMedium="introscope.agent.deep.instrumentation.level.methods.medium";
          
           /** The default number of methods instrumented at low level is 150*/      
          
           public static final int kInstrumentationLevelMethodCountLowDefault = 150;
           
           /** The default number of methods instrumented at medium level is 110*/
          
           public static final int kInstrumentationLevelMethodCountMediumDefault= 110;
          
           /** The default number of methods instrumented at high level is 80*/
          
           public static final int kInstrumentationLevelMethodCountHighDefault= 80;
          
           /** This is an integer array representing the contents in the kInstrumentationLevelValidValues array*/
           public static int[] kInstrumentationLevelIntMap = {
               kInstrumentationLevelMethodCountLowDefault,
               kInstrumentationLevelMethodCountMediumDefault,
               kInstrumentationLevelMethodCountHighDefault};
          
           /**
            *  This parameter controls the 'maximum number of intelligent instrumentations' the agent can carry out,
            *  counted as the number of instrumented methods.
            */ 
           public static final String kMaxIntelligentInstrumentationsKey = "introscope.agent.deep.instrumentation.max.methods";
           public static final int kMaxIntelligentInstrumentationsDefaultValue = 10000;
           /**
            * The default equals this hard limit, so the default is already the maximum.
            */
           public static final int kMaxIntelligentInstrumentationsHardLimit = 10000;
          
          /**
           *  This parameter controls the 'maximum number of deep trace components' the agent can generate.
           */
           public static final String kMaxTracedDeepComponentsKey = "introscope.agent.deep.trace.max.components";
           public static final int kMaxTracedDeepComponentsDefaultValue = 1000;
           /**
            * The default of 1000 sits below this hard limit of 10000.
            */
           public static final int kMaxTracedDeepComponentsHardLimit = 10000;
          
          
          /**
           * This property is used to control the number of consecutive (immediate) children that the agent will trace.
           */
           public static final String kMaxTracedConsecutiveDeepComponentsKey = "introscope.agent.deep.trace.max.consecutive.components";
           public static final int kMaxTracedConsecutiveDeepComponentsDefaultValue= 15;
          
           /** This is the hot-property controlling the sustainability metrics for the Intelligent Instrumentation for Deep Trace. */
           public static final String kDeepTraceSustainabilityMetricsPropertyKey = "com.dorratra.introscope.agent.sustainabilitymetrics.deep.trace.enabled";
           public static final boolean kDeepTraceSustainabilityMetricsPropertyValue= true;
          
          /** This is the hot-property controlling the sustainability metrics for the Intelligent Instrumentation for automatic entry points. */
           public static final String kEntryPointSustainabilityMetricsPropertyKey = "com.dorratra.introscope.agent.sustainabilitymetrics.automatic.entry.point.enabled";
           public static final boolean kEntryPointSustainabilityMetricsPropertyValue= true;
          
          /** This is the hot-property controlling the sustainability metrics for the Intelligent Instrumentation visibility. */
           public static final String kRuntimeVisibilitySustainabilityMetricsPropertyKey = "com.dorratra.introscope.agent.sustainabilitymetrics.runtime.visibility.enabled";
           public static final boolean kRuntimeVisibilitySustainabilityMetricsPropertyValue= true;
          
          /**
           * This is the property that controls the threshold that needs to be reached before a method is instrumented.<br/>
           * For example if we want to set the threshold for a method to be instrumented as 5, we can set the following property<br/><br/>
           * {@code introscope.agent.deep.instrumentation.decisionthreshold=5}
           */
          public static final String kInstrumentationDecisionThresholdKey = "introscope.agent.deep.instrumentation.decisionthreshold";
          public static final int kInstrumentationDecisionThresholdDefaultValue = -1;

          /**
           * Custom package prefixes that are excluded from auto-instrumentation.
           */
          public static final String kUninterestingPrefixesKey = "introscope.agent.deep.instrumentation.custom.prefixes";
          public static final String kUninterestingPrefixesDefaultValue = "java";

          /**
           * This is the property that dictates if we want to write the intelligent instrumentations made
           * to the agent logs.
           */
          public static final String kLogInstrumentationInAutoProbeLogsKey = "introscope.agent.deep.instrumentation.autoprobelog.enabled";

            
            /**
             * This property is used to determine whether the method should be fully parsed for scoring.
             * Valid values - true/false
             * default - true
             */
             public static final String kFullParseEnabledKey = "introscope.agent.deep.methodscoring.fullparse";
             /**
              * This default is not final.
              */
             public static boolean kFullParseEnabledDefault = true;
             
             /**
              * This property is used to determine whether the Intelligent Instrumentation Level Properties are dynamically handled by the agent or not.
              * Valid values - true/false
              * default - true
              */
             
             public static final String kInstrumentationLevelHotEnable="introscope.agent.deep.instrumentation.level.hot.enabled";
             public static boolean kInstrumentationLevelHotEnableDefault= true;
             
             public static final String kReloadedClassesBatchSize=
                 "introscope.agent.deep.instrumentation.level.batch.size";
             /**
              * The batch size and batch interval defaults are not final.
              */
             public static int kReloadedClassesBatchSizeDefault = 5;
             
             public static final String kReloadedClassesBatchInterval= 
                 "introscope.agent.deep.instrumentation.level.batch.interval";
             public static int kReloadedClassesBatchIntervalDefault = 2;
             
             /**
              * Hard limit on the number of entry point trace directives that can be persisted.
              */
             public static int kMaxEntryPointTraceDirectivesHardLimit = 250;    
             
             /**
              * This property is used to determine whether the Runtime Visibility should
              * be disabled or enabled when the agent is started.
              * Valid values - true/false
              * default - true
              */
             public static final String kVisibilityProcessorEnable = "introscope.agent.deep.instrumentation.visibility.processor.enabled";
             /**
              * Autoboxed to Boolean.TRUE.
              */
             public static final Boolean kVisibilityProcessorEnableDefault = true;

             /**
              * This property is used to determine the runtime visibility/IntelligentInstrumentation processor 
              * interval.
              */
             public static final String kVisibilityProcessorInterval = "introscope.agent.deep.instrumentation.visibility.processor.interval";
             public static final Integer kVisibilityProcessorIntervalDefaultValue= 240;

             /**
              * Maximum class file size in bytes (1M).
              */
             public static final int kMaxClassFileSizeInBytes = 1048576;

             public static final String kEntrypointCandidateStackDurationThreshold = "introscope.agent.deep.trace.entrypoint.candidate.stack.threshold";
             public static final Integer kEntrypointCandidateStackDurationThresholdDefault= 300000;

             public static final String kEntrypointCandidateInactivityThreshold = "introscope.agent.deep.trace.entrypoint.candidate.inactivity.threshold";
             public static final Integer kEntrypointCandidateInactivityThresholdDefault= 600000;

             public static final String kEntrypointPseudoCandidateInstrumentationThreshold = "introscope.agent.deep.trace.entrypoint.pseudocandidate.instrumentation.threshold";
             public static final Integer kEntrypointPseudoCandidateInstrumentationThresholdDefault= 180000;

             public static final String kEntrypointCandidateTxCount = "introscope.agent.deep.trace.entrypoint.candidate.transaction.count";
             public static final Integer kEntrypointCandidateTxCountDefault= 100;

             /**
              *  This property is used by the FilePersistenceService to limit the size of the pending directive queue.
              */
             public static final String kPersistenceQueueSizeKey = "introscope.agent.autopersist.queue.size";
             /**
              * FilePersistenceService refuses new keys once its pending count reaches this value.
              * Because the check is ">=", with no concurrent callers at most 50 distinct requests
              * wait.
              */
             public static final Integer kPersistenceQueueSizeDefaultValue= 50;

             /**
              * This Property is used by the FilePersistenceService to limit the number of instrumented methods already recorded in the PBD file.
              */
             public static final String kPersistenceTraceDirectivesClampKey = "introscope.agent.autopersist.instrumentation.count.max";
             /**
              * New keys are refused once the PBD file already records this many instrumented
              * methods, that is, when the count is 60 or more.
              */
             public static final Integer kPersistenceTraceDirectivesClampDefaultValue= 60;

             /**
              * This constant sets the clamp limit of the blacklist count.
              */
             public static final String kPersistenceBlacklistClampKey = "introscope.agent.autopersist.blacklist.count.max";
             public static final Integer kPersistenceBlacklistClampDefaultValue= 50;

             /**
              * This constant is used to set the frequency interval for the persistency service
              */
             public static final String kPersistencyServiceFrequencyIntervalKey = "introscope.agent.autopersist.frequency.interval";
             public static final Integer kPersistenceServiceFrequencyIntervalDefaultValue= 60;

             /**
              * This constant is used to set the size of the boundary detection threadpool.
              * Default Value = 1
              */
             public static final String kBoundaryDetectionThreadPoolSizeKey = "introscope.agent.boundary.detection.threadpool.size";
             public static final Integer kBoundaryDetectionThreadPoolSizeDefaultValue= 1;
			 
			 
    	     public static final String kInitialCandidateProcessorIntervalPropertyKey = "introscope.agent.deep.entrypoint.initial.candidate.processor.intervalSeconds";
    		 /**
    		  * Both candidate-processor intervals are in seconds, as their keys say.
    		  */
    		 public static final int kInitialCandidateProcessorIntervalPropertyDefaultValue = 60; // Seconds
    		 
    		 public static final String kMonitoredCandidateProcessorIntervalPropertyKey = "introscope.agent.deep.entrypoint.monitored.candidate.processor.intervalSeconds";
    		 public static final int kMonitoredCandidateProcessorIntervalPropertyDefaultValue = 60; // Seconds
			
		
}
