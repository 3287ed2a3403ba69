/*
 * Creates an ErrorSnapshotFeature for each blame stack and keeps it in a ThreadLocal, so static
 * callers on the same thread can flag errors on it. The constructor reads the throttle count,
 * stores the agent and its configuration mode in static volatile fields, and registers a listener
 * that rebuilds the throttle when the count changes. The static flagErrorInManagedApplication
 * returns false until an agent is set. In old mode it filters messages through the ignore globs of
 * ErrorReportingService and then calls the current thread's feature; otherwise it delegates to the
 * feature that CommonFeatureHelper returns for "ErrorFeature".
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.CommonFeatureHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.introscope.util.Log;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

public class ErrorSnapshotFeatureFactory implements IBlameStackFeatureFactory  {

   
    private Throttle throttle;
    /**
     * Starts at 0, so the constructor's first update builds a throttle for any count other than 0;
     * with the default 10, the check 10 != 0 creates it.
     */
    private int fThrottleCount;
    private IAgent fAgent;
	private static volatile IAgent sAgent = null;
	private static volatile boolean sIsAgentInOldConfig;
	
    private ComponentTracer componentTracer;
    private IConfigurationListener fListener;
    
    /**
     * Maps each thread to the feature that newFeature most recently created on it.
     */
    private static ThreadLocal thread2feature = new ThreadLocal();
    
    public ErrorSnapshotFeatureFactory(IAgent agent){
        super();
        fAgent = agent;
        updateThrottleCount(agent.IAgent_getIndexedProperties());

        componentTracer = agent.IAgent_getComponentTracer();

		fListener = new IConfigurationListener(){
            public void onChange(IndexedProperties newProps) {
                updateThrottleCount( newProps );
            }
        }; 

    	fAgent.IAgent_getModuleFeedback().trace("the property this.componentTracer.isAgentOldMode() will be set here: " +componentTracer.isAgentOldMode());

    	 // These static fields are shared by all factories; the last constructor or setAgent call
    	 // decides how errors are routed.
    	 sIsAgentInOldConfig = componentTracer.isAgentOldMode();
    	 sAgent = fAgent;

		agent.addConfigurationListener(fListener);
    }

    public void updateThrottleCount(IndexedProperties indexedProps) {
        int throttleCount = indexedProps.safeGetPositiveIntProperty( ErrorReportingService.ThrottleKey, ErrorReportingService.DefaultThrottle, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer() );
        if (throttleCount != fThrottleCount) {
            // Builds a new Throttle instead of changing the old one, so features created earlier
            // keep the previous throttle and only later features get this one.
            throttle = new Throttle( fAgent.IAgent_getCommonHeartbeat(), fAgent.IAgent_getModuleFeedback(), throttleCount);
            fAgent.IAgent_getModuleFeedback().info("Configured error reporting throttle at " + throttle);
            fThrottleCount = throttleCount;
        }
    }
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory#newFeature(com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack)
     */
    public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
    	ErrorSnapshotFeature errorSnapshotFeature = new ErrorSnapshotFeature(throttle, stack, componentTracer);
        thread2feature.set(errorSnapshotFeature);
    	return errorSnapshotFeature;
    }

	/**
	 * This method determines which configuration mode and further invokes this feature based on that.
	 */
	public static boolean flagErrorInManagedApplication(String errorMessage) {
		if(sAgent == null){
			return false;
		}
		if (sIsAgentInOldConfig) {			
			if (Log.out.isDebugEnabled())
				Log.out.debug("flagErrorInManagedApplication: " + errorMessage);
			
			if (!ErrorReportingService.shouldIgnore(errorMessage)) {
				
					// A thread with no registered feature gets the null feature, which returns
					// false.
					return getFeatureForCurrentThread().flagErrorInManagedApplication(errorMessage);				
			}
			return false;
		} else {
			ILegacyErrorFeature feature = (ILegacyErrorFeature) CommonFeatureHelper.getFeature("ErrorFeature");
			return feature.flagErrorInManagedApplication(errorMessage);
		}			
	}

	public static IErrorSnapshotFeature getFeatureForCurrentThread(){
		IErrorSnapshotFeature errorSnapshotFeature = (IErrorSnapshotFeature)thread2feature.get();
    	if(errorSnapshotFeature==null){
    		errorSnapshotFeature = NullErrorSnapshotFeature.INSTANCE;
    	}
    	return errorSnapshotFeature;
	}


	public static void forgetFeatureForCurrentThread() {
        thread2feature.set(null);
    }
    
	
    public static void setAgent(IAgent agent) {
        sAgent = agent;
        // The agent must be non-null, since its component tracer is read immediately.
        sIsAgentInOldConfig = sAgent.IAgent_getComponentTracer().isAgentOldMode();
    }
	
}
