/*
 * Traces calls to a backend by naming each call and passing it to the inherited blame-point
 * tracing. On start the backend name is formatted from the invocation, stored in the invocation
 * data at this tracer's index, and passed to doStartBlamePointTrace. On finish the same stored
 * name is read back, the component tracer is told the boundary was popped, and
 * doFinishBlamePointTrace runs. The create hooks route metrics to the accumulator factory's
 * backend-specific lookups.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

public class BackendTracer extends BlamePointTracer{
    private static final String kBackendsCategoryPrefix = "Backends|"; //$NON-NLS-1$
    
    public BackendTracer(IAgent agent, AttributeListing tracerParameters,
            ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, tracerParameters, probeIdentification, sampleTracedObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        String backendName = getComponentName(data);
        
        // Storing the name lets ITracer_finishTrace use exactly the name chosen at start, even
        // when the name depends on call parameters.
        data.setComponentNameAt(backendName, index);
        doStartBackendTrace(index, data, backendName);
        
    }

	protected void doStartBackendTrace(int index, InvocationData data,
			String backendName) {
		doStartBlamePointTrace(index, data, backendName);
	}
    
    /**
     * Runs the inherited blame-stack step first, then marks the component as the backend on the
     * stack it gets from the invocation data.
     */
    protected void addComponentToBlameStack(String component, InvocationData data){
        ComponentTracer componentTracer = getComponentTracer();
        
        super.addComponentToBlameStack(component, data);
        
        IBlameStack stack = data.getStack(componentTracer, true);
        
        componentTracer.setBackend(stack, component);
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        String backendName = data.getComponentNameAt(index);
        
        getComponentTracer().endBoundaryPopped(backendName);
        doFinishBlamePointTrace(index, data, backendName);
    }

    /**
     * This tracer never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    /**
     * Adds the prefix only when missing: "Oracle" becomes "Backends|Oracle", while
     * "Backends|Oracle" is kept as is. The check has no separator, so "BackendsX" is also kept
     * unprefixed.
     */
    protected String getComponentName(InvocationData data) { 
        String backend = formatParameterizedName(data);
        
        if(!backend.startsWith("Backends")){
            backend = (kBackendsCategoryPrefix + backend);
        }
        
        return backend;
    }
    
    /**
     * Public lookup by backend name that uses the general accumulator factory methods rather than
     * the backend-specific ones used by the create hooks below.
     */
    public IIntegerAverageDataAccumulator getResponseTimeAccumulator( String backendName ) {
        return( getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator( backendName ) );
    }
    
    public ILongIntervalCounterDataAccumulator getPerIntervalAccumulator( String backendName ) {
        return( getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( backendName ) );
    }    

	protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator( String name ) {
		return( getDataAccumulatorFactory().safeGetBackendIntegerAverageDataAccumulator( name ) );
    }
    
	protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator( String name ) {
		// Per-interval counts and errors (below) use the same factory method, so they differ only
		// by the name passed in.
		return( getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator( name ) );
	}
    
	protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator( String name ) {
		return(
			getDataAccumulatorFactory().safeGetBackendIntegerFluctuatingCounterDataAccumulator(
				name ) );
	}

	protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator( String name ) {
		return( getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator( name ) );
	}
    
	/**
	 * Stalls use the aggregating form of the fluctuating counter, while concurrent invocations
	 * above use the plain form.
	 */
	protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator( String name ) {
		return(
			getDataAccumulatorFactory()
				.safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator( name ) );
	}

}
