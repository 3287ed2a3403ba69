/*
 * Singleton that picks an error snapshot throttle state by comparing how many snapshots were
 * queued in the current counter interval with how many components they held. Each queued snapshot
 * is fed to updateErrorCounter, which adds one event and its component count to a
 * HighPerformanceIntelligentIntervalCounter that the common heartbeat resets.
 * getErrorSnapshotThrottleState divides a total component budget by a clamp on snapshots to get a
 * per-snapshot allowance, then returns none, reduce or disable. Both component limits are hot
 * configuration properties whose set callbacks write into this instance. initialize must run once
 * with a non-null agent before counting or throttling does anything.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class HighPerformanceIntelligentErrorSnapshotFilter
{
    /**
     * Same key as the error feature's throttle; here it is read once at initialize as the clamp.
     */
    public static String kErrorSnapshotClampKey = "introscope.agent.errorsnapshots.throttle";

    /**
     * Default cap on components in one error snapshot.
     */
    public static int kIntelligentInstrumentationErrorComponentSingleMax_default = 500;
    public static String  kIntelligentInstrumentationErrorComponentSingleMaxKey  = "com.dorratra.introscope.agent.intelligentinstrumentation.error.componentcount.single.max";
    public static String  kIntelligentInstrumentationErrorComponentSingleMaxDesp = "IntelligentInstrumentationErrorComponentCountSingleMax";
    /**
     * Default budget of components across all error snapshots in one counter interval.
     */
    public static int kIntelligentInstrumentationErrorComponentTotalMax_default = 5000;
    public static String  kIntelligentInstrumentationErrorComponentTotalMaxKey  = "com.dorratra.introscope.agent.intelligentinstrumentation.error.componentcount.total.max";
    public static String  kIntelligentInstrumentationErrorComponentTotalMaxDesp = "IntelligentInstrumentationErrorComponentCountTotalMax";

    /**
     * Built eagerly, so getInstance never returns null even before initialize.
     */
    private static final HighPerformanceIntelligentErrorSnapshotFilter fErrorFilter = new HighPerformanceIntelligentErrorSnapshotFilter();
    private boolean                                                    fInitialized          = false;
    private int     fErrorComponentCountSingleMax = kIntelligentInstrumentationErrorComponentSingleMax_default;;  // number of components
    private int     fErrorComponentCountTotalMax = kIntelligentInstrumentationErrorComponentTotalMax_default; // total number of components per counter interval
    /**
     * Divisor in the throttle thresholds; 10 is used only until initialize reads the configured
     * value.
     */
    private int     fErrorCountClamp = 10;
    /**
     * Stays null until initialize, so updateErrorCounter ignores events queued before then.
     */
    private HighPerformanceIntelligentIntervalCounter   fIntervalCounter = null;

    // private constructor for singleton pattern
    private HighPerformanceIntelligentErrorSnapshotFilter()
    {
    }

    // static method to return the singleton instance of the error snapshot filter
    public static HighPerformanceIntelligentErrorSnapshotFilter getInstance()
    {
        return fErrorFilter;
    }

    /**
     * A null agent or a second call leaves the instance unchanged, so repeated calls are harmless.
     */
    public void initialize( IAgent agent)
    {
        if( agent == null)
        {
            return;
        }

        if(fInitialized)
        {
            return;
        }

        // Read once; unlike the property created below, later changes to this key do not reach
        // this field.
        fErrorCountClamp = agent.IAgent_getIndexedProperties().getIntProperty(kErrorSnapshotClampKey);;
        createComponentCountConfigParameters(agent);
        // create the error snapshot interval counter on the common heartbeat
        fIntervalCounter = new HighPerformanceIntelligentIntervalCounter("Error Snapshot", agent.IAgent_getCommonHeartbeat());

        // set a flag indicating the initialization is complete
        fInitialized = true;
    }

    // update the global error counter
    public void updateErrorCounter( IAgent agent, TransactionComponentData root, int totalComponents)
    {
        // Before initialize there is no counter and the event is dropped.
        if( fIntervalCounter != null)
        {
            // One snapshot counts as one event plus all the components it contains.
            fIntervalCounter.increaseCounter(1, totalComponents);
        }
    }

    // get the current error snapshot throttle state: 5 = none, 6 = reduce, 7 = disable
    public int getErrorSnapshotThrottleState()
    {
        int throttleState = 5;

        // Until initialize has run there are no counts, so nothing is throttled.
        if( !isInitialized())
        {
            return 5;
        }
        // A clamp of zero or less disables snapshots outright and also keeps the divisions below
        // from dividing by zero.
        if( fErrorCountClamp <= 0)
        {
            return 7;
        }

        throttleState = 5;
        // These are the counts since the last heartbeat swap of the interval counter.
        int[] counts = fIntervalCounter.getCurrentCounts();

        int errorCount = counts[HighPerformanceIntelligentIntervalCounter.kEventCount_index];
        int errorComponents = counts[HighPerformanceIntelligentIntervalCounter.kComponentCount_index];

        // check if we should disable or reduce the instrumentation based on the component count
        double componentCountBelowThreshold = (double)errorCount*(double)fErrorComponentCountTotalMax/(double)fErrorCountClamp;
        // With clamp 10 and total max 5000 each snapshot is allowed 500 components; after 3
        // snapshots the bounds are 1500 and 1750, so 1400 components gives 5, 1600 gives 6 and
        // 2000 gives 7; with no snapshots yet any components at all are above the lower bound of
        // 0.
        double componentCountAboveThreshold = (errorCount+0.5)*(double)fErrorComponentCountTotalMax/(double)fErrorCountClamp;
        String throttleStateStr = " ";

        if( errorComponents <= componentCountBelowThreshold)
        {
            throttleState = 5;
            throttleStateStr = "ErrorSnapshotThrottleState_None";
        } else if( errorComponents <= componentCountAboveThreshold)
        {
            throttleState = 6;
            throttleStateStr = "ErrorSnapshotThrottleState_ReduceII";
        } else {
            throttleState = 7;
            throttleStateStr =  "ErrorSnapshotThrottleState_DisableII";
        }
        // Logging goes through the shared filter's agent, which may still be null.
        IAgent agent = HighPerformanceIntelligentFilter.getAgent();
        if( agent != null)
        {
            if (agent.IAgent_getModuleFeedback().isDebugEnabled()){
                agent.IAgent_getModuleFeedback().debug("Intelligent Error Snapshot Throttle state: " + throttleStateStr + " snapshots: "
                        + errorCount + " components: " + errorComponents);
            }
        }

        return throttleState;
    }

    // get the maximum number of components to allow in a single error snapshot
    public int getSingleErrorSnapshotComponentsMax()
    {
        return fErrorComponentCountSingleMax;
    }

    // method to help determine if the error snapshot filer is initialized
    public boolean isInitialized()
    {
        return fInitialized;
    }

    /**
     * Called from the single-max property's set callback whenever the configured value is applied.
     */
    public void  setComponentCountSingleMax(int inValue)
    {
        fErrorComponentCountSingleMax = inValue;
    }

    /**
     * Called from the total-max property's set callback; the new value changes the thresholds on
     * the next state check.
     */
    public void  setComponentCountTotalMax(int inValue)
    {
        fErrorComponentCountTotalMax = inValue;
    }

    /**
     * Both properties are anonymous subclasses, so applying a configured value writes straight
     * into this singleton.
     */
    private void createComponentCountConfigParameters(IAgent agent)
    {
        ConfigurationManager   configurationManager = agent.IAgent_getConfigurationManager();
        Module                 module               = agent.IAgent_getModule();
        IModuleFeedbackChannel feedback             = agent.IAgent_getModuleFeedback();
        IStringLocalizer       localizer            = agent.IAgent_getStringLocalizer();

        // Create configuration property for the single snapshot component limitation
        PositiveIntegerConfigurationProperty conf =
            new PositiveIntegerConfigurationProperty( kIntelligentInstrumentationErrorComponentSingleMaxKey,
                            new Integer(kIntelligentInstrumentationErrorComponentSingleMax_default),
                            kIntelligentInstrumentationErrorComponentSingleMaxDesp,
                            null,
                            true,
                            false,
                            feedback,
                            module,
                            localizer)
            {
                // A null value is rejected only when isInitialized is true, and a negative one
                // only when the property already holds a value; anything else is accepted.
                public boolean validate(Object value)
                {
                    if( (value == null) && (isInitialized() == true))
                    {
                        throw new IllegalArgumentException( getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_ComponentCount_Single_Max", toString(value)));
                    }
                    if ( (value != null) && (getValue() != null) && ( ((Integer)value).intValue() < 0))
                    {
                        throw new IllegalArgumentException( getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_ComponentCount_Single_Max", toString(value)));
                    }
                    return true;
                }

                // Assumes an Integer value, as validate has already cast.
                public void set(Object value)
                {
                    setComponentCountSingleMax(((Integer)value).intValue());
                }
            };
        // Once added, later changes to the key update the single snapshot cap at runtime.
        configurationManager.add(conf, true);

        // Create configuration property for the total component limitation
        conf = new PositiveIntegerConfigurationProperty(
                kIntelligentInstrumentationErrorComponentTotalMaxKey,
                new Integer(kIntelligentInstrumentationErrorComponentTotalMax_default),
                kIntelligentInstrumentationErrorComponentTotalMaxDesp,
                null,
                true,
                false,
                feedback,
                module,
                localizer)
        {
            // Same rules as the single-max validator, with its own localized message keys.
            public boolean validate(Object value)
            {
                if( (value == null) && (isInitialized() == true))
                {
                    throw new IllegalArgumentException( getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_ComponentCount_Total_Max", toString(value)));
                }
                if ( (value != null) && (getValue() != null) && ( ((Integer)value).intValue() < 0))
                {
                    throw new IllegalArgumentException( getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_ComponentCount_Total_Max", toString(value)));
                }
                return true;
            }

            public void set(Object value)
            {
                setComponentCountTotalMax(((Integer)value).intValue());
            }
        };
        // After this, later changes to the total-max key move the throttle thresholds.
        configurationManager.add(conf, true);
    }
}
