/*
 * Holds the configuration keys and default values that DeepTraceConfigurations uses to build its
 * hot properties. Most keys are paired with a default constant here, but a few defaults are
 * written as literals where the property is created.
 */
package com.dorratra.introscope.agent.trace.intelligent;

public class DeepTraceProperties {
    /**
     * Its default, kDeepTracingEnabledDefaultValue, is declared in DeepTraceConfigurations rather
     * than here.
     */
    public static final String kDeepTracingEnabledProperty = "introscope.agent.deep.trace.enabled";
    public static String kDeepStallSnapshotProperty = "introscope.agent.deep.stallsnapshot.enabled";
    
    /**
     * Has no default constant; DeepTraceConfigurations passes true directly.
     */
    public static final String kErrorReportingFeatureEnableProperty = "introscope.agent.deep.errorsnapshot.enable";

    public static final String kAutomaticTraceClampProperty = "introscope.agent.deep.automatic.trace.clamp";
    /**
     * The default is 10, while the priority clamp below defaults to 200, twenty times as many.
     */
    public static final int kAutomaticTraceClampDefaultValue = 10;

    public static final String kAutomaticPriorityTraceClampProperty = "introscope.agent.deep.automatic.trace.priority.clamp";
    public static final int kAutomaticPriorityTraceClampDefaultValue = 200;
    
    public static final String kAutomaticTraceEnabledProperty = "introscope.agent.deep.automatic.trace.enabled";
    public static final boolean kAutomaticTraceEnabledDefaultValue = true;

    public static final String kDiscoveryTraceEnabledProperty = "introscope.agent.auto.discovery.trace.enabled";
    public static final boolean kDiscoveryTraceEnabledDefaultValue = true;

    public static final String kAutomaticTraceDetailedProperty = "introscope.agent.deep.automatic.trace.detailed.reason";
    public static final boolean kAutomaticTraceDetailedDefaultValue = false;
    
    public static final String kComponentThresholdForAutoTraceTriggerPropertyKey = "introscope.agent.deep.automatic.trace.component.thresholdseconds";
    /**
     * Read in seconds, per the description the property is created with; validation there rejects
     * negative values.
     */
    public static final long kComponentThresholdForAutoTraceTriggerPropertyDefaultValue = 5;
    
    /**
     * Its default of 25 is a literal in DeepTraceConfigurations, not a constant here.
     */
    public static final String kMaxExceptionsCollectedProperty = "introscope.agent.deep.errors.max.collected";
    /**
     * Defaults for the absolute (10) and percent (3) visibility-gap thresholds; despite the
     * DefaultProperty suffix, the two String constants that follow are the property keys.
     */
    public static final int kVisibilityGapAbsoluteThresholdDefault = 10;
    public static final int kVisibilityGapPercentThresholdDefault = 3;
    public static final String kVisibilityGapPercentThresholdDefaultProperty = "introscope.agent.deep.trace.visibility.percent.threshold";
    public static final String kVisibilityGapAbsoluteThresholdDefaultProperty = "introscope.agent.deep.trace.visibility.absolute.threshold";
    public static final String kVisibilityGapFragmentsEnabledProperty = "introscope.agent.deep.trace.visibility.fragments.enabled";
    /**
     * Visibility-gap fragments stay off unless the property is set to true.
     */
    public static final boolean kVisibilityGapFragmentsEnabledDefault = false;

    // Auto-tracing cross process, high performance tracer properties
    public static final String kAutotraceCrossprocessWorkerFrequency = "introscope.agent.deep.automatic.trace.crossprocess.worker.frequency";
	public static final int kAutotraceCrossprocessWorkerFrequencyDefault = 3750 ;
	
    public static final String kAutotraceCrossprocessCacheStacksLimit = "introscope.agent.deep.automatic.trace.crossprocess.transactions.cache.max";
    /**
     * Each cross-process default is passed with its key to the matching Autotrace property class
     * in DeepTraceConfigurations.
     */
    public static final int kAutotraceCrossprocessCacheStacksLimitDefault = 100;
    
    public static final String kAutotraceCrossprocessUpstreamTimeout = "introscope.agent.deep.automatic.trace.crossprocess.upstream.timeout" ;
    public static final int kAutotraceCrossprocessUpstreamTimeoutDefault = 300000;
    
    public static final String kAutotraceCrossprocessDownstreamGuidClamp = "introscope.agent.deep.automatic.trace.crossprocess.downstream.guid.clamp";
    public static final int kAutotraceCrossprocessDownstreamGuidClampDefault = 100;
    
}
