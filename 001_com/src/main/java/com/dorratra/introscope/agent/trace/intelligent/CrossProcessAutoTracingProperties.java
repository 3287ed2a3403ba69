/*
 * Holds the keys and defaults for the three hot properties that
 * CrossProcessAutoTracingConfiguration registers: the enabled flag, the downstream clamp
 * multiplier and the cache use percent.
 */
package com.dorratra.introscope.agent.trace.intelligent;

/**
 * Contains property name constants related to cross process auto tracing.
 */
public class CrossProcessAutoTracingProperties {

    public static final String CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_KEY = "introscope.agent.deep.automatic.trace.crossprocess.enabled";
    public static final boolean CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_DEFAULT_VALUE = true;

    /**
     * This default of 10 matches the initial value of fCrossProcessDownstreamClampMultiplier in
     * CrossProcessAutoTracingConfiguration.
     */
    public static final String CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_KEY = "introscope.agent.deep.automatic.trace.crossprocess.downstream.clamp.multiplier";
    public static final int CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_DEFAULT_VALUE = 10;

    /**
     * This default of 50 matches that class's initial fCrossProcessCacheUserPercent.
     */
    public static final String CROSS_PROCESS_CACHE_IN_USE_PERCENT_PROPERTY = "introscope.agent.deep.automatic.trace.crossprocess.downstream.cache.percent";
    public static final int CROSS_PROCESS_CACHE_IN_USE_PERCENT_DEFAULT = 50;

}
