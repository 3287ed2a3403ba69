package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * Cross-process auto-tracing settings held in static fields, which hot configuration properties
 * overwrite when their values change.
 */
public class CrossProcessAutoTracingConfiguration {

    private static final Module kModule = Logger.getModule();

    /**
     * Volatile so a hot change is seen by tracing threads. Starts equal to
     * CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_DEFAULT_VALUE.
     */
    private static volatile boolean fCrossProcessAutoTracingEnabled = true;

    /**
     * Starts equal to CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_DEFAULT_VALUE, 10.
     */
    private static volatile int fCrossProcessDownstreamClampMultiplier = 10;

    /**
     * Starts equal to CROSS_PROCESS_CACHE_IN_USE_PERCENT_DEFAULT, 50.
     */
    private static int fCrossProcessCacheUserPercent = 50;

    /**
     * Initialize cross process auto tracing configuration properties.
     *
     * @param agent
     *            Local agent reference.
     */
    public static void init(IAgent agent) {
	// Registers the enabled flag, the downstream clamp multiplier and the cache use percent
	// with the agent's configuration manager.
	initializeCrossProcessAutoTracingEnabled(agent);
	initializeCrossProcessDownstreamClampMultiplier(agent);
	initializeCrossProcessCacheUsePercent(agent);
    }

    /**
     * Initialize configuration property that enables/disables cross-process
     * automatic Transaction Trace functionality.
     *
     * @param agent
     *            Local agent reference.
     */
    private static void initializeCrossProcessAutoTracingEnabled(IAgent agent) {
	ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
	BooleanConfigurationProperty crossProcessAutoTracingDetectionEnabledProperty =
		// Enables/Disables Cross Process Auto Trace Feature
		new BooleanConfigurationProperty(CrossProcessAutoTracingProperties.CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_KEY,
			CrossProcessAutoTracingProperties.CROSS_PROCESS_AUTO_TRACING_ENABLED_HOT_PROPERTY_DEFAULT_VALUE,
			"Enables/Disables Cross Process Auto Trace Feature",
			true, false, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer()) {

		    @Override
		    public void set(Object newValue) {
			// The trimmed text is converted by the property and written straight into the static
			// flag, which is what isCrossProcessAutoTracingEnabled reads.
			CrossProcessAutoTracingConfiguration.setCrossProcessAutoTracingEnabled(convert(newValue.toString().trim()));
		    }

		};
	configManager.add(crossProcessAutoTracingDetectionEnabledProperty, true);
    }

    /**
     * Set cross process automatic Tansaction Trace functionality enabled.
     *
     * @param crossProcessAutoTracingEnabled
     */
    public static void setCrossProcessAutoTracingEnabled(boolean crossProcessAutoTracingEnabled) {
	fCrossProcessAutoTracingEnabled = crossProcessAutoTracingEnabled;
    }

    /**
     * @return Returns <code>true</code> if cross process automatic Tansaction Trace
     *         functionality is enabled, <code>false</code> otherwise.
     */
    public static boolean isCrossProcessAutoTracingEnabled() {
	return fCrossProcessAutoTracingEnabled;
    }

    /**
     * Initialize configuration property that specifies the cross-process
     * downstream clamp multiplier.
     *
     * @param agent
     *            Local agent reference.
     */
    private static void initializeCrossProcessDownstreamClampMultiplier(IAgent agent) {
	ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
	IntegerConfigurationProperty crossProcessDownstreamClampMultiplierProperty =
		new IntegerConfigurationProperty(CrossProcessAutoTracingProperties.CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_KEY,
			CrossProcessAutoTracingProperties.CROSS_PROCESS_DOWNSTREAM_CLAMP_MULTIPLIER_PROPERTY_DEFAULT_VALUE,
			"Enables/Disables Cross Process Auto Trace Feature", "", false,
			false, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer()) {

		    @Override
		    public void set(Object newValue) {
			// newValue must be an Integer. The value goes straight into the static multiplier.
			CrossProcessAutoTracingConfiguration.setCrossProcessDownstreamClampMultiplier((Integer) newValue);
		    }

		};
	configManager.add(crossProcessDownstreamClampMultiplierProperty, true);
    }

    /**
     * Initialize configuration property that specifies the cross-process
     * downstream cache percent.
     *
     * @param agent
     *            Local agent reference.
     */
    private static void initializeCrossProcessCacheUsePercent(IAgent agent) {
	ConfigurationManager configManager = agent.IAgent_getConfigurationManager();
	IntegerConfigurationProperty crossProcessCacheUsePercent =
		new IntegerConfigurationProperty(CrossProcessAutoTracingProperties.CROSS_PROCESS_CACHE_IN_USE_PERCENT_PROPERTY,
			CrossProcessAutoTracingProperties.CROSS_PROCESS_CACHE_IN_USE_PERCENT_DEFAULT,
			"Cross Process Auto Trace Cache Percent", "", false, false, agent.IAgent_getModuleFeedback(),
			kModule, agent.IAgent_getStringLocalizer()) {

		    @Override
		    public void set(Object newValue) {
			CrossProcessAutoTracingConfiguration.setCrossProcessCacheUsePercent((Integer) newValue);
		    }

		};
	configManager.add(crossProcessCacheUsePercent, true);
    }

    /**
     * Set cross process automatic Tansaction Trace downstream clamp multiplier to
     * specified value.
     *
     * @param multiplier
     *            Downstream clamp multiplier value.
     */
    public static void setCrossProcessDownstreamClampMultiplier(int multiplier) {
	// No range check is made, so zero or a negative value is stored as given.
	fCrossProcessDownstreamClampMultiplier = multiplier;
    }

    /**
     * Sets the cross process cache alloted percent.
     *
     * @param percent            Cross process cache percent value.
     */
    public static void setCrossProcessCacheUsePercent(int percent) {
	// No range check is made. Any int is stored as given.
	fCrossProcessCacheUserPercent = percent;
    }

    /**
     * @return Returns cross process automatic Tansaction Trace downstream clamp
     *         multiplier.
     */
    public static int getCrossProcessDownstreamClampMultiplier() {
	return fCrossProcessDownstreamClampMultiplier;
    }

    /**
     * @return Returns the cross process cache alloted percent.
     */
    public static int getCrossProcessCacheUsePercent() {
	return fCrossProcessCacheUserPercent;
    }

}
