/*
 * Limits backend tracing to JNDI LDAP contexts. ITracer_startTrace passes to BackendTracer only
 * when the traced object's runtime class is com.sun.jndi.ldap.LdapCtx, and it records that choice
 * as true under the LDAP key of the invocation data. ITracer_finishTrace reads the same key, so a
 * finish is passed on only for an invocation whose start was.
 */
package com.dorratra.introscope.agent.trace.backend.ldap.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class LdapTracer extends BackendTracer implements BackendProtocolsConstants {
	
    final IAgent fAgent;
    Module module = new Module("LDAP");
    
    @Override
	public void ITracer_finishTrace(int executionPhase, InvocationData invocationData) {
    	if(invocationData.get(LDAP) != null && (Boolean)invocationData.get(LDAP)){
    		super.ITracer_finishTrace(executionPhase, invocationData);
    	}
    }

	@Override
	public void ITracer_startTrace(int executionPhase, InvocationData invocationData) {
		// The class name must match exactly, so subclasses of LdapCtx and other context classes
		// are not traced.
		if(invocationData.getInvocationObject().getClass().getName().equals("com.sun.jndi.ldap.LdapCtx")){
			invocationData.put(LDAP, true);
			super.ITracer_startTrace(executionPhase, invocationData);
		}
	}

	public LdapTracer(IAgent agent, AttributeListing parameterNameValues, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameterNameValues, probeIdentification, sampleTracedObject);
        this.fAgent = agent;
    }

}
