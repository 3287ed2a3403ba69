/*
 * Supplies the message context for SOAP fault tracing of WebSphere 5 server calls by overriding
 * getMessageContext. Fault detection and reporting are left to ASOAPFaultTracer, and the
 * constructor hands its arguments to it unchanged.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * <code>WAS5ServerFaultTracer.java</code>
 * 
 * <P>
 * Reports SOAP Faults thrown by Server side web services on WebSphere.
 */
public class WAS5ServerFaultTracer extends ASOAPFaultTracer {

    public WAS5ServerFaultTracer ( IAgent agent, AttributeListing params, ProbeIdentification probe, Object tracedObj ) {
        super ( agent, params, probe, tracedObj );
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer#getMessageContext(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected Object getMessageContext ( InvocationData data ) {
        // Index 0 is the traced call's first argument. There is no try block here, unlike the
        // WebLogic 9 variant, so any exception from this lookup propagates to the caller.
        Object context = data.getInvocationParameterAsObject ( 0 );
        return context;
    }
}
