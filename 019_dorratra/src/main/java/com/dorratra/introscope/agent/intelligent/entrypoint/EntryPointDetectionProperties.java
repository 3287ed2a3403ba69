/*
 * Holds the configuration keys and default values for entry point detection.
 * EntryPointDetectionConfiguration imports them statically and uses each key with its default when
 * it builds the matching property. Comma-separated defaults are split into sets by that class, and
 * the numeric defaults become the starting values of its volatile fields.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

public class EntryPointDetectionProperties {
    public static final String ENTRYPOINT_DETECTION_ENABLED_PROPERTY_KEY = "introscope.agent.deep.entrypoint.enabled";
    /**
     * Detection is on by default; turning it off through the property also sets the
     * instrumentation bit in EntryPointDetectionConfiguration.
     */
    public static final boolean ENTRYPOINT_DETECTION_ENABLED_PROPERTY_DEFAULT_VALUE = true;
    public static final String ENTRYPOINT_DETECTION_SKIP_METHOD_NAMES_PROPERTY_KEY = "introscope.agent.deep.entrypoint.rules.skip.methodNames";
    /**
     * Split on commas, this gives two method names, "<init>" and "run".
     */
    public static final String ENTRYPOINT_DETECTION_SKIP_METHOD_NAMES_PROPERTY_DEFAULT_VALUE = "<init>,run";
    public static final String ENTRYPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_KEY = "introscope.agent.deep.entrypoint.rules.skip.pkgs.essential";
    /**
     * Seven comma-separated package names, parsed into the essential skip set.
     */
    public static final String ENTRYPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_DEFAULT_VALUE = "com.ca,com.dorratra,java,javax,sun,com.sun,oracle.jdbc";
    public static final String ENTRYPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_KEY = "introscope.agent.deep.entrypoint.skip.pkgs";
    public static final String ENTRYPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_DEFAULT_VALUE = "";
    public static final String ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_PROPERTY_KEY = "introscope.agent.deep.entrypoint.rules.interesting.methodNames";
    public static final String ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_PROPERTY_DEFAULT_VALUE = "";
    /**
     * Always merged into the interesting method names by EntryPointDetectionConfiguration, in the
     * default as well as in any configured value.
     */
    public static final String ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_DEAFULT_LIST = "onReceive,onMessage";
    public static final String ENTRYPOINT_DETECTION_APP_PACKAGES_PROPERTY_KEY = "introscope.agent.deep.entrypoint.rules.app.pkgs";
    public static final String ENTRYPOINT_DETECTION_APP_PACKAGES_PROPERTY_DEFAULT_VALUE = "";
    public static final String ENTRYPOINT_DETECTION_INCLUDE_BOTTOM_PERCENT_PROPERTY_KEY = "introscope.agent.deep.entrypoint.rules.include.bottomPercent";
    /**
     * Both the include and the skip percentages default to 50 and are read through a float
     * property.
     */
    public static final float ENTRYPOINT_DETECTION_INCLUDE_BOTTOM_PERCENT_PROPERTY_DEFAULT_VALUE = 50f;
    public static final String ENTRYPOINT_DETECTION_SKIP_TOP_PERCENT_PROPERTY_KEY = "introscope.agent.deep.entrypoint.rules.skip.topPercent";
    public static final float ENTRYPOINT_DETECTION_SKIP_TOP_PERCENT_PROPERTY_DEFAULT_VALUE = 50f;
    public static final String ENTRYPOINT_DETECTION_MAX_RULES_PROPERTY_KEY = "introscope.agent.deep.entrypoint.max.rules";
    public static final int ENTRYPOINT_DETECTION_MAX_RULES_PROPERTY_DEFAULT_VALUE = 50;
    public static final String ENTRYPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_KEY = "introscope.agent.deep.entrypoint.log.stackTrace.enabled";
    public static final boolean ENTRYPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_DEFAULT_VALUE = true;
    public static final String ENTRYPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_INTERVAL_PROPERTY_KEY = "introscope.agent.deep.entrypoint.stackTraces.record.limitPerInterval";
    /**
     * At most five recordings per interval by default; the value is also passed to
     * StackTraceRecordingController.
     */
    public static final int ENTRYPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_INTERVAL_PROPERTY_DEFAULT_VALUE = 5;
    public static final String ENTRYPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_KEY = "introscope.agent.deep.entrypoint.stackTraces.record.waitInterval";
    /**
     * Number of intervals to wait before the same thread may record again; the value is also
     * passed to ThreadSelector.
     */
    public static final int ENTRYPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE = 4;
    public static final String ENTRYPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_KEY = "introscope.agent.deep.entrypoint.candidate.finder.intervalSeconds";
    /**
     * Seconds, per the key name; defaults to 15.
     */
    public static final int ENTRYPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_DEFAULT_VALUE = 15;
    public static final String ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_KEY = "introscope.agent.deep.entrypoint.circuitBreaker.enabled";
    public static final boolean ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_DEFAULT_VALUE = true;
    /**
     * Measured in seconds; one hour by default.
     */
    public static final String ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_KEY = "introscope.agent.deep.entrypoint.circuitBreaker.intervalSeconds";
    public static final int ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_DEFAULT_VALUE = 3600;
    public static final String ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_KEY = "introscope.agent.deep.entrypoint.circuitBreaker.waitIntervals.max";
    /**
     * Counted in circuit breaker intervals, so at the default interval of 3600 seconds, 128
     * intervals span 128 hours.
     */
    public static final int ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE = 128;
    /**
     * Measured in minutes.
     */
    public static final String ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_INTERVAL_PROPERTY_KEY = "introscope.agent.deep.entrypoint.anomalyDetector.intervalMinutes";
    /**
     * With the 10-minute default, the requests limit below applies to each 10-minute span between
     * runs.
     */
    public static final int ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_INTERVAL_PROPERTY_DEFAULT_VALUE = 10;
    /**
     * More requests than this to persist the same method between two anomaly detector runs shut
     * entry point detection down.
     */
    public static final String ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_REQUESTS_MAX_PROPERTY_KEY = "introscope.agent.deep.entrypoint.anomalyDetector.requests.max";
    /**
     * With the default of 3, a fourth request for the same method between two runs goes past the
     * limit.
     */
    public static final int ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_REQUESTS_MAX_PROPERTY_DEFAULT_VALUE = 3;
}
