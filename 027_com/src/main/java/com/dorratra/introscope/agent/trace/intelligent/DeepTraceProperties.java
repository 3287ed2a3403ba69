/*
 * Holds the configuration keys and default values that DeepTraceConfigurations.init uses to build
 * its hot properties. Each key is a string property name, and most are paired with a constant that
 * supplies that property's default.
 */
package com.dorratra.introscope.agent.trace.intelligent;

public class DeepTraceProperties
{
    // Deep Tracing Feature
    public static final String kDeepTracingEnabledProperty   =   "introscope.agent.deep.trace.enabled";

    /**
     * Unlike the other keys this one is not final, so it can be reassigned at run time.
     */
    public static String kDeepStallSnapshotProperty = "introscope.agent.deep.stallsnapshot.enabled";


    public static final String kErrorReportingFeatureEnableProperty   =   "introscope.agent.deep.errorsnapshot.enable";

    public static final String kAutomaticTraceClampProperty = "introscope.agent.deep.automatic.trace.clamp";
    /**
     * Passed by init as the default for the AutoTracingClampProperty.
     */
    public static final int kAutomaticTraceClampDefaultValue = 10;

    public static final String kAutomaticTraceEnabledProperty = "introscope.agent.deep.automatic.trace.enabled";
    /**
     * init builds the auto-trace-enabled property with a literal true, so changing this constant
     * does not change that property's default.
     */
    public static final boolean kAutomaticTraceEnabledDefaultValue = true;
    
    public static final String kDiscoveryTraceEnabledProperty = "introscope.agent.auto.discovery.trace.enabled";
    /**
     * init also passes a literal true for the discovery property rather than this constant.
     */
    public static final boolean kDiscoveryTraceEnabledDefaultValue = true;

    public static final String kComponentThresholdForAutoTraceTriggerPropertyKey = "introscope.agent.deep.automatic.trace.component.thresholdseconds";
    public static final long kComponentThresholdForAutoTraceTriggerPropertyDefaultValue = 5L;//in seconds    

    /**
     * Its default of 25 is written as a literal in init; no constant for it is defined here.
     */
    public static final String kMaxExceptionsCollectedProperty = "introscope.agent.deep.errors.max.collected";
    
    /**
     * These two defaults seed both the properties and the static visibility-gap fields in
     * DeepTraceConfigurations.
     */
    public final static int kVisibilityGapAbsoluteThresholdDefault = 10;
    public final static int kVisibilityGapPercentThresholdDefault = 3;

    /**
     * This is the key string passed to the percent-threshold property, despite the constant's
     * name.
     */
    public final static String kVisibilityGapPercentThresholdDefaultProperty = "introscope.agent.deep.trace.visibility.percent.threshold";

    public final static String kVisibilityGapAbsoluteThresholdDefaultProperty = "introscope.agent.deep.trace.visibility.absolute.threshold";

    public final static String kAutotraceCrossprocessWorkerFrequency = "introscope.agent.deep.automatic.trace.crossprocess.worker.frequency";
    /**
     * Each crossprocess key below is paired with the default that init passes to its property
     * class.
     */
    public final static int kAutotraceCrossprocessWorkerFrequencyDefault = 3750;

    public final static String kAutotraceCrossprocessCacheStacksLimit = "introscope.agent.deep.automatic.trace.crossprocess.transactions.cache.max";
    public final static int kAutotraceCrossprocessCacheStacksLimitDefault = 100;

    public final static String kAutotraceCrossprocessUpstreamTimeout = "introscope.agent.deep.automatic.trace.crossprocess.upstream.timeout";
    public final static int kAutotraceCrossprocessUpstreamTimeoutDefault = 300000;

    public final static String kAutotraceCrossprocessDownstreamGuidClamp = "introscope.agent.deep.automatic.trace.crossprocess.downstream.guid.clamp";
    public final static int kAutotraceCrossprocessDownstreamGuidClampDefault = 100;

}
