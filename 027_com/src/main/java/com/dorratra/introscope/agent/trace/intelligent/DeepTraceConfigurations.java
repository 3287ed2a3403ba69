/*
 * Registers the deep-trace hot configuration properties with the agent's ConfigurationManager and
 * keeps their current values in static volatile fields that other tracing code reads. Each
 * property is an anonymous or nested subclass whose set() copies the new value into its field, and
 * the deep-tracing switch also passes the value to every registered IDeepConfigurationListener.
 * init also schedules an AutoTracingCounterResetter on the agent's config heartbeat. The fields
 * keep their initializer values until the matching property's set() runs.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.LongConfigurationProperty;

import java.util.ArrayList;
import java.util.List;

public class DeepTraceConfigurations
{
    /**
     * The same module is passed to every property built in init, together with the agent's module
     * feedback and string localizer.
     */
    private static final Module kModule = Logger.getModule();
	

    /**
     * Starts false even though its property is built with default true, so it reads false until
     * that property's set() runs.
     */
    public static volatile boolean fErrorReportingEnabled = false;

    /**
     * Starts false while its property default is true; only the property's set() changes it.
     */
    public static volatile boolean fDeepStallSnapshotEnabled = false;

    // Deep Tracing Feature
    public static final boolean kDeepTracingEnabledDefaultValue = true;

    /**
     * Initialized to the same value as kDeepTracingEnabledDefaultValue, so code that reads it
     * before init runs sees deep tracing as enabled.
     */
    public static volatile boolean fDeepTracingEnabled = true;

    /**
     * Matches the literal default 25 given to the max-exceptions property in init.
     */
    public static volatile int fMaxExceptionsCollected = 25;

    // Automatic tracing
    public static volatile long fComponentTimeThresholdForAutoTraceTrigger = 5;//in seconds

    /**
     * Implemented by code that must react to the deep-tracing switch; newValue is the same Boolean
     * object that was handed to set().
     */
    public static interface IDeepConfigurationListener
    {
        /**
         * The notification is called with the new value.
         */
        void onChange(Object newValue);
    }

    /**
     * Only registerDeepTracingPropertyListener adds to this list, and only the deep-tracing
     * property's set() reads it; the initial capacity is 1.
     */
    private static final List<IDeepConfigurationListener> kDeepTracingPropertyListeners = new ArrayList<IDeepConfigurationListener>(1);

	/**
	 * Builds each property and adds it to the agent's ConfigurationManager, passing true as a
	 * second argument for some and no second argument for others. Call it once the agent can
	 * supply its configuration manager, config heartbeat, feedback and localizer.
	 */
	public static void init(IAgent agent)
	{
        final ConfigurationManager cm = agent.IAgent_getConfigurationManager();

        // DeepTraceProperties.kDeepTracingEnabledProperty
        BooleanConfigurationProperty deepTracingEnabled = new BooleanConfigurationProperty(DeepTraceProperties.kDeepTracingEnabledProperty, kDeepTracingEnabledDefaultValue,
																							agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			@Override
			public void set(Object newValue)
			{
                // The field is written before the listeners run, so a listener that calls
                // getDeepTracingStatus already sees the new value.
                fDeepTracingEnabled = (Boolean) newValue;
                // Listeners run in registration order; an exception from one leaves set() and
                // skips the listeners after it.
                for (IDeepConfigurationListener listener : kDeepTracingPropertyListeners)
                {
                    listener.onChange(newValue);
                }
			}
		};
        cm.add(deepTracingEnabled, true);

        // DeepTraceProperties.kErrorReportingFeatureEnableProperty
		BooleanConfigurationProperty bcp = new BooleanConfigurationProperty(DeepTraceProperties.kErrorReportingFeatureEnableProperty, true,
																			agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			@Override
			public void set(Object newValue)
			{
                fErrorReportingEnabled = (Boolean) newValue;
			}
		};
        cm.add(bcp, true);

        // DeepTraceProperties.kMaxExceptionsCollectedProperty
		IntegerConfigurationProperty icp = new IntegerConfigurationProperty(DeepTraceProperties.kMaxExceptionsCollectedProperty, 25, //default value
																			agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			@Override
			public void set(Object newValue)
			{
                fMaxExceptionsCollected = (Integer) newValue;
			}
		};
        cm.add(icp, true);

        // DeepTraceProperties.kDeepStallSnapshotProperty
		BooleanConfigurationProperty deepStallSnapshotEnabled = new BooleanConfigurationProperty(DeepTraceProperties.kDeepStallSnapshotProperty, true,
																									agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			@Override
			public void set(Object newValue)
			{
                fDeepStallSnapshotEnabled = (Boolean) newValue;
			}
		};

        cm.add(deepStallSnapshotEnabled, true);

        // DeepTraceProperties.kAutomaticTraceClampProperty
		AutoTracingClampProperty clampProperty = new AutoTracingClampProperty(DeepTraceProperties.kAutomaticTraceClampProperty,
																				DeepTraceProperties.kAutomaticTraceClampDefaultValue,
																				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());

        // DeepTraceProperties.kAutomaticTraceEnabledProperty
		AutoTracingEnabledProperty autoTraceEnabledProperty = new AutoTracingEnabledProperty(DeepTraceProperties.kAutomaticTraceEnabledProperty, true ,
																								agent.IAgent_getModuleFeedback(),kModule, agent.IAgent_getStringLocalizer());

        // DeepTraceProperties.kDiscoveryTraceEnabledProperty
		DiscoveryTracingEnabledProperty discoveryTraceEnabledProperty = new DiscoveryTracingEnabledProperty(DeepTraceProperties.kDiscoveryTraceEnabledProperty, true ,
																												agent.IAgent_getModuleFeedback(),kModule, agent.IAgent_getStringLocalizer());

        // The clamp, auto-trace-enabled and discovery-trace properties are added without the
        // second argument, unlike the boolean properties above.
        cm.add(clampProperty);
        cm.add(autoTraceEnabledProperty);
		cm.add(discoveryTraceEnabledProperty);
		
		
		//clamp resetting
		IntervalHeartbeat heartBeat = agent.IAgent_getConfigHeartbeat();
		// Scheduled every AutoTracingCounterResetter.kDelayInMillis on the config heartbeat,
		// separate from the ConfigurationManager registrations.
		ITimestampedRunnable target = new AutoTracingCounterResetter();
        heartBeat.addBehavior(target, "AutoTracing counter resetter", true, AutoTracingCounterResetter.kDelayInMillis, false);
		

        // DeepTraceProperties.kAutotraceCrossprocessWorkerFrequency
		AutotraceCrossprocessWorkerFrequency workerFreq = new AutotraceCrossprocessWorkerFrequency(DeepTraceProperties.kAutotraceCrossprocessWorkerFrequency,
																									DeepTraceProperties.kAutotraceCrossprocessWorkerFrequencyDefault,
																									agent.IAgent_getModuleFeedback(),kModule, agent.IAgent_getStringLocalizer());
		cm.add(workerFreq);

        // DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeout
		AutotraceCrossprocessUpstreamTimeout upstreamTimeout =  new AutotraceCrossprocessUpstreamTimeout(DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeout,
																									DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeoutDefault,
																									agent.IAgent_getModuleFeedback(),kModule, agent.IAgent_getStringLocalizer());
		cm.add(upstreamTimeout);

        // DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClamp
		AutotraceCrossprocessDownstreamGuidClamp downGuidClamp =  new AutotraceCrossprocessDownstreamGuidClamp(DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClamp,
																											DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClampDefault,
																											agent.IAgent_getModuleFeedback(),kModule, agent.IAgent_getStringLocalizer());
	
		cm.add(downGuidClamp);

        // DeepTraceProperties.kAutotraceCrossprocessCacheStacksLimit
		AutotraceCrossprocessCacheStacksLimit cacheStacksLimit =  new AutotraceCrossprocessCacheStacksLimit(DeepTraceProperties.kAutotraceCrossprocessCacheStacksLimit,
																											DeepTraceProperties.kAutotraceCrossprocessCacheStacksLimitDefault,
																											agent.IAgent_getModuleFeedback(),kModule, agent.IAgent_getStringLocalizer());
		cm.add(cacheStacksLimit);

        // DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyKey
		LongConfigurationProperty lcp = new LongConfigurationProperty(DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyKey,
                                                        DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyDefaultValue,
                                                        "Component time threshold for triggering automatic trace", "seconds", false,
                                                        false, agent.IAgent_getModuleFeedback(), kModule,
                                                        agent.IAgent_getStringLocalizer())
        {
            // Rejects a negative threshold; for example 0 and 5 pass, while -1 fails and never
            // reaches set().
            @Override
            public boolean validate(Object value)
            {
                if ((Long) value >= 0L)
                {
                    return true;
                }
                return false;
            }

            @Override
            public void set(Object newValue)
            {
                // The value is kept in seconds, as the property's unit label states.
                fComponentTimeThresholdForAutoTraceTrigger = (Long) newValue;
            }
        };
        cm.add(lcp, true);

		// Its set() writes fVisibilityGapAbsoluteThreshold, so the package-level static follows
		// configuration changes.
		VisibililityGapAbsoluteThresholdProperty vgtp = new VisibililityGapAbsoluteThresholdProperty(agent);
		cm.add(vgtp, true);
		
		// Added without the second argument, unlike the absolute-threshold property just above.
		VisibililityGapPercentThresholdProperty vgpp = new VisibililityGapPercentThresholdProperty(agent);
		cm.add(vgpp);
    }

    /**
     * set() keeps the value in its own volatile field and also copies it into the static
     * fVisibilityGapPercentThreshold.
     */
    private static final class VisibililityGapPercentThresholdProperty extends IntegerConfigurationProperty
    {
        volatile int value;

        VisibililityGapPercentThresholdProperty(IAgent agent)
        {
            super(
            	DeepTraceProperties.kVisibilityGapPercentThresholdDefaultProperty,
                new Integer(DeepTraceProperties.kVisibilityGapPercentThresholdDefault),
                agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());

        }

        @Override
        public void set(Object newValue)
        {
            this.value = ((Integer) newValue).intValue();
            // Copies the instance value into the static field so package code can read it without
            // holding the property.
            fVisibilityGapPercentThreshold = value;
        }
    }
    
	/**
	 * Same pattern as the percent property, but it writes fVisibilityGapAbsoluteThreshold.
	 */
	private static final class VisibililityGapAbsoluteThresholdProperty extends IntegerConfigurationProperty
    {
        volatile int value;

        VisibililityGapAbsoluteThresholdProperty(IAgent agent)
        {
            super(
            	DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefaultProperty,
                new Integer(DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefault),
                agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());

        }

        @Override
        public void set(Object newValue)
        {
            this.value = ((Integer) newValue).intValue();
            fVisibilityGapAbsoluteThreshold = value;
        }
    }

	 /**
	  * These start from the DeepTraceProperties defaults, so before init they hold 10 and 3. They
	  * are package-private and not volatile, unlike the public fields.
	  */
	 static int fVisibilityGapAbsoluteThreshold = DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefault;
	 static int fVisibilityGapPercentThreshold = DeepTraceProperties.kVisibilityGapPercentThresholdDefault;
	 /**
	  * No property built in init writes this field, so it stays 50.
	  */
	 static int fVisibilityGapMaxMethodsReported = 50;
	
    /**
     * Appends to the list without checking for duplicates, so a listener added twice is called
     * twice on each later set(). Changes made before registration are not replayed.
     */
    public static void registerDeepTracingPropertyListener(IDeepConfigurationListener listener)
    {
        kDeepTracingPropertyListeners.add(listener);
    }

	/**
	 * Returns the value that the deep-tracing property's set() last wrote, or true before any set.
	 */
	public static boolean getDeepTracingStatus()
	{
		return fDeepTracingEnabled;
	}
}
