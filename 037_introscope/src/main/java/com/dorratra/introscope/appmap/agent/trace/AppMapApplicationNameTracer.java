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
 * It will detect the name of the application and set that application as the current owner for AppMap. 
 */
public class AppMapApplicationNameTracer extends ASingleInstanceTracerFactory implements IOSGiClassPlugin
{

    /**
     * Module under which this tracer reports its feedback messages.
     */
    private static final String kName = "AppMapApplicationNameTracer";
    private static final Module kModule = new Module(kName);

	
	/**
	 * Set to Boolean.TRUE in the invocation data when this call pushes an owner that differs from
	 * the enclosing one. The data collection listener reads it to detect a change of application
	 * name.
	 */
	public static final String kNewAppMapNameKey = "AppMap.NewName"; //$NON-NLS-1$
	
	/**
	 * Recomputed on every startTrace. finishTrace reads it so that the finish side follows the
	 * decision made at the start.
	 */
	private boolean fTracingEnabled;
	private boolean fIsShutoff = false;
    private String fOwnerType;
    private IAppMapNameHelper fNameHelper = null;

	/**
	 * Default constructor for OSGI purposes
	 */
	public AppMapApplicationNameTracer() {
        super();
	}
	


	/**
	 * Full Constructor
	 * @param agent the agent hosting this tracer
	 * @param tracerParams the tracer configuration parameters
	 * @param probeIdentification the identification of the traced method
	 * @param concreteCallback the sample traced object
	 */
	public AppMapApplicationNameTracer(IAgent agent, AttributeListing tracerParams, ProbeIdentification probeIdentification, Object concreteCallback) {
		super(agent, tracerParams, probeIdentification, concreteCallback);
        
        fOwnerType = getParameter("ownerType"); //$NON-NLS-1$
        
        // Only the exact, case-sensitive values "Application" and "BusinessTransactionComponent"
        // keep the tracer active. A missing ownerType shuts it off.
        fIsShutoff = (fOwnerType == null) || ! ("Application".equals(fOwnerType) || "BusinessTransactionComponent".equals(fOwnerType)); //$NON-NLS-1$ //$NON-NLS-2$
        
        if(!fIsShutoff) {
            try {
                fIsShutoff = false;
            } catch(Throwable th) {
                this.getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization"); //$NON-NLS-1$
                this.getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", th); //$NON-NLS-1$
                fIsShutoff = true;
            }
        }
        // Nothing else in this class changes fIsShutoff, so a bad owner type disables this
        // instance for its whole life. The warning is logged once, at construction.
        if(fIsShutoff) {
            this.getAgent().IAgent_getModuleFeedback().warn("Tracer "+getNameParameter()+" cannot execute because of wrong owner type parameter "+fOwnerType); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
	}

    /**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        if(!fTracingEnabled) {
            return;
        }
        
        final IBlameStack stack = invocationData.getStack(getComponentTracer(), true);
    
        // Only the tracer that started the skipped sample clears the flag. Tracers nested inside
        // that sample see the flag and do nothing.
        if(getComponentTracer().getSamplingSkipFlag(stack)) {
		    // if the sampling tracer ends then we reset the sampling flag for the next one if needed
	        if(invocationData.getSamplingTracer() == tracerIndex) {
	            getComponentTracer().setSamplingSkipFlag(stack, false);
	        }
            
		    // if we do not sample then we don't do anythig more
		    return;
		}
        
        // we must clean the current name if startTrace pushed one
        final SharedCrossProcessData cache = getSharedProcessDataCache();
        
        // Removes the owner that startTrace pushed for this call, so the enclosing call's owner
        // becomes current again. Nothing was pushed when no owner could be found.
        if(getOwner(invocationData) != null) {
            getNameHelper().popCurrentOwnerName(cache);
        }
	}

    /**
     * @return the name helper for the configured owner type, created on first use
     */
    private IAppMapNameHelper getNameHelper() {
        // Created on first use because the helper depends on the configured owner type.
        if(fNameHelper == null) {
            fNameHelper = AppMapNameHelperFactory.getNameHelper(this.getAgent(), fOwnerType);
        }
        return fNameHelper;
    }



    /**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
      
        // Evaluated on each call, so starting or disabling the AppMap service takes effect at the
        // next traced invocation.
        fTracingEnabled = !ITracerFactory_isShutoff();
        
		if(!fTracingEnabled) {
			return;
        }

        final IBlameStack stack = invocationData.getStack(getComponentTracer(), true);
        
        // This call runs inside a sample that is being skipped, so nothing is pushed.
        if(getComponentTracer().getSamplingSkipFlag(stack)) {
            return;
        }
        
        // The owner set by an enclosing traced call. Null means this call is the outermost one.
        final IAppMapOwner currentOwner = getNameHelper().peekCurrentOwnerName();
         
        // apply sampling and return if needed
        if(currentOwner == null) {
	        // Sampling is decided only at the outermost level. Calls nested under an existing
	        // owner are always traced. If this tracer becomes the sampling tracer and the counter
	        // says to skip, the stack is flagged, and finishTrace clears the flag when tracerIndex
	        // matches.
	        if(getComponentTracer().setSamplingTracer(invocationData, tracerIndex)) {
	            if(getComponentTracer().checkSamplingCounter()) {
	                // we set the sampling flag and we don't do any more
	                getComponentTracer().setSamplingSkipFlag(stack, true);
	                return;
	            }
	        }
        }
        
        
        
		// The owner from the invocation object takes priority over the configured applicationName.
		final IAppMapOwner myOwner = getOwner(invocationData);
        
		if(myOwner != null) {
            // we signal the data collection listener that the app name has changed
            if(currentOwner == null || !currentOwner.equals(myOwner)) {
                invocationData.put(kNewAppMapNameKey, Boolean.TRUE);
		    }
			// Pushed here and popped in finishTrace.
			getNameHelper().pushCurrentOwnerName(getSharedProcessDataCache(), myOwner);
		}
	}

    /**
     * Compute the owner name. Priority are :
     *   -) name match on the called object
     *   -) name given in the configuration
     * @param invocationData the current invocation data
     * @return the owner or null if no correct owner could be found. 
     */
    protected IAppMapOwner getOwner(InvocationData invocationData) {
       
        
        IAppMapOwner ownerFromData = getOwnerFromInvocationObject(invocationData);

        if(!ownerFromData.isNullInstance()) {
            return ownerFromData;
        }
        
        IAppMapOwner ownerFromConf = getOwnerFromConfiguration();
        
        // The configured owner is checked for null as well as for the null instance.
        if(ownerFromConf != null && !ownerFromConf.isNullInstance()) {
            return ownerFromConf;
        }
        
        // Null tells startTrace to push nothing.
        return null;
    }
    
    /**
     * Try to extract the owner name from the invocation data. 
     * @param invocationData
     * @return the owner if found or the null owner
     */
    protected IAppMapOwner getOwnerFromInvocationObject(InvocationData invocationData) {
        // try to get the owner from the calling object that should be accessible through the methodparametermatch
        // if there is one.
        String nameFromData = super.formatParameterizedName(invocationData);
        // If no name can be formatted from the call, the null owner is returned, so getOwner falls
        // back to the configuration.
        if(nameFromData != null) {
            return getNameHelper().getOwnerFromData(nameFromData, invocationData, true);
        } 
        return getNameHelper().getNullOwner();
    }
	
    /**
     * Will simply get the name provided in the configuration, the string might have to be parsed
     * @return the owner
     */
	protected IAppMapOwner getOwnerFromConfiguration() {
        final String appName = getParameter("applicationName"); //$NON-NLS-1$
        if(appName != null) {
            // No invocation data is passed, because the configured name does not depend on the
            // call.
            return getNameHelper().getOwnerFromData(appName, null, true);
        }
        return getNameHelper().getNullOwner();
	}

	/**
     * Will use the parent name if any
	 * @return the parent name or null if there is none. 
	 */
	protected IAppMapOwner getOwnerFromParent() {
        return getNameHelper().peekCurrentOwnerName();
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
        // Active only when the owner type was accepted and the AppMap service has both started and
        // is enabled.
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
		// A static cache shared by all instances and by AppMapBtcPostParamTracer.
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
        // The static field is read once into a local so the null check and the return use the same
        // value. Two concurrent first calls each look up the class and store the same Class
        // object.
        Class clazz = cachedPluginClass; // thread safety
        if(clazz == null) {
            try {
            clazz = Class.forName("com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameTracer"); //$NON-NLS-1$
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
        // Shares the cache with getPluginClass, so whichever method runs first fills it for both.
        Class clazz = cachedPluginClass; // thread safety
        if(clazz == null) {
            try {
                clazz = Class.forName("com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameTracer");; //$NON-NLS-1$
            } catch (ClassNotFoundException e) {
                // this should never happen because the class is inside the jar
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedPluginClass = clazz;
            
        }
        return clazz.getName();
    }


}
