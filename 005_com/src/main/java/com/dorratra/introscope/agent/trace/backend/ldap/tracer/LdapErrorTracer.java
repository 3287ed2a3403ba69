/*
 * Reports methods that threw, through MethodThrewErrorReportingTracer, but only for invocations
 * marked as LDAP. Both the start and the finish check for a Boolean true under the LDAP key of the
 * invocation data, which LdapTracer.ITracer_startTrace stores for LdapCtx targets. Without that
 * mark, for instance when no such start ran first on the same data, both calls do nothing.
 */
package com.dorratra.introscope.agent.trace.backend.ldap.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.util.properties.AttributeListing;

public class LdapErrorTracer extends MethodThrewErrorReportingTracer {

    final IAgent fAgent;

    public LdapErrorTracer(IAgent agent, AttributeListing parameterNameValues, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameterNameValues, probeIdentification, sampleTracedObject);
        this.fAgent = agent;
    }
	
	@Override
	public void ITracer_finishTrace(int executionPhase, InvocationData invocationData) {
		// The null check comes first because unboxing a missing value would throw
		// NullPointerException.
		if(invocationData.get(BackendProtocolsConstants.LDAP) != null 
					&& (Boolean)invocationData.get(BackendProtocolsConstants.LDAP)){
			super.ITracer_finishTrace(executionPhase, invocationData);
		}
		
	}

	@Override
	public void ITracer_startTrace(int executionPhase, InvocationData invocationData) {
		if(invocationData.get(BackendProtocolsConstants.LDAP) != null 
					&& (Boolean)invocationData.get(BackendProtocolsConstants.LDAP)){
			super.ITracer_startTrace(executionPhase, invocationData);
		}
		
	}
	
}
