/*
 * Constant keys and default values for the backend-detection settings that
 * ExitPointDetectionConfiguration registers. The configuration class reads the skip-list defaults
 * and the per-thread minimum from here, and its other properties use literal defaults that match
 * these constants.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint;

public class ExitPointDetectionProperties {

	public static final String EXITPOINT_DETECTION_ENABLED_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.enabled";
	public static final boolean EXITPOINT_DETECTION_ENABLED_PROPERTY_DEFAULT_VALUE = false;

	public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.rules.skip.pkgs.essential";
	/**
	 * Comma-separated package list that is parsed into the initial essential skip set.
	 */
	public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_DEFAULT_VALUE = "com.ca,com.dorratra,java,javax,sun,com.sun";

	public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.skip.pkgs";
	/**
	 * Empty, so no additional packages are skipped unless some are configured.
	 */
	public static final String EXITPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_DEFAULT_VALUE = "";

	public static final String EXITPOINT_DETECTION_STACKTRACES_RECORD_MAX_THREADS_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.stackTraces.record.threads.count.max";
	/**
	 * Default total of threads selected for recording, which becomes the ticket master's total.
	 */
	public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_MAX_THREADS_PROPERTY_DEFAULT_VALUE = 2;

	public static final String EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.stackTraces.record.limitPerThread";
	public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_DEFAULT_VALUE = 5;
	/**
	 * Smallest per-thread limit that the configuration's validate accepts.
	 */
	public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_MIN_VALUE = 2;

	public static final String EXITPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.stackTraces.record.waitIntervals.max";
	/**
	 * Default for the finder's wait intervals; the finder adds 2 to it to bound its random
	 * reschedule delay.
	 */
	public static final int EXITPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE = 5;

	public static final String EXITPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.log.stackTrace.enabled";
	public static final boolean EXITPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_DEFAULT_VALUE = true;

	public static final String EXITPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.candidate.finder.intervalSeconds";
	/**
	 * Seconds between candidate finder runs.
	 */
	public static final int EXITPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_DEFAULT_VALUE = 60;

	public static final String EXITPOINT_DETECTION_SUSTAINABILITY_METRICS_ENABLED_PROPERTY_KEY = "introscope.agent.automatic.backend.detection.sustainability.metrics.enabled";
	public static final boolean EXITPOINT_DETECTION_SUSTAINABILITY_METRICS_ENABLED_PROPERTY_DEFAULT_VALUE = true;

}
