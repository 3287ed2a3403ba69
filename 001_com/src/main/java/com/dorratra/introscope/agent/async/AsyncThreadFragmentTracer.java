/*
 * Frontend tracer for thread fragments that changes which metric types FrontendTracer registers.
 * Each create*Metric override picks one of two type constants depending on isFragments.
 * isFragments is true unless AsyncVirtualStack reports fragments as frontends. Each override then
 * registers a single metric through RepositoryFactory. The createFrontend* methods reach the
 * parent's standard metric creation for callers that need it. Business-transaction metrics are
 * switched off, and both parameter-callback methods pass input through unchanged.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AsyncThreadFragmentTracer extends FrontendTracer 
{
    public AsyncThreadFragmentTracer(IAgent agent,
    				AttributeListing parameters, ProbeIdentification probe,
    				Object sampleTracedObject)
    {
    	super(agent, parameters, probe, sampleTracedObject);
    }  
    
    
    @Override
    protected boolean resolveGenerateBusinessTransactionMetricsProperty() {
        return false ;
    }
    
    protected AgentMetric[] createTimerMetric(String formattedMetricName) {
    	// The first constant is used while fragments are reported as fragments; the second when
    	// they are reported as frontends.
    	int metricType = isFragments() ? 1025 : 268436481 ;
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, 
                "Invalid Names:Invalid name given for an integer duration metric") ; 
        return new AgentMetric[] {metric} ;
    }

    protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
    	// The per-interval counter and the errors metric below use the same pair of type
    	// constants.
    	int metricType = isFragments() ? 8194 : 268443650 ;
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, 
                "Invalid Names:Invalid name given for a long interval counter metric") ; 
        return new AgentMetric[] {metric} ;
    }

    protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName) {
    	// Same fragment-versus-frontend choice as above, applied to the concurrent invocation
    	// counter.
    	int metricType = isFragments() ? 257 : 268435713 ;
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, 
                "Invalid Names:Invalid name given for an integer fluctuating counter metric") ;
        return new AgentMetric[] {metric} ;
    
    }

    protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
    	int metricType = isFragments() ? 8194 : 268443650 ;
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, 
                "Invalid Names:Invalid name given for a long interval counter metric") ; 
        return new AgentMetric[] {metric} ;
    }

    protected AgentMetric[] createStallsMetric(String formattedMetricName) {
    	// Stalls use their own pair of type constants, chosen the same way.
    	int metricType = isFragments() ? 385 : 268435841 ;
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, 
                "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric") ;
        return new AgentMetric[] {metric} ;
    }

    
    /**
     * Each createFrontend* method skips this class's overrides and calls FrontendTracer's
     * implementation directly.
     */
    protected AgentMetric[] createFrontendTimerMetric(String formattedMetricName) {
    	return super.createTimerMetric(formattedMetricName) ;
    }

    protected AgentMetric[] createFrontendPerIntervalMetric(String formattedMetricName) {
    	return super.createPerIntervalMetric(formattedMetricName) ;
    }

    protected AgentMetric[] createFrontendConcurrentInvocationMetric(String formattedMetricName) {
    	return super.createConcurrentInvocationMetric(formattedMetricName) ;
    
    }

    protected AgentMetric[] createFrontendErrorsMetric(String formattedMetricName) {
    	return super.createErrorsMetric(formattedMetricName) ;
    }

    protected AgentMetric[] createFrontendStallsMetric(String formattedMetricName) {
    	return super.createStallsMetric(formattedMetricName) ;
    }
    
    /**
     * Negation of AsyncVirtualStack.reportFragmentsAsFrontend; it is checked each time a metric is
     * created, not cached.
     */
    protected boolean isFragments() {
    	return ! AsyncVirtualStack.reportFragmentsAsFrontend() ;
    }

	/**
	 * Adds no parameters.
	 */
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData data, Map parameters) {
		
	}


	/**
	 * Returns the given map as it is, without adding anything.
	 */
	public Map IInvocationDataParameterCallback_addParametersAndReturnMap(
			InvocationData data, Map parameters) {
	
		return parameters;
	}

};
