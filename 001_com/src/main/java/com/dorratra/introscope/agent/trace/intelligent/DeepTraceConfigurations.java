/*
 * Registers the deep-trace hot configuration properties with the agent's ConfigurationManager and
 * exposes their current values as static fields of this class. init builds each property from a
 * DeepTraceProperties key and default, plus the agent's feedback channel and localizer, and adds
 * it to the manager. The inline and nested properties write each new value into a static field
 * here. Callers can poll those fields or getDeepTracingStatus, or register an
 * IDeepConfigurationListener that the deep-tracing property calls after updating its field. init
 * also schedules AutoTracingCounterResetter on the agent's config heartbeat.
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

/**
 * Has no instance state; everything is static and filled in by init and by the property set
 * methods it registers.
 */
public class DeepTraceConfigurations {
	/**
	 * Module passed to every property created below.
	 */
	private static final Module kModule = Logger.getModule();
	
	/**
	 * Listeners for the deep-tracing toggle, called in registration order by that property's set;
	 * the initial capacity of 1 is only a starting size, and the list grows as listeners are
	 * added.
	 */
	private static final List<IDeepConfigurationListener> kDeepTracingPropertyListeners = new ArrayList<IDeepConfigurationListener>(1);
	/**
	 * Each call constructs and adds a new set of property objects and schedules another heartbeat
	 * behavior.
	 */
	public static void init( final IAgent agent){
	     ConfigurationManager cm = agent.IAgent_getConfigurationManager();
	     BooleanConfigurationProperty deepTracingEnabled = new BooleanConfigurationProperty(DeepTraceProperties.kDeepTracingEnabledProperty
	    		              , kDeepTracingEnabledDefaultValue, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer()){
	     	// Writes the field before notifying, so a listener that calls getDeepTracingStatus
	     	// sees the new value; a null value fails unboxing into the primitive field before any
	     	// listener runs, and listeners receive the raw Object.
	     	public void set(Object newValue){
	     		fDeepTracingEnabled = (Boolean)newValue;
	     		for (IDeepConfigurationListener listener: kDeepTracingPropertyListeners){
	     			listener.onChange(newValue);
	     		}
	     	}	     	
	     	};
	     	cm.add(deepTracingEnabled, true);

         // Default true here, while fErrorReportingEnabled starts false, so the field reads false
         // until this property's set runs.
         BooleanConfigurationProperty bcp = new BooleanConfigurationProperty(DeepTraceProperties.kErrorReportingFeatureEnableProperty,
                 true,
                 agent.IAgent_getModuleFeedback(),
                 kModule,
                 agent.IAgent_getStringLocalizer())
         {
             @Override
             public void set(Object newValue)
             {
                 fErrorReportingEnabled = (Boolean)newValue;
             }


         };

         cm.add(bcp, true);

         // The default of 25 matches the initial value of fMaxExceptionsCollected, so reads before
         // set see the same number.
         IntegerConfigurationProperty icp = new IntegerConfigurationProperty(DeepTraceProperties.kMaxExceptionsCollectedProperty,
                 25,
                 agent.IAgent_getModuleFeedback(),
                 kModule,
                 agent.IAgent_getStringLocalizer())
         {
             @Override
             public void set(Object newValue)
             {
                 fMaxExceptionsCollected = (Integer)newValue;
             }
         };

         cm.add(icp, true);
         
         // Same pattern as error reporting: the default is true but fDeepStallSnapshotEnabled
         // starts false until set runs.
         BooleanConfigurationProperty deepStallSnapshotEnabled = new BooleanConfigurationProperty(DeepTraceProperties.kDeepStallSnapshotProperty
        		 , true, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer()){
        	 public void set(Object newValue){
        		 fDeepStallSnapshotEnabled = (Boolean)newValue;
        	 }
         };
         cm.add(deepStallSnapshotEnabled, true);
         
         // These five properties are separate classes whose set behavior lives with them; they are
         // added with the one-argument add, unlike the inline properties above.
         AutoTracingClampProperty clampProperty = new AutoTracingClampProperty(DeepTraceProperties.kAutomaticTraceClampProperty,
        		 DeepTraceProperties.kAutomaticTraceClampDefaultValue, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
         
         AutoTracingPriorityClampProperty priorityClampProperty = new AutoTracingPriorityClampProperty(DeepTraceProperties.kAutomaticPriorityTraceClampProperty,
                 DeepTraceProperties.kAutomaticPriorityTraceClampDefaultValue, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        
         
         AutoTracingEnabledProperty autoTraceEnabledProperty = new AutoTracingEnabledProperty(DeepTraceProperties.kAutomaticTraceEnabledProperty,
        		 DeepTraceProperties.kAutomaticTraceEnabledDefaultValue, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());

         DiscoveryTracingEnabledProperty discoveryTraceEnabledProperty = new DiscoveryTracingEnabledProperty(DeepTraceProperties.kDiscoveryTraceEnabledProperty,
                 DeepTraceProperties.kDiscoveryTraceEnabledDefaultValue, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());

         AutoTracingDetailedTriggerReasonProperty autoTraceDetailedTriggerProperty = new AutoTracingDetailedTriggerReasonProperty(DeepTraceProperties.kAutomaticTraceDetailedProperty,
        		 DeepTraceProperties.kAutomaticTraceDetailedDefaultValue, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
         cm.add(clampProperty);
         cm.add(priorityClampProperty);
         cm.add(autoTraceEnabledProperty);
         cm.add(discoveryTraceEnabledProperty);
         cm.add(autoTraceDetailedTriggerProperty);
 
         // Schedules the counter resetter on the config heartbeat under the given label, with
         // AutoTracingCounterResetter.kDelayInMillis as its delay.
         IntervalHeartbeat heartBeat = agent.IAgent_getConfigHeartbeat();
         ITimestampedRunnable target = new AutoTracingCounterResetter();
         heartBeat.addBehavior(target, "AutoTracing counter resetter", true, AutoTracingCounterResetter.kDelayInMillis, false);
         
         // The four cross-process properties take their keys and defaults from DeepTraceProperties
         // and are also added with the one-argument add.
         AutotraceCrossprocessWorkerFrequency workerFreq = new AutotraceCrossprocessWorkerFrequency (
				DeepTraceProperties.kAutotraceCrossprocessWorkerFrequency,
				DeepTraceProperties.kAutotraceCrossprocessWorkerFrequencyDefault,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
         cm.add(workerFreq);
         
         AutotraceCrossprocessUpstreamTimeout upstreamTimeout = new AutotraceCrossprocessUpstreamTimeout(
        		 DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeout, DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeoutDefault,
        		 agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
         cm.add(upstreamTimeout);
         
         AutotraceCrossprocessDownstreamGuidClamp downGuidClamp = new AutotraceCrossprocessDownstreamGuidClamp(
        		 DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClamp, DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClampDefault,
        		 agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
         cm.add(downGuidClamp);
         
         AutotraceCrossprocessCacheStacksLimit cacheStacksLimit = new AutotraceCrossprocessCacheStacksLimit(
        		 DeepTraceProperties.kAutotraceCrossprocessCacheStacksLimit, DeepTraceProperties.kAutotraceCrossprocessCacheStacksLimitDefault,
        		 agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
         cm.add(cacheStacksLimit);
         
         LongConfigurationProperty lcp = new LongConfigurationProperty(DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyKey
        		 , DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyDefaultValue, "Component time threshold for triggering automatic trace", "seconds"
        		 , false, false, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
        		 {
        	// Rejects negative values: -1 fails, while 0 and the default 5 pass; the cast assumes
        	// a Long and throws ClassCastException for any other type.
        	public boolean validate(Object value)
        	{
        		long longVal = ((Long)value).longValue();
        		return longVal >= 0;
        	}
        	// Stores the unboxed long; because the field is volatile, readers see either the whole
        	// old or the whole new value, never a torn long.
        	public void set(Object newValue)
        	{
        		fComponentTimeThresholdForAutoTraceTrigger = ((Long)newValue).longValue();
        	}
        };
        cm.add(lcp, true);
        
        
        // Each visibility-gap property is a nested class below; only the percent threshold uses
        // the one-argument add.
        VisibililityGapAbsoluteThresholdProperty vgtp =  new VisibililityGapAbsoluteThresholdProperty(agent);
        cm.add(vgtp, true);
    
        VisibililityGapPercentThresholdProperty vgpp = new VisibililityGapPercentThresholdProperty(agent);
        cm.add(vgpp);
        
        cm.add(new VisibilityGapFragmentsEnabledProperty(agent), true);
	};
	
    /**
     * Keeps the last value in its own volatile field and copies it into
     * fVisibilityGapAbsoluteThreshold, whose initial value equals this property's default of 10.
     */
    private static final class VisibililityGapAbsoluteThresholdProperty extends IntegerConfigurationProperty{
        volatile int value ;
        VisibililityGapAbsoluteThresholdProperty(final IAgent agent){
             super(DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefaultProperty, 
                           DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefault,
                           agent.IAgent_getModuleFeedback(), 
                           kModule, 
                           agent.IAgent_getStringLocalizer());
        }
        @Override
        public void set(Object newValue)
        {
            value = ((Integer)newValue).intValue();
            fVisibilityGapAbsoluteThreshold = value;
        }
        
    }
    
    /**
     * Same pattern as the absolute threshold, mirroring into fVisibilityGapPercentThreshold, which
     * starts at the default of 3.
     */
    private static final class VisibililityGapPercentThresholdProperty extends IntegerConfigurationProperty{
        volatile int value ;
        VisibililityGapPercentThresholdProperty(final IAgent agent){
             super(DeepTraceProperties.kVisibilityGapPercentThresholdDefaultProperty, 
                           DeepTraceProperties.kVisibilityGapPercentThresholdDefault,
                           agent.IAgent_getModuleFeedback(), 
                           kModule, 
                           agent.IAgent_getStringLocalizer());
        }
        @Override
        public void set(Object newValue)
        {
            value = ((Integer)newValue).intValue();
            fVisibilityGapPercentThreshold = value;
        }

    }
    /**
     * Unlike the two threshold classes, keeps no copy of its own and writes only the static field;
     * the private constructor is still callable from init because it is a nested class.
     */
    private static final class VisibilityGapFragmentsEnabledProperty extends BooleanConfigurationProperty{
        private VisibilityGapFragmentsEnabledProperty(final IAgent agent){
            super(DeepTraceProperties.kVisibilityGapFragmentsEnabledProperty, 
                        DeepTraceProperties.kVisibilityGapFragmentsEnabledDefault,
                        agent.IAgent_getModuleFeedback(), 
                        kModule, 
                        agent.IAgent_getStringLocalizer());
        }
        @Override
        public void set(Object newValue){
        	fVisibilityGapFragmentsEnabled = ((Boolean)newValue).booleanValue();
        }

    }

    /**
     * Callback for changes to the deep-tracing property; onChange gets the same Object passed to
     * set, a Boolean for that property.
     */
    public static interface IDeepConfigurationListener{
    	public void onChange(Object value);
    }
    /**
     * Appends without checking for duplicates, so a listener registered twice is called twice per
     * change; a listener added after a change does not receive that earlier value.
     */
    public static void registerDeepTracingPropertyListener(IDeepConfigurationListener listener){
    	kDeepTracingPropertyListeners.add(listener);
    }
    /**
     * Returns the volatile field, which holds kDeepTracingEnabledDefaultValue (true) until the
     * property's set runs.
     */
    public static boolean getDeepTracingStatus(){
    	return fDeepTracingEnabled;
    }
    /**
     * Volatile so that a value written by a property's set is visible to other threads without
     * locking.
     */
    public static volatile boolean fErrorReportingEnabled = false;
    public static volatile boolean fDeepStallSnapshotEnabled = false;
    public static final boolean kDeepTracingEnabledDefaultValue = true;
	public static volatile boolean fDeepTracingEnabled = kDeepTracingEnabledDefaultValue;
	public static volatile int fMaxExceptionsCollected = 25;

	/**
	 * Initialised from the same constant passed as the property default, 5 seconds.
	 */
	public static volatile long fComponentTimeThresholdForAutoTraceTrigger = DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyDefaultValue;
	
	/**
	 * These package-private fields start at the DeepTraceProperties defaults and change only
	 * through the nested property classes above.
	 */
	static int fVisibilityGapAbsoluteThreshold = DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefault;
	static int fVisibilityGapPercentThreshold = DeepTraceProperties.kVisibilityGapPercentThresholdDefault;
	static boolean fVisibilityGapFragmentsEnabled = DeepTraceProperties.kVisibilityGapFragmentsEnabledDefault;
	/**
	 * No property in init sets this field, so it stays 50 unless other code in the package assigns
	 * it.
	 */
	static int fVisibilityGapMaxMethodsReported = 50;

}
