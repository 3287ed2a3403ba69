package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingController;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.util.properties.AttributeListing;

/**
 * Marks transactions for tracing (with a reason) based on the response time (wall-clock time) of the Component (blamed or constrained Component)
 */
public class ComponentTimeAutoTraceTriggerTracer extends ASingleMetricTracerFactory {

    private static final String kUnformattedAutoTraceTriggerReason = "Response time of Component '%s' exceeded threshold %d s";

	private volatile String fComponentName;
  
    private static final String kResponseTimeThresholdKey = "responsethreshold"; //in seconds

    /**
     * A threshold of 0 is accepted and means every invocation with a positive elapsed time
     * triggers.
     */
    private final long fResponseTimeThresholdInSecs; //in seconds
    private final long fResponseTimeThresholdInMillis;

    
    /**
     * Reads the response time threshold from the probe parameters, falling back on
     * the configured default when it is missing or negative.
     * @param agent
     * @param parameters
     * @param probe
     * @param sampleTracedObject
     */
    public ComponentTimeAutoTraceTriggerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        int paramValue = getIntegerParameter(kResponseTimeThresholdKey, -1);
        if (paramValue >= 0) {
        	fResponseTimeThresholdInSecs = paramValue;
        }
        else {
        	// Used when the parameter is missing or negative, since the lookup defaults to -1.
        	fResponseTimeThresholdInSecs = DeepTraceConfigurations.fComponentTimeThresholdForAutoTraceTrigger;
        }
        // Example: 5 s gives 5000 ms. Long arithmetic keeps any int parameter from overflowing.
        this.fResponseTimeThresholdInMillis = this.fResponseTimeThresholdInSecs * 1000;
    }
    
    /**
     * Start the wall clock timer
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        data.storeWallClockStartTime();
    }



    /**
     * check and potentially setup the auto tracing trigger
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	InvocationData invocationData = data;
        long elapsed = invocationData.getWallClockElapsedTime();
        
        // The comparison is strict, so an elapsed time exactly equal to the threshold does not
        // trigger.
        if (elapsed > this.fResponseTimeThresholdInMillis) {
        	// The name is resolved once, from the first invocation over the threshold, and reused
        	// afterwards even if a later call has a different last blame point. Concurrent first
        	// calls may each compute it, and the last write wins.
        	if(this.fComponentName==null) {
        		this.fComponentName = this.getComponentName(data);
        	}
            if (Logger.isTraceEnabled()) {
                String message = String.format("Response time: %d ms of Component: '%s' is more than configured threshold: %d ms. Requesting AutoTracingController to mark this transaction for tracing.", elapsed, this.fComponentName, this.fResponseTimeThresholdInMillis);
				Logger.logTraceMessage(message);
            }
            // The reason reports the threshold in seconds, while the trace log reports it in
            // milliseconds.
            AutoTracingController.markForAutoTracing(invocationData,
                    String.format(kUnformattedAutoTraceTriggerReason, this.fComponentName, this.fResponseTimeThresholdInSecs),
                    this.fComponentName);
        }
    }

    // start and end of Trace on this tracer don't do anything
	protected IRepository getRepository(InvocationData data,
			ISharedMetricHolder holder) {
		return null;//no metrics are created by this tracer
	}

	protected void doOnStartTrace(int tracerIndex, IStackElement data,
			ISingleMetricHolder mh) {
	}

	protected void doOnEndTrace(int tracerIndex, IStackElement data,
			ISingleMetricHolder mh) {
	}

    /**
     * returns the component Name of last Blame point tracer in the invocation Data.
     * In case it isn't available, it falls back on self (probe id) identification
     */
    public String getComponentName(InvocationData data) {
    	String name = this.getComponentNameOfLastBlamePoint(data);
    	if(name == null) {
    		name = this.getProbeIdentification().getIdentification();
    	}
    	return name;
    }

    /**
     * This method gets the component name of the last blame point tracer in the invocation data object passed in.
     * 
     * NOTE:  If there is no blame point tracer found, it returns null and the invoker will have to decide if it uses
     * some other fallback
     * @param data {@link InvocationData} object
     * @return componentName {@link String} representation of the Component name of the last BlamePoint in Trace
     */
	public String getComponentNameOfLastBlamePoint(InvocationData data) {
		String componentName = null;
		ITracer [] tracers = data.getTracersByType( null );
		
		// Scans from the highest index down to find the innermost blame point. Both
		// BlamePointTracer classes count, and null slots are skipped.
		for (int i = tracers.length-1; i >= 0 ; --i) {
		    if (tracers[i] != null && 
		        (tracers[i] instanceof BlamePointTracer ||
		         tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer)) {
		        componentName = data.getComponentNameAt(i);
		        // A blame point with no name does not stop the scan, so an earlier one can still
		        // supply the name.
		        if(componentName != null) {
		        	break;
		        }
		    }
		}
		return componentName;
	}
    
}
