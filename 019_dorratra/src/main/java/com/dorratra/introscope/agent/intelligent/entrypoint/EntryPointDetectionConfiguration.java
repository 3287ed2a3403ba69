/*
 * Keeps the entry point detection settings in static volatile fields and registers one
 * configuration property per setting with the agent's ConfigurationManager. init runs its
 * registration only once per class. Each property gets its default from
 * EntryPointDetectionProperties and an overridden set method that writes a new value into the
 * matching field. Some of those writes go through public setters that also pass the value to
 * StackTraceRecordingController, ThreadSelector or IntelligentInstrumentationService. Other code
 * reads the settings through the static getters, which return the class-load defaults until a
 * property sets them. shutdown turns detection off and cancels its scheduled tasks through
 * BoundaryDetectionExecutor.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.detection.BoundaryDetectionExecutor;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.StackTraceRecordingController;
import com.dorratra.introscope.agent.intelligent.entrypoint.stacktrace.ThreadSelector;
import com.dorratra.introscope.probebuilder.extension.instrument.intelligent.IntelligentInstrumentationService;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.dorratra.introscope.agent.intelligent.entrypoint.EntryPointDetectionProperties.*;

public class EntryPointDetectionConfiguration {
    /**
     * Module taken from Logger and passed to every property built in init, together with the
     * agent's feedback channel and string localizer.
     */
    private static final Module iiModule = Logger.getModule();
    /**
     * Guard for the double-checked locking in init; volatile so a thread that sees true also sees
     * the registrations made before it was set.
     */
    private static volatile boolean initCompleted = false;
    /**
     * Every setting field below starts from its default when the class loads, so getters called
     * before init, or with no configured value, return these defaults. Each field is volatile
     * because property callbacks write it while other threads read it without locking.
     */
    private static volatile boolean isEntryPointDetectionEnabled = ENTRYPOINT_DETECTION_ENABLED_PROPERTY_DEFAULT_VALUE;
    /**
     * Built from the comma-separated default strings by StringUtils.parseAndTrimListToSet, the
     * same parsing the matching getDefault methods use.
     */
    private static volatile Set<String> methodNamesToSkip = getDefaultMethodNamesToSkip();
    private static volatile Set<String> essentialPackagesToSkip = getDefaultEssentialPackagesToSkip();;
    private static volatile Set<String> additionalPackagesToSkip = getDefaultAdditionalPackagesToSkip();
    private static volatile Set<String> appPackages = getDefaultApplicationPackages();
    /**
     * Starts as the built-in names onReceive and onMessage plus the parsed property default, as
     * assembled by getDefaultInterestingMethodNames.
     */
    private static volatile Set<String> interestingMethodNames = getDefaultInterestingMethodNames();
    /**
     * Both percentages are stored as plain floats with a default of 50; nothing in this class
     * checks their range.
     */
    private static volatile float includeBottomPercent = ENTRYPOINT_DETECTION_INCLUDE_BOTTOM_PERCENT_PROPERTY_DEFAULT_VALUE;
    private static volatile float skipTopPercent = ENTRYPOINT_DETECTION_SKIP_TOP_PERCENT_PROPERTY_DEFAULT_VALUE;
    private static volatile boolean shouldLogStackTraces = ENTRYPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_DEFAULT_VALUE;
    private static volatile int maxRules = ENTRYPOINT_DETECTION_MAX_RULES_PROPERTY_DEFAULT_VALUE;
    private static volatile int stackTraceRecordingsLimitPerInterval = ENTRYPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_INTERVAL_PROPERTY_DEFAULT_VALUE;
    private static volatile int numberOfIntervalsToElapse = ENTRYPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE;
    private static volatile int candidateFinderInterval = ENTRYPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_DEFAULT_VALUE;
    private static volatile boolean isCircuitBreakerEnabled = ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_DEFAULT_VALUE;
    private static volatile int circuitBreakerInterval = ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_DEFAULT_VALUE;
    private static volatile int circuitBreakerMaxWaitIntervals = ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE;
    private static volatile int anomalyDetectorInterval = ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_INTERVAL_PROPERTY_DEFAULT_VALUE;
    private static volatile int anomalyDetectorRequestsMax = ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_REQUESTS_MAX_PROPERTY_DEFAULT_VALUE;
    /**
     * Set once the anomaly detector shut entry point detection down; it stays down until the agent
     * restarts.
     */
    private static volatile boolean isEntryPointShutdown = false;

    /**
     * Registers every property on the first call only; later calls find initCompleted true and
     * return without touching the ConfigurationManager, so properties are never added twice.
     */
    public static void init(IAgent agent) {
        // Reads the volatile flag once outside the lock, so calls after initialisation take no
        // lock.
        boolean result = initCompleted;
        if (!result) {
            synchronized (EntryPointDetectionConfiguration.class) {
                // Checks again under the class lock, because a second thread may have finished
                // registration while this one waited for the lock.
                result = initCompleted;
                if (!result) {
                    // Each initialize method builds one or more properties whose set override
                    // writes into this class, so the fields must already hold their defaults,
                    // which they do from class loading.
                    initializeEntryPointDetectionEnabled(agent);
                    initializeMethodNamesToSkip(agent);
                    initializeEssentialPackagesToSkip(agent);
                    initializeAdditionalPackagesToSkip(agent);
                    initializeApplicationPackages(agent);
                    initializeInterestingMethodNames(agent);
                    initializeIncludeBottomPercentOfStackTrace(agent);
                    initializeSkipTopPercentOfStackTrace(agent);
                    initializeMaxRules(agent);
                    initializeLogStackTraceEnabled(agent);
                    initializeStackTraceRecordingsLimitPerInterval(agent);
                    initializeNumberOfIntervalsToElapse(agent);
                    initializeCandidateFinderInterval(agent);
                    initializeCircuitBreakerAndAnomalyDetector(agent);
                    // Set only after every property is registered, so a concurrent caller cannot
                    // skip registration while it is still running.
                    initCompleted = true;
                }
            }
        }
    }

    private static void initializeEntryPointDetectionEnabled(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Wraps the enabled flag; the anonymous subclass overrides set so a new value goes to
        // setEntryPointDetectionEnabledStatus, which also updates the instrumentation bit mask.
        BooleanConfigurationProperty entryPointDetectionEnabledProperty = new BooleanConfigurationProperty(
                ENTRYPOINT_DETECTION_ENABLED_PROPERTY_KEY, Boolean.valueOf(
                ENTRYPOINT_DETECTION_ENABLED_PROPERTY_DEFAULT_VALUE),
                "Enables/Disables automatic entry point detection feature",
                true, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                // Unboxing the value means a null newValue would throw NullPointerException here.
                boolean status = (Boolean) newValue;
                EntryPointDetectionConfiguration.setEntryPointDetectionEnabledStatus(status);
            }
        };
        configManager.add(entryPointDetectionEnabledProperty, true);
    }

    private static void initializeMethodNamesToSkip(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // The default passed here is a fresh set from getDefaultMethodNamesToSkip, separate from
        // the one the methodNamesToSkip field was given at class load.
        StringSetConfigurationProperty skipMethodsProperty = new StringSetConfigurationProperty(
                ENTRYPOINT_DETECTION_SKIP_METHOD_NAMES_PROPERTY_KEY,
                getDefaultMethodNamesToSkip(),
                "List of method names which should be skipped as entrypoint candidates during automatic entry point detection",
                "", false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                // The new set replaces the field reference as a whole, so readers see either the
                // old set or the new one and never a half-updated set.
                EntryPointDetectionConfiguration.setMethodNamesToSkip((Set) newValue);
            }
        };
        configManager.add(skipMethodsProperty, true);
    }

    private static void initializeEssentialPackagesToSkip(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Property for the essential skip list; its set override goes to the Set overload of
        // setEssentialPackgesToSkip, not the String overload.
        StringSetConfigurationProperty skipPackagesProperty = new StringSetConfigurationProperty(
                ENTRYPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_KEY,
                getDefaultEssentialPackagesToSkip(),
                "List of packages. A stack trace element belonging to any of these packages is skipped for automatic entry point detection",
                "", false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setEssentialPackgesToSkip((Set) newValue);
            }
        };
        configManager.add(skipPackagesProperty, true);
    }

    private static void initializeAdditionalPackagesToSkip(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Same shape as the essential list but under its own key and with its own field, so both
        // skip lists are kept apart.
        StringSetConfigurationProperty skipPackagesProperty = new StringSetConfigurationProperty(
                ENTRYPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_KEY,
                getDefaultAdditionalPackagesToSkip(),
                "List of packages. A stack trace element belonging to any of these packages is skipped for automatic entry point detection",
                "", true, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setAdditionalPackagesToSkip((Set) newValue);
            }
        };
        configManager.add(skipPackagesProperty, true);
    }

    private static void initializeApplicationPackages(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Property for the application package list; despite the local variable name, its set
        // override writes appPackages through setApplicationPackages.
        StringSetConfigurationProperty skipPackagesProperty = new StringSetConfigurationProperty(
                ENTRYPOINT_DETECTION_APP_PACKAGES_PROPERTY_KEY,
                getDefaultApplicationPackages(),
                "List of application packages. A stack trace element belonging to any of these packages is considered for automatic entry point detection",
                "", true, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setApplicationPackages((Set) newValue);
            }
        };
        configManager.add(skipPackagesProperty, true);
    }

    private static void initializeInterestingMethodNames(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // The default shown for this property includes the built-in names as well, because
        // getDefaultInterestingMethodNames merges them in.
        StringSetConfigurationProperty intMethodNamesProperty = new StringSetConfigurationProperty(
                ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_PROPERTY_KEY,
                getDefaultInterestingMethodNames(),
                "List of interesting method names. A stack trace element with matching name is considered for automatic entry point detection",
                "", false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                // setInterestingMethodNames adds the built-in names back to whatever set arrives
                // here, so a configured value can extend the list but never drop onReceive or
                // onMessage.
                EntryPointDetectionConfiguration.setInterestingMethodNames((Set) newValue);
            }
        };
        configManager.add(intMethodNamesProperty, true);
    }

    private static void initializeIncludeBottomPercentOfStackTrace(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Uses the nested FloatConfigurationProperty, whose convert parses the configured text
        // with Float.
        FloatConfigurationProperty property = new FloatConfigurationProperty(
                ENTRYPOINT_DETECTION_INCLUDE_BOTTOM_PERCENT_PROPERTY_KEY,
                Float.valueOf(ENTRYPOINT_DETECTION_INCLUDE_BOTTOM_PERCENT_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - for selecting elements which are in bottom n% of stack trace",
                "", false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                // Unboxing the value means a null newValue would throw NullPointerException.
                EntryPointDetectionConfiguration.setIncludeBottomPercentOfStackTrace((Float) newValue);
            }
        };
        configManager.add(property, true);
    }

    private static void initializeSkipTopPercentOfStackTrace(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        FloatConfigurationProperty property = new FloatConfigurationProperty(
                ENTRYPOINT_DETECTION_SKIP_TOP_PERCENT_PROPERTY_KEY,
                Float.valueOf(ENTRYPOINT_DETECTION_SKIP_TOP_PERCENT_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - for skipping elements which are in top n% of trace",
                "", false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setSkipTopPercentOfStackTrace((Float) newValue);
            }
        };
        configManager.add(property, true);
    }

    private static void initializeMaxRules(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Caps the number of rules for the entry point rule engine; the value is only stored and
        // read back through getMaxRules.
        IntegerConfigurationProperty maxRulesProperty = new IntegerConfigurationProperty(
                ENTRYPOINT_DETECTION_MAX_RULES_PROPERTY_KEY, Integer.valueOf(
                ENTRYPOINT_DETECTION_MAX_RULES_PROPERTY_DEFAULT_VALUE),
                "Maximum number of rules which can be registered with entry point rule engine",
                "",false,false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()){
            @Override
            public void set(Object newValue){
                EntryPointDetectionConfiguration.setMaxRules((Integer) newValue);
            }
        };
        configManager.add(maxRulesProperty, true);
    }

    private static void initializeLogStackTraceEnabled(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Logging flag; the set override stores the value through setShouldLogStackTraces without
        // any other side effect.
        BooleanConfigurationProperty logStackTraceEnabledProperty = new BooleanConfigurationProperty(
                ENTRYPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_KEY, Boolean.valueOf(
                ENTRYPOINT_DETECTION_LOG_STACKTRACE_ENABLED_PROPERTY_DEFAULT_VALUE),
                "Enables/Disables logging of stack trace for entry point detection feature",
                true, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setShouldLogStackTraces((Boolean) newValue);
            }
        };
        configManager.add(logStackTraceEnabledProperty, true);
    }

    private static void initializeStackTraceRecordingsLimitPerInterval(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Limit on stack trace recordings per interval; the value is held in this class and also
        // passed on to StackTraceRecordingController.
        IntegerConfigurationProperty property = new IntegerConfigurationProperty(
                ENTRYPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_INTERVAL_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_STACKTRACES_RECORD_LIMIT_PER_INTERVAL_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Limits the number of stack traces to record in an interval", "",
                false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object newValue) {
                int value = (Integer) newValue;
                // Unlike the other overrides in this class, this one also passes the value to
                // super.set before it updates the shared field and the controller.
                super.set(value);
                EntryPointDetectionConfiguration.setStackTracesLimitPerInterval(value);
            }
        };
        configManager.add(property, true);
    }

    private static void initializeNumberOfIntervalsToElapse(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Wait before the same thread may record again; setNumberIntervalsToElapse passes the
        // value on to the ThreadSelector instance as well.
        IntegerConfigurationProperty property = new IntegerConfigurationProperty(
                ENTRYPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_STACKTRACES_RECORD_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Number of time intervals to elapse, before approving next recording request from same thread",
                "", false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setNumberIntervalsToElapse((Integer) newValue);
            }
        };
        configManager.add(property, true);
    }

    private static void initializeCandidateFinderInterval(IAgent agent) {
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        // Interval for the candidate finder, in seconds by its key name; the value is only stored
        // in this class.
        IntegerConfigurationProperty property = new IntegerConfigurationProperty(
                ENTRYPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_CANDIDATE_FINDER_INTERVAL_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - frequency at which candidate finder will be executed", "",
                false, false, agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            @Override
            public void set(Object newValue) {
                EntryPointDetectionConfiguration.setCandidateFinderInterval((Integer) newValue);
            }
        };
        configManager.add(property, true);
    }

    /**
     * The circuit breaker and anomaly detector settings are read when their tasks are scheduled, so
     * they are not hot.
     */
    private static void initializeCircuitBreakerAndAnomalyDetector(IAgent agent) {
        // These overrides assign the fields directly, because the class has no public setters for
        // the circuit breaker or anomaly detector settings.
        ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
        configManager.add(new BooleanConfigurationProperty(ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_KEY,
                Boolean.valueOf(ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_ENABLED_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Enables/Disables the circuit breaker", false, false,
                agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                isCircuitBreakerEnabled = (Boolean) newValue;
            }
        }, true);
        // The units key passed here is "seconds", matching the default of 3600 in
        // EntryPointDetectionProperties.
        configManager.add(new IntegerConfigurationProperty(ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_INTERVAL_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Circuit breaker interval", "seconds", false, false,
                agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                circuitBreakerInterval = (Integer) newValue;
            }
        }, true);
        // Counts circuit breaker intervals and carries no units key.
        configManager.add(new IntegerConfigurationProperty(ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_CIRCUIT_BREAKER_MAX_WAIT_INTERVALS_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Most circuit breaker intervals to wait before closing the circuit", "", false, false,
                agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                circuitBreakerMaxWaitIntervals = (Integer) newValue;
            }
        }, true);
        // The units key passed here is "minutes", unlike the circuit breaker interval, which is
        // given in seconds.
        configManager.add(new IntegerConfigurationProperty(ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_INTERVAL_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_INTERVAL_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Anomaly detector interval", "minutes", false, false,
                agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                anomalyDetectorInterval = (Integer) newValue;
            }
        }, true);
        // The request limit that the anomaly detector checks, read through
        // getAnomalyDetectorRequestsMax.
        configManager.add(new IntegerConfigurationProperty(ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_REQUESTS_MAX_PROPERTY_KEY,
                Integer.valueOf(ENTRYPOINT_DETECTION_ANOMALY_DETECTOR_REQUESTS_MAX_PROPERTY_DEFAULT_VALUE),
                "Entry Point Detection Feature - Most requests to persist one method between anomaly detector runs", "", true, false,
                agent.IAgent_getModuleFeedback(), iiModule, agent.IAgent_getStringLocalizer()) {
            public void set(Object newValue) {
                anomalyDetectorRequestsMax = (Integer) newValue;
            }
        }, true);
    }

    // Getters / Setters
    public static boolean isEntryPointDetectionEnabled() {
        // Reflects the last value set, either through the property or through
        // setEntryPointDetectionEnabledStatus, which shutdown also calls.
        return isEntryPointDetectionEnabled;
    }

    public static void setEntryPointDetectionEnabledStatus(boolean status) {
        // The field is written before the bit mask changes.
        isEntryPointDetectionEnabled = status;
        // The same single bit (0b1000000, which is 64) is cleared when detection is turned on and
        // set when it is turned off.
        int mask = 0b1000000;
        if (status) {
            IntelligentInstrumentationService.clearBitMask(mask);
        } else {
            IntelligentInstrumentationService.setBitMask(mask);
        }
    }

    public static Set<String> getMethodsToSkip() {
        // Returns the stored set itself, not a copy, so every caller shares the instance that the
        // property last set.
        return methodNamesToSkip;
    }

    public static Set<String> getDefaultMethodNamesToSkip() {
        // Parses the comma-separated default "<init>,run" into a new set each time it is called.
        return StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_SKIP_METHOD_NAMES_PROPERTY_DEFAULT_VALUE, ",");
    }

    public static void setMethodNamesToSkip(Set<String> methods) {
        // Replaces the reference; the caller's set is kept as given, without being copied.
        methodNamesToSkip = methods;
    }

    public static Set<String> getEssentialPackagesToSkip() {
        // Returns the stored set itself; the Set and String overloads of setEssentialPackgesToSkip
        // both replace it.
        return essentialPackagesToSkip;
    }

    public static Set<String> getDefaultEssentialPackagesToSkip() {
        return StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_SKIP_PACKAGES_ESSENTIAL_PROPERTY_DEFAULT_VALUE, ",");
    }

    /**
     * The property callback uses this overload.
     */
    public static void setEssentialPackgesToSkip(Set<String> packages) {
        essentialPackagesToSkip = packages;
    }

    public static void setEssentialPackgesToSkip(String commaSeparatedPackages) {
        // Splits on commas without trimming, so "java, javax" gives the entries "java" and "
        // javax" with its leading space, unlike the defaults, which are parsed with
        // parseAndTrimListToSet.
        essentialPackagesToSkip = new HashSet<>(Arrays.asList(commaSeparatedPackages.split(",")));
    }

    public static Set<String> getAdditionalPackagesToSkip() {
        return additionalPackagesToSkip;
    }

    public static Set<String> getDefaultAdditionalPackagesToSkip() {
        // Parsed from the additional skip default, which is kept apart from the essential list.
        return StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_SKIP_PACKAGES_ADDITIONAL_PROPERTY_DEFAULT_VALUE, ",");
    }

    public static void setAdditionalPackagesToSkip(Set<String> packages) {
        additionalPackagesToSkip = packages;
    }

    public static Set<String> getApplicationPackages() {
        return appPackages;
    }

    public static Set<String> getDefaultApplicationPackages() {
        // Parsed from the application package default.
        return StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_APP_PACKAGES_PROPERTY_DEFAULT_VALUE, ",");
    }

    public static void setApplicationPackages(Set<String> appPackages) {
        EntryPointDetectionConfiguration.appPackages = appPackages;
    }

    public static Set<String> getInterestingMethodNames() {
        return interestingMethodNames;
    }

    public static Set<String> getDefaultInterestingMethodNames() {
        // Starts from the built-in names and adds the parsed property default; the code then calls
        // addAll on the set that parseAndTrimListToSet returned, so that set must accept
        // additions.
        Set<String> methodNames = StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_DEAFULT_LIST, ",");
        methodNames.addAll(StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_PROPERTY_DEFAULT_VALUE, ","));
        return methodNames;
    }

    public static void setInterestingMethodNames(Set<String> methods) {
        // A fresh parse of the built-in list is made on every call, so the stored set is never
        // shared with the caller's argument.
        Set<String> methodNames = StringUtils.parseAndTrimListToSet(ENTRYPOINT_DETECTION_INTERESTING_METHOD_NAMES_DEAFULT_LIST, ",");
        // Example: given {"handle"}, the result is {"onReceive", "onMessage", "handle"}; passing a
        // set that already holds a built-in name just keeps one copy of it.
        methodNames.addAll(methods);
        // Publishes the finished set in one write, after it is fully built.
        interestingMethodNames = methodNames;
    }

    public static float getIncludeBottomPercentOfStackTrace() {
        return includeBottomPercent;
    }

    public static void setIncludeBottomPercentOfStackTrace(float percent) {
        // Stored as given; nothing here checks that the value stays between 0 and 100.
        includeBottomPercent = percent;
    }

    public static float getSkipTopPercentOfStackTrace() {
        return skipTopPercent;
    }

    public static void setSkipTopPercentOfStackTrace(float percent) {
        skipTopPercent = percent;
    }

    public static int getMaxRules() {
        return maxRules;
    }

    public static void setMaxRules(int maxRules) {
        // Stored as given; nothing in this class enforces a lower bound.
        EntryPointDetectionConfiguration.maxRules = maxRules;
    }

    public static boolean shouldLogStackTraces(){
        return shouldLogStackTraces;
    }

    public static void setShouldLogStackTraces(boolean shouldLogStackTraces){
        // Read through shouldLogStackTraces.
        EntryPointDetectionConfiguration.shouldLogStackTraces = shouldLogStackTraces;
    }

    public static int getStackTracesLimitPerInterval() {
        return stackTraceRecordingsLimitPerInterval;
    }

    public static void setStackTracesLimitPerInterval(int stackTraceRecordingsLimitPerInterval) {
        // The field is written first and then the controller is updated, so
        // getStackTracesLimitPerInterval and the controller can differ briefly while another
        // thread reads them.
        EntryPointDetectionConfiguration.stackTraceRecordingsLimitPerInterval = stackTraceRecordingsLimitPerInterval;
        StackTraceRecordingController.setStackTracesLimitPerInterval(stackTraceRecordingsLimitPerInterval);
    }

    public static int getNumberIntervalsToElapse() {
        return numberOfIntervalsToElapse;
    }

    public static void setNumberIntervalsToElapse(int numberIntervalsToElapse) {
        EntryPointDetectionConfiguration.numberOfIntervalsToElapse = numberIntervalsToElapse;
        // Calls ThreadSelector.getInstance() on every change and gives it the new value.
        ThreadSelector.getInstance().setNumberIntervalsToElapse(numberIntervalsToElapse);
    }

    public static int getCandidateFinderInterval() {
        return candidateFinderInterval;
    }

    public static void setCandidateFinderInterval(int interval) {
        // Only stored; a change reaches the candidate finder only where that code reads
        // getCandidateFinderInterval again.
        EntryPointDetectionConfiguration.candidateFinderInterval = interval;
    }

    public static boolean isCircuitBreakerEnabled() {
        // Written only by the property callback in initializeCircuitBreakerAndAnomalyDetector.
        return isCircuitBreakerEnabled;
    }

    public static int getCircuitBreakerInterval() {
        // In seconds, per the property's units key.
        return circuitBreakerInterval;
    }

    public static int getCircuitBreakerMaxWaitIntervals() {
        return circuitBreakerMaxWaitIntervals;
    }

    public static int getAnomalyDetectorInterval() {
        // In minutes, per the property's units key.
        return anomalyDetectorInterval;
    }

    public static int getAnomalyDetectorRequestsMax() {
        return anomalyDetectorRequestsMax;
    }

    public static boolean isEntryPointShutdown() {
        // Becomes true in shutdown, and no method in this class sets it back to false.
        return isEntryPointShutdown;
    }

    /**
     * Shuts entry point detection down for good: turns it off and cancels its scheduled tasks.
     */
    public static void shutdown() {
        // The flag is raised first, so readers of isEntryPointShutdown see the shutdown before
        // detection is disabled and the tasks are cancelled.
        isEntryPointShutdown = true;
        Logger.logInfoMessage("Entry point detection is shut down");
        // Reuses the enabled setter so the instrumentation bit is set as well. A later true from
        // the enabled property would still reach setEntryPointDetectionEnabledStatus, because that
        // path does not look at isEntryPointShutdown.
        setEntryPointDetectionEnabledStatus(false);
        BoundaryDetectionExecutor.cancelEntryPointTasks();
    }

    /**
     * ConfigurationProperty subclass for float settings; its three constructors pass their
     * arguments straight to the matching ConfigurationProperty constructors, and convert turns the
     * configured text into a Float.
     */
    public static class FloatConfigurationProperty extends ConfigurationProperty {
        public FloatConfigurationProperty(String name, Float defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
            super(name, defaultValue, feedback, module, localizer);
        }
        public FloatConfigurationProperty(String name, Float defaultValue, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
            super(name, defaultValue, descriptionKey, feedback, module, localizer);
        }
        /**
         * The full form used by this class, taking a units key, an isHot flag and an isNullValid
         * flag.
         */
        public FloatConfigurationProperty(String name, Float defaultValue, String descriptionKey, String unitsKey, boolean isHot, boolean isNullValid, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
            super(name, defaultValue, descriptionKey, unitsKey, isHot, isNullValid, feedback, module, localizer);
        }
        public Object convert(String s) {
            // Trims before parsing, so " 12.5 " gives 12.5f; text that is not a number throws
            // NumberFormatException, and a null string throws NullPointerException at trim.
            return new Float(s.trim());
        }
    }
}
