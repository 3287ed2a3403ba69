/*
 * Holds the agent's intelligent-instrumentation settings in a single enum instance: it registers
 * hot configuration properties with the agent's ConfigurationManager and exposes their current
 * values through getters. init must run first with a non-null agent. It swaps in the agent's
 * feedback channel and configuration manager, and then initProperties registers every property in
 * a fixed order and works out the decision threshold. Many property subclasses override set so
 * that each new value goes into fields of this instance or into static fields of other components:
 * stack elements, the front-end candidate analyzer and the sustainability helper. The decision
 * threshold comes either straight from a non-negative profile value or from the instrumentation
 * level's method count times a method score. Level changes after init recompute that threshold and
 * may schedule LevelChangeExecutor.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.probebuilder.intelligent.analysis.VisibilityGapProcessor;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A single-constant enum, so INSTANCE is the one shared configuration object and all instance
 * fields below belong to it.
 */
public enum IntelligentInstrumentationConfig {
   INSTANCE;

   /**
    * Assigned only by init when it gets a non-null agent, and null until then;
    * initVisibilityGapProcessor checks it before use.
    */
   private IAgent fAgent;
   /**
    * Starts as a local channel so that getModuleFeedbackChannel has something to return before
    * init. init replaces it with the agent's channel, and every property built later reports to
    * that one.
    */
   private IModuleFeedbackChannel fModuleFeedbackChannel = new SimpleModuleFeedbackChannel("Intelligent Instrumentation");
   private Module fModule = new Module("IntelligentInstrumentation");
   /**
    * Null until init; every property registration in initProperties goes through it.
    */
   private ConfigurationManager configManager;

   private IntegerProperty fMaxMethodSize;
   private IntegerProperty fInstrumentationThreshold;
   private BooleanProperty fFullParse;
   private StringSetConfigurationProperty fUninterestingPrefixes;

   private EnumConfigurationProperty fInstrumentationLevel;
   private IntegerProperty fMaxIntelligentInstrumentations;
   private IntegerProperty fReloadedClassesBatchSize;
   private IntegerProperty fReloadedClassesBatchInterval;
   private IntegerProperty fPersistenceClampSize;
   private IntegerProperty fPersistenceTraceDirectivesClampSize;
   private IntegerProperty fPersistenceBlacklistClampSize;
   private IntegerProperty fPersistencyServiceFrequencyInterval;
   private IntegerProperty fMaxTracedDeepComponents;
   private IntegerProperty fMaxTracedConsecutiveDeepComponents;
   private BooleanProperty fDeepTraceSustainabilityMetricsProperty;
   private BooleanProperty fEntryPointSustainabilityMetricsProperty;
   private BooleanProperty fRuntimeVisibilitySustainabilityMetricsProperty;
   private IntegerProperty fBoundaryDetectionThreadPoolSize;
   private BooleanProperty fInstrumentationLevelHotEnable;
   /**
    * Becomes true once the decision-threshold property receives a non-negative value, and nothing
    * in this class resets it. While it is true, the level-based threshold setup in initProperties
    * is skipped.
    */
   private volatile boolean fIsValidDecisionThresholdSetInProfile=false;
   /**
    * Returned by getInstrumentationDecisionThreshold. It stays -1 until the threshold property
    * stores a value or one is derived from the level. volatile makes a write from a property
    * setter visible to later reads on other threads.
    */
   private volatile int fDecisionThresholdValue=-1;
   /**
    * Static level indexes, overwritten together by the level property's set; both start at 0.
    */
   private static int previousInstrumentationLevelInt;
   private static int currentInstrumentationLevelInt;
   /**
    * True when the threshold is derived from the level and false when the profile supplied one.
    * The level property's set checks it before scheduling LevelChangeExecutor.
    */
   private static  boolean startLevelChangeExecutor;
   /**
    * Stays true until init finishes. While it is true, a level change is only noted in Flag and
    * neither recomputes the threshold nor schedules the executor.
    */
   public static Boolean ignoreFlag=true;
   /**
    * Set to true when the level property receives a different value while ignoreFlag is still
    * true.
    */
   public static Boolean Flag=false;

   /**
    * Does nothing for a null agent, which leaves configInitialized false. The channel and manager
    * must be assigned before initProperties, because every property is built with
    * fModuleFeedbackChannel and added to configManager.
    */
   public void init(IAgent agent) {
      if(agent != null) {
         fAgent = agent;
         fModuleFeedbackChannel = fAgent.IAgent_getModuleFeedback();
         configManager = fAgent.IAgent_getConfigurationManager();
         initProperties();
         ignoreFlag=false; // Level changes are applied from now on.
         // Assigned last, so isConfigInitialized reports true only after every property has been
         // registered.
         configInitialized = true;
      }
   }

   /**
    * The order matters. The decision-threshold property is added before the level setup, so
    * fIsValidDecisionThresholdSetInProfile reflects what its set has received so far. Scoring
    * values are applied before the threshold is computed from MethodScoringConfigManager. Because
    * ignoreFlag stays true throughout, no level change can reach isInstrumentationLevelHotEnabled
    * before fInstrumentationLevelHotEnable exists.
    */
   private void initProperties() {
      IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();

      // Default 2000, read through getMaxMethodSize.
      fMaxMethodSize = new IntegerProperty("introscope.agent.deep.instrumentation.maxmethodsize", 2000, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fMaxMethodSize, true);

      // Its set override writes into fDecisionThresholdValue and the profile flag.
      fInstrumentationThreshold = new DecisionThresholdConfigurationProperty(fAgent);
      configManager.add(fInstrumentationThreshold,true);

      fFullParse = new BooleanProperty("introscope.agent.deep.methodscoring.fullparse", IntelligentInstrumentationProperties.kFullParseEnabledDefault, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fFullParse, true);

	   initUninterestingPrefixes(localizer);

	   // Must come before the level threshold is computed, since that computation multiplies by a
	   // score from MethodScoringConfigManager.
	   updateMethodScoringValues();

      /* Init instrumentationthreshold for instrumentation level */
      initInstrumentationThresholdForLevel();
      // Without a valid profile threshold, this derives the initial threshold from the level's
      // current index; otherwise the profile value is kept.
      updateInstrumentationThresholdForLevel();
      setAutoProbeLogging(localizer);

      // Default 10000, read through getMaxIntelligentInstrumentations.
      fMaxIntelligentInstrumentations = new MaxIntelligentInstrumentationsProperty("introscope.agent.deep.instrumentation.max.methods", 10000, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fMaxIntelligentInstrumentations, true);
      // The set overrides of these two properties copy their values into static limits on
      // HighPerformanceIntelligenceStackElement.
      fMaxTracedDeepComponents = new MaxTracedDeepComponentsProperty("introscope.agent.deep.trace.max.components", 1000, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fMaxTracedDeepComponents, true);
      fMaxTracedConsecutiveDeepComponents = new MaxTracedConsecutiveDeepComponentsProperty("introscope.agent.deep.trace.max.consecutive.components", 15, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fMaxTracedConsecutiveDeepComponents, true);
      // Each of the three sustainability properties combines its own value with the global
      // SustainabilityService switch in its set override.
      fDeepTraceSustainabilityMetricsProperty = new DeepTraceSustainabilityMetricsProperty("com.dorratra.introscope.agent.sustainabilitymetrics.deep.trace.enabled", true, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fDeepTraceSustainabilityMetricsProperty, true);
      fEntryPointSustainabilityMetricsProperty = new EntryPointSustainabilityMetricsProperty("com.dorratra.introscope.agent.sustainabilitymetrics.automatic.entry.point.enabled", true, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fEntryPointSustainabilityMetricsProperty, true);
      fRuntimeVisibilitySustainabilityMetricsProperty = new RuntimeVisibilitySustainabilityMetricsProperty("com.dorratra.introscope.agent.sustainabilitymetrics.runtime.visibility.enabled", true, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fRuntimeVisibilitySustainabilityMetricsProperty, true);
      // Values below 1 fail this property's validate.
      fBoundaryDetectionThreadPoolSize = new BoundaryDetectionThreadPoolSize("introscope.agent.boundary.detection.threadpool.size", IntelligentInstrumentationProperties.kBoundaryDetectionThreadPoolSizeDefaultValue, fModuleFeedbackChannel, fModule, localizer);
      configManager.add(fBoundaryDetectionThreadPoolSize, true);

      // The batch size and interval are kept as plain values and read on demand through their
      // getters.
      fReloadedClassesBatchSize = new ReloadedClassesBatchSize("introscope.agent.deep.instrumentation.level.batch.size",
                                                               IntelligentInstrumentationProperties.kReloadedClassesBatchSizeDefault,
                                                               fModuleFeedbackChannel,
                                                               fModule,
                                                               localizer);
      configManager.add(fReloadedClassesBatchSize, true);
      fReloadedClassesBatchInterval = new ReloadedClassesBatchInterval("introscope.agent.deep.instrumentation.level.batch.interval",
                                                                       IntelligentInstrumentationProperties.kReloadedClassesBatchIntervalDefault,
                                                                       fModuleFeedbackChannel,
                                                                       fModule,
                                                                       localizer);
      configManager.add(fReloadedClassesBatchInterval, true);

      fPersistenceClampSize = new PersistenceClampSize("introscope.agent.autopersist.queue.size",
                                             IntelligentInstrumentationProperties.kPersistenceQueueSizeDefaultValue,
                                             fModuleFeedbackChannel,
                                             fModule,
                                             localizer);
      configManager.add(fPersistenceClampSize, true);

      // Its set override caps values at kMaxEntryPointTraceDirectivesHardLimit.
      fPersistenceTraceDirectivesClampSize = new PersistenceTraceDirectivesClampSize("introscope.agent.autopersist.instrumentation.count.max",
                                                                    IntelligentInstrumentationProperties.kPersistenceTraceDirectivesClampDefaultValue,
                                                                    fModuleFeedbackChannel,
                                                                    fModule,
                                                                    localizer);
      configManager.add(fPersistenceTraceDirectivesClampSize, true);

      fPersistenceBlacklistClampSize = new PersistenceBlacklistClampSize("introscope.agent.autopersist.blacklist.count.max",
                                                                    IntelligentInstrumentationProperties.kPersistenceBlacklistClampDefaultValue,
                                                                    fModuleFeedbackChannel,
                                                                    fModule,
                                                                    localizer);
      configManager.add(fPersistenceBlacklistClampSize, true);

      fPersistencyServiceFrequencyInterval = new PersistenceServiceInterval("introscope.agent.autopersist.frequency.interval",
                                                                            IntelligentInstrumentationProperties.kPersistenceServiceFrequencyIntervalDefaultValue,
                                                                            fModuleFeedbackChannel,
                                                                            fModule,
                                                                            localizer);
      configManager.add(fPersistencyServiceFrequencyInterval, true);
      /*
       * Init instrumentation level hot enable config boolean
       */
      fInstrumentationLevelHotEnable = new BooleanProperty("introscope.agent.deep.instrumentation.level.hot.enabled",
                                                            IntelligentInstrumentationProperties.kInstrumentationLevelHotEnableDefault,
                                                            fModuleFeedbackChannel,
                                                            fModule,
                                                            localizer);
      configManager.add(fInstrumentationLevelHotEnable, true);

      // These properties are not kept in fields. Their set overrides forward values into this
      // instance's visibility fields or into FrontEndCandidateAnalyzer.
      configManager.add(new VisibilityProcessorEnableProperty(fAgent), true);
      configManager.add(new VisibilityProcessorIntervalProperty(fAgent), true);
      configManager.add(new FrontendCandidateStackDurationThresholdProperty(fAgent), true);
      configManager.add(new FrontendCandidateInactivityThresholdProperty(fAgent), true);
      configManager.add(new FrontendPseudoCandidateInstrumentationThresholdProperty(fAgent), true);
      configManager.add(new FrontendCandidateTxCountProperty(fAgent), true);
      configManager.add(new InitialCandidateProcessorProperty(fAgent), true);
      configManager.add(new MonitoreCandidateProcessorProperty(fAgent), true);
   }
   /**
    * Passes fAgent, which stays null until init has run with a non-null agent.
    */
   public void initLevelChangeExecutor() {
	      LevelChangeExecutor.startExecutor(fAgent);
	   }
   /**
    * Registers the auto-probe logging switch, default false, and applies it once at registration
    * time.
    */
   private void setAutoProbeLogging(IStringLocalizer localizer){
     BooleanProperty autoProbeLogEnable = new BooleanProperty("introscope.agent.deep.instrumentation.autoprobelog.enabled", false, fModuleFeedbackChannel, fModule, localizer);
     configManager.add(autoProbeLogEnable, true);

     // Read only at this point. The plain BooleanProperty has no set override here, so later
     // changes to this key do not reach ClassSettingsApplier through this class.
     if(autoProbeLogEnable.getBooleanValue()){
       ClassSettingsApplier.setLogIntelligentInstrumentation();
     }
   }

   /**
    * The default set holds only "java". Collections.singleton returns an immutable set, and
    * getUninterestingPrefixes exposes the property.
    */
   private void initUninterestingPrefixes(IStringLocalizer localizer) {

      Set<String> defaultPrefixes = Collections.singleton("java");
	   fUninterestingPrefixes = new StringSetConfigurationProperty(
		   "introscope.agent.deep.instrumentation.custom.prefixes", (Set<String>)defaultPrefixes, null, null, true, false, fModuleFeedbackChannel, fModule, localizer);
	   configManager.add(fUninterestingPrefixes, true);
   }
   /**
    * fInstrumentationLevel is non-null in the first branch, because
    * initInstrumentationThresholdForLevel creates it under the same condition and no property is
    * registered between the two calls.
    */
   private void updateInstrumentationThresholdForLevel() {
      if(!fIsValidDecisionThresholdSetInProfile) {
        //In case, if user changes the LEVEL, then also we need to reset the decision threshold
        updateInstrumentationThresholdFromValue((Integer) fInstrumentationLevel.getValue());
        startLevelChangeExecutor=true;
      }else{
        startLevelChangeExecutor=false;
      }
   }

   /**
    * val indexes kInstrumentationLevelIntMap, so it must be a valid index there. With the default
    * counts, val 1 picks 110, and if getScore(10) returned 4 the threshold becomes 440. A product
    * of zero or less, including an int overflow into negatives, becomes 1, so this path always
    * yields at least 1.
    */
   private void updateInstrumentationThresholdFromValue(int val){
       int instrumentationLevelInt=IntelligentInstrumentationProperties.kInstrumentationLevelIntMap[val];
       int methodCallScore=MethodScoringConfigManager.getScore(10);
       int computedValue=instrumentationLevelInt*methodCallScore;
       fDecisionThresholdValue= computedValue>0?computedValue:1;
   }
   /**
    * Creates the level property and three method-count properties (defaults 150, 110 and 80) and
    * writes the counts into kInstrumentationLevelIntMap slots 0, 1 and 2, so a level index selects
    * its count. The counts are read only here; these IntegerProperty instances have no set
    * override, so later changes to those keys leave the map as it is.
    */
   private void initInstrumentationThresholdForLevel() {
     // Don't process initial intelligent_instrumentation_level if the fDecisionThresholdValue is specified in profile
     if(!fIsValidDecisionThresholdSetInProfile) {
       IStringLocalizer localizer=fAgent.IAgent_getStringLocalizer();
       fInstrumentationLevel=new IntelligentInstrumentationLevelConfigurationProperty(fAgent);
       // The level property is added before the counts are written to the map. Any set it receives
       // now runs while ignoreFlag is true, so it returns before reading the map.
       configManager.add(fInstrumentationLevel, true);
       IntegerProperty levelLow=new IntegerProperty("introscope.agent.deep.instrumentation.level.methods.low", 150, fModuleFeedbackChannel, fModule, localizer);
       IntegerProperty levelMedium=new IntegerProperty("introscope.agent.deep.instrumentation.level.methods.medium", 110, fModuleFeedbackChannel, fModule, localizer);
       IntegerProperty levelHigh=new IntegerProperty("introscope.agent.deep.instrumentation.level.methods.high", 80, fModuleFeedbackChannel, fModule, localizer);
       configManager.add(levelLow, true);
       configManager.add(levelMedium, true);
       configManager.add(levelHigh, true);
       IntelligentInstrumentationProperties.kInstrumentationLevelIntMap[0]=levelLow.getIntegerValue();
       IntelligentInstrumentationProperties.kInstrumentationLevelIntMap[1]=levelMedium.getIntegerValue();
       IntelligentInstrumentationProperties.kInstrumentationLevelIntMap[2]=levelHigh.getIntegerValue();
     }
   }

 /**
  * Static and updated only by the level property's set, so both values are 0 until that set runs.
  */
 public static int getCurrentInstrumentationLevel() {
	   return currentInstrumentationLevelInt;
   }
 public static int getPreviousInstrumentationLevel() {
	   return previousInstrumentationLevelInt;
   }
   /**
    * Default -1. Every value, negatives included, replaces fDecisionThresholdValue, but only a
    * non-negative one raises the profile flag. For example, 0 counts as a valid profile threshold,
    * while -1 overwrites the threshold with -1 and leaves the flag as it was.
    */
   private class DecisionThresholdConfigurationProperty extends IntegerProperty {
     private DecisionThresholdConfigurationProperty(IAgent agent) {
       super("introscope.agent.deep.instrumentation.decisionthreshold",
        -1, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
     }
     @Override
     public void set(Object newValue) {
       int val=((Integer)newValue).intValue();
       fDecisionThresholdValue=val;
       if(val>=0) { // A non-negative threshold from the profile takes precedence over the level
         fIsValidDecisionThresholdSetInProfile=true;
       }
     }
   }

    /**
     * Default index 0, with valid values taken from kInstrumentationLevelValidValues. It tracks
     * the last index in its own value field, which is compared with the incoming one to detect a
     * change.
     */
    private class IntelligentInstrumentationLevelConfigurationProperty extends EnumConfigurationProperty {
        /**
         * Starts at 0, so a first set of 0 counts as no change and returns early.
         */
        volatile int value;

        private IntelligentInstrumentationLevelConfigurationProperty(IAgent agent) {
            super("introscope.agent.deep.instrumentation.level", 0,
                IntelligentInstrumentationProperties.kInstrumentationLevelValidValues, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
          // The previous level is recorded even when the new one turns out equal, in which case
          // both static fields end up with the same value. Going from 0 to 2 leaves previous at 0
          // and current at 2.
          previousInstrumentationLevelInt = value;
          // Assign the value it get from the properties
          this.value = (Integer) newValue;
          currentInstrumentationLevelInt = value;

          // Setting 2 while the value is already 2 leaves the threshold and executor untouched.
          if(value == previousInstrumentationLevelInt) {
        	  return;
          }

          // Before initialization completes, a level change is only recorded
          if(ignoreFlag) {
        	  Flag=true;
        	  return;
          }

          /* update the threshold value, only when the value differs from the old one */
          updateInstrumentationThresholdFromValue(value);

          /* Schedule the executor service for level change */
          if (startLevelChangeExecutor && isInstrumentationLevelHotEnabled()){
              // Scheduled only when the threshold is level-derived and hot level changes are
              // enabled; otherwise the recomputed threshold applies and no executor run starts
              // from here.
              LevelChangeExecutor.scheduleExecutor(fAgent);
          }
        }
    }


   /**
    * For each scoring token's property key, reads the raw string from configManager once, during
    * initProperties. A null or empty string keeps the default and logs its factor. A parsable
    * integer goes to setTokenValue, which returns false when the value is out of range. A string
    * that Integer.valueOf rejects, such as "12a" or " 5", is caught and logged, and the default
    * stays.
    */
   private void updateMethodScoringValues() {
      for (Map.Entry<Integer, String> tokenToPropKeyMapping : MethodScoringConfigManager.getTokenToPropertyKeyMappings()) {
         String propertyKey = tokenToPropKeyMapping.getValue();
         String newValue = configManager.getProperty(propertyKey);
         if (newValue != null && newValue.length() != 0) {
            try {
               int value = Integer.valueOf(newValue).intValue();
               if (!MethodScoringConfigManager.setTokenValue(tokenToPropKeyMapping.getKey().intValue(), value)) {
                  fModuleFeedbackChannel.warn("Out of range value for property " + propertyKey + ", probebuilder will use default.");
               }
               else {
                  fModuleFeedbackChannel.info("Scoring property " + propertyKey + " changed to " + value);
               }
            }
            catch (NumberFormatException e) {
               fModuleFeedbackChannel.warn("Invalid value for property " + propertyKey + ", probebuilder will use default.", e);
            }
         }
         else {
            fModuleFeedbackChannel.info("Scoring property " + propertyKey + " set to default value " + MethodScoringConfigManager.getFactor(tokenToPropKeyMapping.getKey().intValue()));
         }
      }
   }

   /**
    * This getter and the other getters backed by property fields throw NullPointerException before
    * init, since initProperties assigns those fields.
    */
   public int getMaxMethodSize() {
      return fMaxMethodSize.getIntegerValue();
   }

   public boolean isFullParseEnabled() {
      return fFullParse.getBooleanValue();
   }

   public IModuleFeedbackChannel getModuleFeedbackChannel() {
      return fModuleFeedbackChannel;
   }

   /**
    * Returns -1 until a value arrives. After that it returns whichever was written last: the
    * profile value or the level-derived value.
    */
   public int getInstrumentationDecisionThreshold() {
	   return fDecisionThresholdValue;
   }

	/**
	 * Returns the property object itself rather than a snapshot of its current set.
	 */
	public StringSetConfigurationProperty getUninterestingPrefixes() {
		return fUninterestingPrefixes;
	}

   public int getMaxIntelligentInstrumentations() {
      return fMaxIntelligentInstrumentations.getIntegerValue();
   }

   public Module getIntelligentInstrumentationModule() {
      return fModule;
   }

   public ConfigurationManager getConfigManager() {
      return configManager;
   }


   /**
    * Mirrors its value into HighPerformanceIntelligenceStackElement.sMaxCount on every set.
    */
   private static class MaxTracedDeepComponentsProperty extends IntegerProperty
   {
      public MaxTracedDeepComponentsProperty(final String name, final Integer defaultValue, final IModuleFeedbackChannel feedback, final Module module, final IStringLocalizer localizer)
      {
         super(name, defaultValue, feedback, module, localizer);
      }
      @Override
      public void set(final Object newValue)
      {
         super.set(newValue);
         // Reads the value back through getIntegerValue, so the static field receives exactly what
         // super.set stored.
         HighPerformanceIntelligenceStackElement.sMaxCount = getIntegerValue();
      }
      
      /**
       * Accepts any value up to and including 10000, negatives included; larger values fail.
       */
      public boolean validate(final Object value)
      {
         int intVal = ((Integer) value).intValue();
         return intVal <= 10000;
      }
   }

   /**
    * Mirrors its value into
    * HighPerformanceIntelligenceStackElement.sMaxCountSinceLastInvocationData on every set.
    */
   private static class MaxTracedConsecutiveDeepComponentsProperty extends IntegerProperty
   {
      public MaxTracedConsecutiveDeepComponentsProperty(final String name, final Integer defaultValue, final IModuleFeedbackChannel feedback, final Module module, final IStringLocalizer localizer)
      {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue)
      {
         super.set(newValue);
         HighPerformanceIntelligenceStackElement.sMaxCountSinceLastInvocationData = getIntegerValue();
      }
   }

   /**
    * set only delegates to IntegerProperty; consumers read the value through
    * getReloadedClassesBatchSize.
    */
   private static class ReloadedClassesBatchSize extends IntegerProperty {
      public ReloadedClassesBatchSize(final String name,
                                      final Integer defaultValue,
                                      final IModuleFeedbackChannel feedback,
                                      final Module module,
                                      final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue) {
         super.set(newValue);
      }
   }
   /**
    * set only delegates; the value is read through getReloadedClassesBatchInterval.
    */
   private static class ReloadedClassesBatchInterval extends IntegerProperty {
      public ReloadedClassesBatchInterval(final String name,
                                          final Integer defaultValue,
                                          final IModuleFeedbackChannel feedback,
                                          final Module module,
                                          final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue) {
         super.set(newValue);
      }
   }

   /**
    * set only delegates; the value is read through getPersistenceQueueClampSize.
    */
   private static class PersistenceClampSize extends IntegerProperty {
      public PersistenceClampSize(final String name,
                                  final Integer defaultValue,
                                  final IModuleFeedbackChannel feedback,
                                  final Module module,
                                  final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue) {
         super.set(newValue);
      }
   }

   /**
    * Read through getPersistenceTraceDirectivesClampSize; values are capped before they are
    * stored.
    */
   private static class PersistenceTraceDirectivesClampSize extends IntegerProperty {
      public PersistenceTraceDirectivesClampSize(final String name,
                                                 final Integer defaultValue,
                                                 final IModuleFeedbackChannel feedback,
                                                 final Module module,
                                                 final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue) {

         // A value above the hard limit is stored as the limit itself, so limit plus one becomes
         // the limit. Values at or below it, negatives included, pass through unchanged.
         if(( (Integer)newValue).intValue() > IntelligentInstrumentationProperties.kMaxEntryPointTraceDirectivesHardLimit)
         {
            super.set(IntelligentInstrumentationProperties.kMaxEntryPointTraceDirectivesHardLimit);
         } else {
            super.set(newValue);
         }
      }
   }

   /**
    * set only delegates; the value is read through getPersistenceBlacklistClampSize.
    */
   private static class PersistenceBlacklistClampSize extends IntegerProperty {
      public PersistenceBlacklistClampSize(final String name,
                                           final Integer defaultValue,
                                           final IModuleFeedbackChannel feedback,
                                           final Module module,
                                           final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue) {

         super.set(newValue);
      }
   }

   /**
    * set only delegates; the value is read through getPersistencyServiceFrequencyInterval.
    */
   private static class PersistenceServiceInterval extends IntegerProperty {
      public PersistenceServiceInterval(final String name,
                                        final Integer defaultValue,
                                        final IModuleFeedbackChannel feedback,
                                        final Module module,
                                        final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(final Object newValue) {

         super.set(newValue);
      }
   }

   /**
    * Pushes the deep-trace sustainability flag to SustainabilityMetricsHelper as the AND of this
    * property and the global switch.
    */
   private static class DeepTraceSustainabilityMetricsProperty extends BooleanProperty {
      public DeepTraceSustainabilityMetricsProperty(final String name,
                                                    final Boolean defaultValue,
                                                    final IModuleFeedbackChannel feedback,
                                                    final Module module,
                                                    final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(Object newValue)
      {
         super.set(newValue);
         // The global switch is read at the moment of each set. A later change to it is not pushed
         // to SustainabilityMetricsHelper by this class until this property is set again.
         boolean enabled = SustainabilityService.areSustainabilityMetricsEnabled();
         SustainabilityMetricsHelper.setDeepTraceSustainabilityEnabled(enabled && getBooleanValue());
      }
   }

   /**
    * Same pattern as the deep-trace property, but for automatic entry-point sustainability
    * metrics.
    */
   private static class EntryPointSustainabilityMetricsProperty extends BooleanProperty {
      public EntryPointSustainabilityMetricsProperty(final String name,
                                                    final Boolean defaultValue,
                                                    final IModuleFeedbackChannel feedback,
                                                    final Module module,
                                                    final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(Object newValue)
      {
         super.set(newValue);
         boolean enabled = SustainabilityService.areSustainabilityMetricsEnabled();
         SustainabilityMetricsHelper.setEntryPointSustainabilityEnabled(enabled && getBooleanValue());
      }
   }

   /**
    * Same pattern, for runtime visibility sustainability metrics.
    */
   private static class RuntimeVisibilitySustainabilityMetricsProperty extends BooleanProperty {
      public RuntimeVisibilitySustainabilityMetricsProperty(final String name,
                                                    final Boolean defaultValue,
                                                    final IModuleFeedbackChannel feedback,
                                                    final Module module,
                                                    final IStringLocalizer localizer) {
         super(name, defaultValue, feedback, module, localizer);
      }

      @Override
      public void set(Object newValue)
      {
         super.set(newValue);
         boolean enabled = SustainabilityService.areSustainabilityMetricsEnabled();
         SustainabilityMetricsHelper.setRuntimeVisibilitySustainabilityEnabled(enabled && getBooleanValue());
      }
   }


   /**
    * Pool size read through getBoundaryDetectionThreadPoolSize; validate rejects 0 and negatives.
    */
   private static class BoundaryDetectionThreadPoolSize extends IntegerProperty
   {
      public BoundaryDetectionThreadPoolSize(final String name, final Integer defaultValue, final IModuleFeedbackChannel feedback, final Module module, final IStringLocalizer localizer)
      {
         super(name, defaultValue, feedback, module, localizer);
      }

      public boolean validate(final Object value)
      {
         int intVal = ((Integer) value).intValue();
         return intVal >= 1;
      }

      @Override
      public void set(final Object newValue)
      {
         super.set(newValue);
      }
   }

   /**
    * Recomputed on every call, so it reflects the current global switch, unlike the flag pushed to
    * SustainabilityMetricsHelper at set time.
    */
   public boolean isDeepTraceSustainabilityMetricsEnabled()
   {
      boolean enabled = SustainabilityService.areSustainabilityMetricsEnabled();
      return enabled && fDeepTraceSustainabilityMetricsProperty.getBooleanValue();
   }

   /**
    * Called from the level property's set only after ignoreFlag is cleared, by which time this
    * field has been created.
    */
   public boolean isInstrumentationLevelHotEnabled(){
	   return fInstrumentationLevelHotEnable.getBooleanValue();
   }

   public Integer getReloadedClassesBatchSize() { return fReloadedClassesBatchSize.getIntegerValue(); }

   public Integer getReloadedClassesBatchInterval() { return fReloadedClassesBatchInterval.getIntegerValue(); }

   public Integer getPersistenceQueueClampSize() { return fPersistenceClampSize.getIntegerValue(); }

   public Integer getPersistenceTraceDirectivesClampSize() { return fPersistenceTraceDirectivesClampSize.getIntegerValue(); }

   public Integer getPersistenceBlacklistClampSize() { return fPersistenceBlacklistClampSize.getIntegerValue(); }

   public Integer getPersistencyServiceFrequencyInterval() { return fPersistencyServiceFrequencyInterval.getIntegerValue(); }

   public Integer getBoundaryDetectionThreadPoolSize() { return fBoundaryDetectionThreadPoolSize.getIntegerValue(); }

   /**
    * Filled by VisibilityProcessorEnableProperty; initVisibilityGapProcessor reads it as the
    * behaviour's initial enable state.
    */
   private boolean bVisibilityProcessorEnabled;
   /**
    * Interval in minutes, converted to milliseconds by multiplying by 60 * 1000.
    */
   private int fVisibilityProcessInterval;
   /**
    * Null until initVisibilityGapProcessor registers the processor. Until then, property changes
    * only update the two fields above.
    */
   private IRegisteredBehavior fVisibilityProcessorBehaviour;

   /**
    * Registers a VisibilityGapProcessor on fAgent's config heartbeat, using the enable flag and
    * interval the properties last stored; it does nothing before init has set fAgent. For example,
    * 5 minutes gives 300000 ms. The int arithmetic overflows for intervals above 35791 minutes.
    */
   public void initVisibilityGapProcessor(final IAgent agent, final Module module)
   {
      if (fAgent != null)
      {
         int interval = fVisibilityProcessInterval * 60 * 1000;
         fVisibilityProcessorBehaviour = fAgent.IAgent_getConfigHeartbeat().addBehavior(new VisibilityGapProcessor(fAgent, module), "VisibilityGapProcessor", bVisibilityProcessorEnabled, interval, false);
      }
   }
   
   /**
    * True only after init has completed with a non-null agent.
    */
   private boolean configInitialized;
   public boolean isConfigInitialized()
   {
      return configInitialized;
   }

   /**
    * set stores the flag in bVisibilityProcessorEnabled rather than through super.set. It forwards
    * the flag to HighPerformanceIntelligenceStackElement and, once the processor is registered, to
    * its heartbeat behaviour.
    */
   final class VisibilityProcessorEnableProperty extends BooleanConfigurationProperty
   {
      private VisibilityProcessorEnableProperty(final IAgent agent)
      {
         super("introscope.agent.deep.instrumentation.visibility.processor.enabled", IntelligentInstrumentationProperties.kVisibilityProcessorEnableDefault, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
      }

      public void set(final Object newValue)
      {
         bVisibilityProcessorEnabled = (Boolean) newValue;
         HighPerformanceIntelligenceStackElement.setIsVisibilityGapProcessorEnabled(bVisibilityProcessorEnabled);

         if (fVisibilityProcessorBehaviour != null)
            fVisibilityProcessorBehaviour.IRegisteredBehavior_setEnableState(bVisibilityProcessorEnabled);
      }
   }

   /**
    * set stores the minutes in fVisibilityProcessInterval. After registration it also updates the
    * running behaviour's period, so 10 becomes 600000 ms.
    */
   final class VisibilityProcessorIntervalProperty extends IntegerConfigurationProperty
   {
      private VisibilityProcessorIntervalProperty(final IAgent agent)
      {
         super("introscope.agent.deep.instrumentation.visibility.processor.interval", IntelligentInstrumentationProperties.kVisibilityProcessorIntervalDefaultValue, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(final Object newValue)
      {
         fVisibilityProcessInterval = (Integer) newValue;

         if (fVisibilityProcessorBehaviour != null)
            fVisibilityProcessorBehaviour.IRegisteredBehavior_setPeriod(fVisibilityProcessInterval * 60 * 1000);
      }
   }

   /**
    * Each front-end candidate property stores its value through super.set and then copies it into
    * a static threshold on FrontEndCandidateAnalyzer.
    */
   final class FrontendCandidateStackDurationThresholdProperty extends IntegerConfigurationProperty
   {
       private FrontendCandidateStackDurationThresholdProperty(IAgent agent) {
         super("introscope.agent.deep.trace.entrypoint.candidate.stack.threshold",
             IntelligentInstrumentationProperties.kEntrypointCandidateStackDurationThresholdDefault, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
         super.set(newValue);
         FrontEndCandidateAnalyzer.fFrontendCandidateStallThreshold = ((Integer)newValue).intValue();
      }
   }

   final class FrontendCandidateInactivityThresholdProperty extends IntegerConfigurationProperty
   {
       private FrontendCandidateInactivityThresholdProperty(IAgent agent) {
         super("introscope.agent.deep.trace.entrypoint.candidate.inactivity.threshold",
             IntelligentInstrumentationProperties.kEntrypointCandidateInactivityThresholdDefault, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
         super.set(newValue);
         FrontEndCandidateAnalyzer.fFrontendCandidateInactivityThreshold = ((Integer)newValue).intValue();
      }
   }

   final class FrontendPseudoCandidateInstrumentationThresholdProperty extends IntegerConfigurationProperty
   {
       private FrontendPseudoCandidateInstrumentationThresholdProperty(IAgent agent) {
         super("introscope.agent.deep.trace.entrypoint.pseudocandidate.instrumentation.threshold",
             IntelligentInstrumentationProperties.kEntrypointPseudoCandidateInstrumentationThresholdDefault, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
         super.set(newValue);
         FrontEndCandidateAnalyzer.fPseudoCandidateInstrumentationTimeThreshold = ((Integer)newValue).intValue();
      }
   }

   final class FrontendCandidateTxCountProperty extends IntegerConfigurationProperty
   {
       private FrontendCandidateTxCountProperty(IAgent agent) {
         super("introscope.agent.deep.trace.entrypoint.candidate.transaction.count",
             IntelligentInstrumentationProperties.kEntrypointCandidateTxCountDefault, fModuleFeedbackChannel, fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
         super.set(newValue);
         FrontEndCandidateAnalyzer.sFrontendCandidateTxCountThreshold = ((Integer)newValue).intValue();
      }
   }

   /**
    * Default 60 seconds, reported on the agent's feedback channel. set hands the interval straight
    * to FrontEndCandidateAnalyzer rather than storing it via super.set.
    */
   final class InitialCandidateProcessorProperty extends IntegerConfigurationProperty
   {
       private InitialCandidateProcessorProperty(IAgent agent) {
         super("introscope.agent.deep.entrypoint.initial.candidate.processor.intervalSeconds",
             Integer.valueOf(60), "Entry Point Detection Feature - frequency at which initial candidate processor will be executed", "", false, false, agent.IAgent_getModuleFeedback(), fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
         FrontEndCandidateAnalyzer.setInitialCandidateProcessorInterval(((Integer)newValue).intValue());

      }
   }

   /**
    * Same pattern as the initial-candidate property, but sets the monitored-candidate processor
    * interval.
    */
   final class MonitoreCandidateProcessorProperty extends IntegerConfigurationProperty
   {
       private MonitoreCandidateProcessorProperty(IAgent agent) {
         super("introscope.agent.deep.entrypoint.monitored.candidate.processor.intervalSeconds",
             Integer.valueOf(60), "Entry Point Detection Feature - frequency at which monitored candidate processor will be executed", "", false, false, agent.IAgent_getModuleFeedback(), fModule, agent.IAgent_getStringLocalizer());
      }

      @Override
      public void set(Object newValue) {
         FrontEndCandidateAnalyzer.setMonitoredCandidateProcessorInterval(((Integer)newValue).intValue());
      }
   }

   /**
    * True once any non-negative decision threshold has been received; stays true afterwards.
    */
   public boolean isValidDecisionThresholdSet() {
	   return fIsValidDecisionThresholdSetInProfile;
   }
}
