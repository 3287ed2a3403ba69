/*
 * Sets a reset flag in the thread-local store while the traced method runs. The flag is set only
 * when both encoding support and auto-injection are enabled. It is removed on finish whenever
 * encoding support is on. The tracer is shut off in old agent mode or when auto-injection is
 * disabled.
 */
package com.dorratra.introscope.agent.brtm.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.util.properties.AttributeListing;

public class BrtmResetTracer extends ASingleMetricTracerFactory {
	IAgent agent;
	
	public BrtmResetTracer(IAgent inAgent, AttributeListing inParameters, ProbeIdentification inProbeIdentification, Object inSampleTracedObject) {
		super(inAgent, inParameters, inProbeIdentification, inSampleTracedObject);
		this.agent = inAgent;
	}

	// ////////////////////////
	// TRACER FACTORY
	// //////////////////////
	public boolean ITracerFactory_isShutoff() {
		boolean isAgentOldMode = agent.IAgent_getComponentTracer().isAgentOldMode();
		// Returns true in old agent mode. Otherwise it returns true exactly when auto-injection is
		// disabled.
		return !(isAgentOldMode ? Boolean.FALSE : BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled());
    }

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder) {
		return null;
	}

	public void ITracer_startTrace(int inCASTypeHint, InvocationData inInvocationData) {
		if ( BTThreadLocalAdministrator.getInstance().isEncodingSupport() && 
			 BTThreadLocalAdministrator.getInstance().isAutoInjectionEnabled() ) {
			// The flag is present only between this start and the matching finish on the same
			// thread.
			BTThreadLocalAdministrator.getInstance().insert("browseragent.tracer.reset", Boolean.TRUE);
		}
	}

	public void ITracer_finishTrace(int inCASTypeHint, InvocationData inInvocationData) {
		// Removal checks only encoding support, so the flag is cleared even if auto-injection
		// changed after the start.
		if ( BTThreadLocalAdministrator.getInstance().isEncodingSupport() ) {
			BTThreadLocalAdministrator.getInstance().remove("browseragent.tracer.reset");
		}
	}

    protected void doOnStartTrace(int inCASTypeHint, IStackElement inStackElement, ISingleMetricHolder inSharedMetricHolder) {

    }

	protected void doOnEndTrace(int inCASTypeHint, IStackElement inStackElement, ISingleMetricHolder inSharedMetricHolder) {

	}
}
