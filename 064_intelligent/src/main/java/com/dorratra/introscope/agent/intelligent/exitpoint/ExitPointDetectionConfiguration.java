/*
 * Registers the backend-detection settings with the agent's configuration manager and holds their
 * current values in static volatile fields that other classes read through the getters. Each
 * setting is an anonymous configuration property whose set override either stores the new value
 * here or passes it straight to another component: the ticket master, the exit-point thread
 * selector or the candidate finder. init does the registrations once per class, then installs the
 * candidate finder's detector, then marks completion. The logger is created in the static
 * initializer, so getLogger works before init is ever called.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.StackTraceRecorder;
import com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace.TraceRecordingTicketMaster;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.trace.intelligent.SustainabilityMetricsHelper;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExitPointDetectionConfiguration {

	/**
	 * Module tag shared by the logger and every registered property.
	 */
	private static final Module MODULE = new Module("AutomaticBackendDetection");

	/**
	 * Stays a no-op handler until the static block below replaces it, and remains one if the agent
	 * cannot be obtained.
	 */
	private static volatile Logger.ILoggingHandler logger = new Logger.NoOpLoggingHandler();
	/**
	 * Guards init; volatile so that the unsynchronized first check sees a finished initialization.
	 */
	private static volatile boolean initCompleted = false;

	private static volatile boolean isExitPointDetectionEnabled = false;
	/**
	 * Seconds between candidate finder runs, going by the registered property's unit; updated by
	 * that property's set override.
	 */
	private static volatile int candidateFinderInterval = 60;

	private static volatile boolean shouldLogStackTraces = true;

	/**
	 * Packages skipped as backend candidates by default (agent and JDK classes)
	 */
	private static volatile boolean isCircuitBreakerEnabled = ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_DEFAULT_VALUE;
	private static volatile int circuitBreakerInterval = ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_DEFAULT_VALUE;
	private static volatile int circuitBreakerMaxWaitIntervals = ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE;

	/**
	 * Built from the comma-separated default list; the setters in this class replace the whole set
	 * rather than editing it.
	 */
	private static volatile Set<String> essentialPackagesToSkip = getDefaultEssentialPackagesToSkip();

	/**
	 * Extra packages to skip, empty by default
	 */
	private static volatile Set<String> additionalPackagesToSkip = getDefaultAdditionalPackagesToSkip();

	static {
		// Runs during class initialization, so the first call to getLogger, such as the candidate
		// finder's static field, already gets this handler; on AgentNotAvailableException the
		// error goes to AgentShim and the no-op logger stays.
		try {
			initLogger(AgentShim.getAgent());
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("Error while getting Agent instance for Automatic Backend Detection Configuration", e);
		}
	}

	public static void init(final IAgent agent) {

		// Double-checked locking: the volatile read skips the lock once initialization has
		// finished, and the second read inside the lock keeps two racing callers from registering
		// every property twice.
		boolean result = initCompleted;

		if (!result) {
			synchronized (ExitPointDetectionConfiguration.class) {
				result = initCompleted;
				if (!result) {

					// Registers each property in turn; if any step throws, initCompleted stays
					// false and a later call repeats all the registrations.
					initializeEntryPointDetectionEnabled(agent);
					initializeStackTraceRecordingsMaxThreads(agent);
					initializeStackTraceRecordingsLimitPerThread(agent);
					initializeNumberOfIntervalsToElapse(agent);
					initializeCandidateFinderInterval(agent);
					initializeEssentialPackagesToSkip(agent);
					initializeAdditionalPackagesToSkip(agent);
					initializeLogStackTraceEnabled(agent);
					initializeSustainabilityMetricsEnabled(agent);
					initializeCircuitBreaker(agent);

					// Installs the real detector only after the settings are registered and before
					// the completion flag is set.
					ExitPointCandidateFinder.init(agent);

					initCompleted = true;
				}
			}
		}
	}

	private static void initializeEntryPointDetectionEnabled(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		// The value reaches other code only through isExitPointDetectionEnabled, which reads the
		// field this override writes.
		final BooleanConfigurationProperty entryPointDetectionEnabledProperty = new BooleanConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_ENABLED_PROPERTY_KEY, false, "Enables/Disables automatic backend detection feature", true, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				boolean status = (Boolean) newValue;
				setExitPointDetectionEnabledStatus(status);
			}
		};

		configManager.add(entryPointDetectionEnabledProperty, true);
	}

	private static void initializeStackTraceRecordingsMaxThreads(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		final IntegerConfigurationProperty property = new IntegerConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_STACKTRACES_RECORD_MAX_THREADS_PROPERTY_KEY, 2, "Automatic Backend Detection Feature - Maximim number of threads selected for stack trace recordings in an interval", "", true, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			// Accepts any non-negative count, so zero threads is allowed.
			public boolean validate(Object value) {
				int intVal = ((Integer) value).intValue();
				if (intVal >= 0) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void set(Object newValue) {
				// After the base class stores the value, the count becomes the ticket master's
				// total; the candidate finder calls that ticket master's reset() after each
				// successful run.
				super.set(newValue);
				int value = ((Integer) newValue).intValue();
				TraceRecordingTicketMaster.getInstance().setTotalTickets(value);
			}
		};

		configManager.add(property, true);
	}

	private static void initializeStackTraceRecordingsLimitPerThread(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		final IntegerConfigurationProperty property = new IntegerConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_KEY, 5, "Automatic Backend Detection Feature - Limits the number of consecutive stack traces to record for a single thread", "", true, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			// Rejects values below the minimum of 2 from the properties class, so a limit of 1 is
			// refused and 2 is accepted.
			public boolean validate(Object value) {
				int intVal = ((Integer) value).intValue();
				if (intVal >= ExitPointDetectionProperties.EXITPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_THREAD_PROPERTY_MIN_VALUE) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void set(Object newValue) {
				super.set(newValue);
				int value = ((Integer) newValue).intValue();
				// Passes the limit to the thread selector of the exit-point stack trace recorder.
				StackTraceRecorder.getInstance().getExitPointStackTraceRecorder().getThreadSelector().setStackTracesLimitPerThread(value);
			}
		};

		configManager.add(property, true);
	}

	private static void initializeNumberOfIntervalsToElapse(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		final IntegerConfigurationProperty property = new IntegerConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_KEY, 5, "Automatic Backend Detection Feature - Maximum number of time intervals to elapse, before selecting previosly picked thread", "", true, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			// Zero is accepted: the candidate finder then uses a bound of 2, so a picked thread's
			// next selection is 0 or 1 runs ahead.
			public boolean validate(Object value) {
				int intVal = ((Integer) value).intValue();
				if (intVal >= 0) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void set(Object newValue) {
				super.set(newValue);
				int value = ((Integer) newValue).intValue();
				// The finder stores this value plus 2 as its random delay bound, so the default 5
				// yields a delay of 0 to 6 runs.
				ExitPointCandidateFinder.getInstance().setNumberIntervalsToElapse(value);
			}
		};

		configManager.add(property, true);
	}

	private static void initializeCandidateFinderInterval(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		final IntegerConfigurationProperty property = new IntegerConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_KEY, 60, "Automatic Backend Detection Feature - Frequency at which automatic backend candidate finder will be executed", "seconds", false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			// Only strictly positive values pass; zero and negative values are rejected.
			public boolean validate(Object value) {
				int intVal = ((Integer) value).intValue();
				if (intVal > 0) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void set(Object newValue) {
				super.set(newValue);
				// Only updates the stored interval; anything reading getCandidateFinderInterval
				// sees the new value on its next read.
				setCandidateFinderInterval(((Integer) newValue).intValue());
			}
		};

		configManager.add(property, true);
	}

	private static void initializeEssentialPackagesToSkip(final IAgent agent) {

		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		// The set override replaces the whole essential set, which RulesHelper reads when it
		// builds the default rules.
		final StringSetConfigurationProperty skipPackagesProperty = new StringSetConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_KEY, getDefaultEssentialPackagesToSkip(), "Automatic Backend Detection Feature - Comma separated list of packages. Used for skipp agent classes to be selected as a backend", "", false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				setEssentialPackgesToSkip((Set<String>) newValue);
			}
		};

		configManager.add(skipPackagesProperty, true);
	}

	private static void initializeAdditionalPackagesToSkip(final IAgent agent) {

		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		// RulesHelper merges these packages with the essential ones; the empty default adds
		// nothing.
		final StringSetConfigurationProperty skipPackagesProperty = new StringSetConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_KEY, getDefaultAdditionalPackagesToSkip(), "Automatic Backend Detection Feature - Comma separated list of packages. A class#method belonging to any of listed packages is skipped as a backend candidate", "", false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				setAdditionalPackagesToSkip((Set<String>) newValue);
			}
		};

		configManager.add(skipPackagesProperty, true);
	}

	private static void initializeLogStackTraceEnabled(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		// Enabled by default; the flag is only stored here and read back through
		// shouldLogStackTraces.
		final BooleanConfigurationProperty logStackTraceEnabledProperty = new BooleanConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_KEY, true, "Automatic Backend Detection Feature - Enables/Disables logging of stack traces", true, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				setShouldLogStackTraces(((Boolean) newValue).booleanValue());
			}
		};

		configManager.add(logStackTraceEnabledProperty, true);
	}

	private static void initializeSustainabilityMetricsEnabled(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		final BooleanConfigurationProperty sustainabilityMetricsProperty = new BooleanConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_SUSTAINABILITY_METRICS_ENABLED_PROPERTY_KEY, true, "Automatic Backend Detection Feature - Enables/Disables sustainability metrics", true, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				// Not stored in this class; the value goes straight to
				// SustainabilityMetricsHelper, which also receives the finder's counts.
				SustainabilityMetricsHelper.setExitPointSustainabilityEnabled(((Boolean) newValue).booleanValue());
			}
		};

		configManager.add(sustainabilityMetricsProperty, true);
	}

	/**
	 * The circuit breaker settings are read when its task is scheduled, so they are not hot.
	 */
	private static void initializeCircuitBreaker(final IAgent agent) {
		final ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
		// Each of these three set overrides writes its static field directly, and the getters
		// below expose those fields.
		configManager.add(new BooleanConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_KEY, ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_DEFAULT_VALUE, "Automatic Backend Detection Feature - Enables/Disables the circuit breaker", false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {
			public void set(Object newValue) {
				isCircuitBreakerEnabled = (Boolean) newValue;
			}
		}, true);
		configManager.add(new IntegerConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_KEY, ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_DEFAULT_VALUE, "Automatic Backend Detection Feature - Circuit breaker interval", "seconds", false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {
			public void set(Object newValue) {
				circuitBreakerInterval = (Integer) newValue;
			}
		}, true);
		configManager.add(new IntegerConfigurationProperty(ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_KEY, ExitPointDetectionProperties.EXITPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE, "Automatic Backend Detection Feature - Most circuit breaker intervals to wait before closing the circuit", "", false, false, agent.IAgent_getModuleFeedback(), MODULE, agent.IAgent_getStringLocalizer()) {
			public void set(Object newValue) {
				circuitBreakerMaxWaitIntervals = (Integer) newValue;
			}
		}, true);
	}

	public static boolean isCircuitBreakerEnabled() {
		return isCircuitBreakerEnabled;
	}

	public static int getCircuitBreakerInterval() {
		return circuitBreakerInterval;
	}

	public static int getCircuitBreakerMaxWaitIntervals() {
		return circuitBreakerMaxWaitIntervals;
	}

	public static boolean isExitPointDetectionEnabled() {
		return isExitPointDetectionEnabled;
	}

	/**
	 * Called by the enabled property's set override, and can also be called directly without going
	 * through the configuration manager.
	 */
	public static void setExitPointDetectionEnabledStatus(boolean status) {
		isExitPointDetectionEnabled = status;
	}

	public static int getCandidateFinderInterval() {
		return candidateFinderInterval;
	}

	/**
	 * No range check here; the property's validate is what keeps the interval positive.
	 */
	public static void setCandidateFinderInterval(int interval) {
		candidateFinderInterval = interval;
	}

	public static boolean shouldLogStackTraces() {
		return shouldLogStackTraces;
	}

	public static void setShouldLogStackTraces(boolean flag) {
		shouldLogStackTraces = flag;
	}

	/**
	 * Returns the stored set itself, not a copy; RulesHelper copies it before adding to it.
	 */
	public static Set<String> getEssentialPackagesToSkip() {
		return essentialPackagesToSkip;
	}

	/**
	 * Parses the default list with StringUtils.parseAndTrimListToSet using a comma separator; used
	 * both for the field's initial value and for the property's default.
	 */
	public static Set<String> getDefaultEssentialPackagesToSkip() {
		return StringUtils.parseAndTrimListToSet(ExitPointDetectionProperties.EXITPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_DEFAULT_VALUE, ",");
	}

	/**
	 * Replaces the set reference; callers that already hold the previous set from the getter keep
	 * the old one.
	 */
	public static void setEssentialPackgesToSkip(Set<String> packages) {
		essentialPackagesToSkip = packages;
	}

	/**
	 * Splits on commas with no trimming, unlike the default parsing, so "java, javax" keeps a
	 * leading space in its second entry.
	 */
	public static void setEssentialPackgesToSkip(String commaSeparatedPackages) {
		essentialPackagesToSkip = new HashSet<String>(Arrays.asList(commaSeparatedPackages.split(",")));
	}

	public static Set<String> getAdditionalPackagesToSkip() {
		return additionalPackagesToSkip;
	}

	public static Set<String> getDefaultAdditionalPackagesToSkip() {
		return StringUtils.parseAndTrimListToSet(ExitPointDetectionProperties.EXITPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_DEFAULT_VALUE, ",");
	}

	public static void setAdditionalPackagesToSkip(Set<String> packages) {
		additionalPackagesToSkip = packages;
	}

	/**
	 * Called only from the static initializer.
	 */
	private static void initLogger(final IAgent agent) {
		logger = new Logger.LoggingHandler(MODULE, agent);
	}

	public static Logger.ILoggingHandler getLogger() {
		return logger;
	}

}
