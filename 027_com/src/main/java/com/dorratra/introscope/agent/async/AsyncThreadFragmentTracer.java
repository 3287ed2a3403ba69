/*
 * Times async thread fragments with the frontend tracer's logic but its own metric types. Each of
 * the five metric factories picks a type hint from a pair by isFragments() and returns a
 * one-element array holding the metric from RepositoryFactory. The createFrontend* methods still
 * reach the inherited factories when frontend-style metrics are wanted. isFragments() is true
 * unless AsyncVirtualStack reports fragments as frontend, so that one setting switches every
 * metric type at once.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

public class AsyncThreadFragmentTracer extends FrontendTracer {

	public AsyncThreadFragmentTracer(IAgent a_agent, AttributeListing a_invokerParameters, ProbeIdentification a_identification, Object a_bean) {
		super(a_agent, a_invokerParameters, a_identification, a_bean);
	}
	
	protected AgentMetric[] createTimerMetric(String a_fullName) {
		// The first hint applies when fragments are reported separately and the second when they
		// are reported as frontend; the message string labels a name that the repository rejects.
		int hintBase = (isFragments()) ? 1025 : 268436481;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), a_fullName, hintBase, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createPerIntervalMetric(String a_fullName) {		
		// Per-interval and error metrics use the same hint pair and the same message, so both are
		// long interval counters.
		int hintBase = (isFragments()) ? 8194 : 268443650;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), a_fullName, hintBase, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createConcurrentInvocationMetric(String a_fullName) {
		int hintBase = (isFragments()) ? 257 : 268435713;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), a_fullName, hintBase, "Invalid Names:Invalid name given for an integer fluctuating counter metric");   		
		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createErrorsMetric(String a_fullName) {
		int hintBase = (isFragments()) ? 8194 : 268443650;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), a_fullName, hintBase, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[] { metric };
	}
	
	protected AgentMetric[] createStallsMetric(String a_fullName) {  
		// Stall metrics use the aggregating fluctuating-counter variant, unlike the plain
		// fluctuating counter that concurrent invocations use.
		int hintBase = (isFragments()) ? 385 : 268435841;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), a_fullName, hintBase, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[] { metric };	
	}
	
	// special versions for frontend-ish interaction
	
	protected AgentMetric[] createFrontendTimerMetric(String a_fullName) {
		// Calling super skips this class's override, so the metric type here does not depend on
		// isFragments().
		return super.createTimerMetric(a_fullName);
	}
	
	protected AgentMetric[] createFrontendPerIntervalMetric(String a_fullName) {
		return super.createPerIntervalMetric(a_fullName);
	}
	
	protected AgentMetric[] createFrontendConcurrentInvocationMetric(String a_fullName) {
		return super.createConcurrentInvocationMetric(a_fullName);
	}
	
	protected AgentMetric[] createFrontendErrorsMetric(String a_fullName) {
		return super.createErrorsMetric(a_fullName);
	}
	
	protected AgentMetric[] createFrontendStallsMetric(String a_fullName) {  
		return super.createStallsMetric(a_fullName);
	}
	
	// utility
	
	protected boolean isFragments() {
		// Inverts the AsyncVirtualStack setting: fragments count as fragments unless they are
		// reported as frontend.
		return !AsyncVirtualStack.reportFragmentsAsFrontend();
	}
}
