package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * When the traced method finishes, replaces a delayed business transaction owner
 * with the owner computed from the invocation data. 
 */
public class AppMapBtcPostParamTracer extends ASingleInstanceTracerFactory implements IOSGiClassPlugin
{

    private static final String kName = "AppMapBtcPostParamTracer"; //$NON-NLS-1$
    private static final Module kModule = new Module(kName);

	/**
	 * Set in startTrace and read in finishTrace.
	 */
	private boolean fTracingEnabled;
	/**
	 * Nothing in this class sets it to true, so ITracerFactory_isShutoff depends only on the
	 * AppMap service state.
	 */
	private boolean fIsShutoff = false;

    /**
     * The owner type is fixed here rather than read from the configuration.
     */
    private static final String kOwnerType = "BusinessTransactionComponent"; //$NON-NLS-1$
    private IAppMapNameHelper fNameHelper = null;

	/**
	 * Default constructor for OSGI purposes
	 */
	public AppMapBtcPostParamTracer() {
        super();
	}
	


	/**
	 * Full Constructor
	 * @param agent the agent hosting this tracer
	 * @param tracerParams the tracer configuration parameters
	 * @param probeIdentification the identification of the traced method
	 * @param concreteCallback the sample traced object
	 */
	public AppMapBtcPostParamTracer(IAgent agent, AttributeListing tracerParams, ProbeIdentification probeIdentification, Object concreteCallback) {
		super(agent, tracerParams, probeIdentification, concreteCallback);
        
	}

    /**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        if(!fTracingEnabled) {
            return;
        }
        
        final IBlameStack stack = invocationData.getStack(getComponentTracer(), true);
    
        // Inside a skipped sample no delayed owner was pushed, so there is nothing to replace.
        if(getComponentTracer().getSamplingSkipFlag(stack)) {
            return; // sampling tracer will treat the completion
        }
        
        // if we have a delayed instance in place then we have to replace it
        // with the owner computed from the invocation data, if any
        final IAppMapOwner oldOwner = getNameHelper().peekCurrentOwnerName();
        
        // Only a delayed placeholder is replaced. A resolved owner, or no current owner at all, is
        // left untouched.
        if(oldOwner != null && oldOwner.isDelayedInstance()) {
            // no matter what happends we must clean the current name
            final SharedCrossProcessData cache = getSharedProcessDataCache();
            
            // The placeholder is popped before the real owner is computed, so it is removed even
            // when no owner can be derived.
            getNameHelper().popCurrentOwnerName(cache);
            
            // No name is passed, so the owner is derived from the invocation data alone.
            IAppMapOwner myOwner = getNameHelper().getOwnerFromData(null, invocationData, false);
            
            // If no owner is found, the delayed entry stays removed and nothing is pushed in its
            // place.
            if(myOwner != null && !myOwner.isNullInstance()) {
                getNameHelper().pushCurrentOwnerName(cache, myOwner);
            }
        }
	}

    /**
     * @return the business transaction name helper, created on first use
     */
    private IAppMapNameHelper getNameHelper() {
        if(fNameHelper == null) {
            fNameHelper = AppMapNameHelperFactory.getNameHelper(this.getAgent(), kOwnerType);
        }
        return fNameHelper;
    }



    /**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
      
        // Only the enabled state is recorded here. All the work happens in finishTrace, after the
        // traced method has run.
        fTracingEnabled = !ITracerFactory_isShutoff();
    }
        
    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // this is level none, we do not continue to expect events from inside this tracer (yhat would corrupt 
        // the name stack)
        return ReentrancyLevel.kNone;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
     */
    public boolean ITracerFactory_isShutoff() {
        // Active only when the AppMap service has both started and is enabled.
        if(!fIsShutoff && AppMapService.hasStarted() && AppMapService.isAppMapEnabled()) {
            // if it is not shutoff and appmap is reporting then we continue
            return false;
        }
        return true;
    }

    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_addMetricNameFormatListener(com.dorratra.introscope.agent.trace.IMetricNameFormatListener)
     */
    public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener metricNameFormatListener) {
        // nothing to do
    }
    

    // gettes for the cache for owner names

	/**
     * Get the cache for the current name.
     * @return the cache or null if there is not cache
     */
    protected static SharedCrossProcessData getSharedProcessDataCache() {
		return ComponentTracer.staticGetCrossProcessDataCache();
	}

    // OSGI stuff

    /**
     * Cached class to plugin. 
     */
    static Class cachedPluginClass = null;
    
    /**
     * @see com.dorratra.introscope.agent.activation.IOSGiClassPlugin#getPluginClass()
     */
    public Class getPluginClass() {
        // Read once into a local so the null check and the return use the same value.
        Class clazz = cachedPluginClass; // thread safety
        if(clazz == null) {
            try {
            clazz = Class.forName("com.dorratra.introscope.appmap.agent.trace.AppMapBtcPostParamTracer"); //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // this should never happen because the class is inside the jar
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedPluginClass = clazz;
            
        }
        return clazz;
    }

    /**
     * @see com.dorratra.introscope.agent.activation.IOSGiClassPlugin#getName()
     */
    public String getName() {
        Class clazz = cachedPluginClass; // thread safety
        if(clazz == null) {
            try {
                clazz = Class.forName("com.dorratra.introscope.appmap.agent.trace.AppMapBtcPostParamTracer");; //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // this should never happen because the class is inside the jar
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedPluginClass = clazz;
            
        }
        return clazz.getName();
    }


}
