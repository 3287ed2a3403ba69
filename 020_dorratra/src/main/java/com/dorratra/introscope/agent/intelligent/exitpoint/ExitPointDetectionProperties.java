package com.dorratra.introscope.agent.intelligent.exitpoint;

/**
 * This class defines the configurable properties for backend detection feature.
 *
 */
public class ExitPointDetectionProperties {

    /**
     * Determines whether the auto-detection and instrumentation of backend calls is enabled/disabled. Default value is false
     */
    public static final String EXITPOINT_DETECTION_ENABLED_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.enabled";
    /**
     * Detection stays off unless the agent profile sets this key to true.
     */
    public static final boolean EXITPOINT_DETECTION_ENABLED_PROPERTY_DEFAULT_VALUE = false;

    /**
     * The set of packages to skip over for exit point detection. Essential default properties
     */
    public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.rules.skip.pkgs.essential";
    /**
     * Comma-separated package list; the value of the additional skip key below is appended to it.
     */
    public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_DEFAULT_VALUE = "com.ca,com.dorratra,java,javax,sun,com.sun";

    /**
     * value of this property(if provided in agent profile) gets appended to EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_KEY
     */
    public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.skip.pkgs";
    public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_DEFAULT_VALUE = "";

    /**
     * The max number of threads from which stack traces should be recorded. Default is 2
     */
    public static final String EXITPOINT_DETECTION_STACKTRACES_RECORD_MAX_THREADS_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.stackTraces.record.threads.count.max";
    public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_MAX_THREADS_PROPERTY_DEFAULT_VALUE = 2;

    /**
     * The number of stack traces that need to be recorded for each thread, per 'wait interval'. Default is 5
     */
    public static final String EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_KEY = "introscope.agent.automatic.backend."
            + "detection.stackTraces.record.limitPerThread";
    /**
     * With the defaults, 2 threads times 5 traces allow at most 10 traces per wait interval. Over
     * 5 wait intervals that is up to 50 traces.
     */
    public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_DEFAULT_VALUE = 5;
    /**
     * WriteReadPatternDetector compares adjacent traces, so a bundle with fewer than two traces
     * never yields a candidate.
     */
    public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_MIN_VALUE = 2;//min set to 2 coz need atleast 2 stacktraces to detect patterns

    /**
     * Number of wait intervals for recording stack traces. Default value is 5
     */
    public static final String EXITPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_KEY = "introscope.agent."
            + "automatic.backend.detection.stackTraces.record.waitIntervals.max";
    public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE = 5;

    /**
     * Determines whether the log stack trace(s) is enabled/disabled. This is to be used only for particular use case where
     * we require the recorded stack trace(s) along with candidates for evaluation.
     */
    public static final String EXITPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_KEY = "introscope.agent.automatic."
            + "backend.detection.log.stackTrace.enabled";
    public static final boolean EXITPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_DEFAULT_VALUE = true;

    /**
     * Value in seconds. Defaults to 10 mins
     */
    public static final String EXITPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.candidate.finder.intervalSeconds";
    public static final int EXITPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_DEFAULT_VALUE = 600;

    /**
     * Unlike its neighbours, this key starts with "com.dorratra.introscope." instead of "introscope.",
     * so it has to be looked up by this full name.
     */
    public static final String EXITPOINT_DETECTION_SUSTAINABILITY_METRICS_ENABLED_PROPERTY_KEY = "com.dorratra.introscope."
            + "agent.sustainabilitymetrics.automatic.backend.detection.enabled";
    public static final boolean EXITPOINT_DETECTION_SUSTAINABILITY_METRICS_ENABLED_PROPERTY_DEFAULT_VALUE = true;

    /**
     * Determines whether the execution of the Circuit Breaker is enabled or not.
     */
    public static final String EXITPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.circuitBreaker.enabled";
    public static final boolean EXITPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_DEFAULT_VALUE = true;

    /**
     * Circuit Breaker interval. Value in seconds. Defaults to 1 hr.
     */
    public static final String EXITPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.circuitBreaker.intervalSeconds";
    /**
     * 3600 seconds is one hour, six times the default candidate finder interval of 600 seconds.
     */
    public static final int EXITPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_DEFAULT_VALUE = 3600;

    /**
     * Max number of wait intervals for the Circuit Breaker. Default is 128
     */
    public static final String EXITPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_KEY = "introscope.agent.automatic."
            + "backend.detection.circuitBreaker.waitIntervals.max";
    public static final int EXITPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE = 128;
}
