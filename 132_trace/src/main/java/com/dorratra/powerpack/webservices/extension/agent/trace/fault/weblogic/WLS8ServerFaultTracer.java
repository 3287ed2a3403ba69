/*
 * Supplies the message context for SOAP fault tracing of WebLogic 8 server calls by overriding
 * getMessageContext from ASOAPFaultTracer. The constructor forwards its arguments unchanged, and
 * all other tracing behavior comes from the superclass.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * <code>WLS8ServerFaultTracer.java</code>
 * 
 * <P>
 * Reports SOAP Faults if any occure.
 */
public class WLS8ServerFaultTracer extends ASOAPFaultTracer {

    /**
     * Creates a new instance of WLS8ServerFaultTracer.
     */
    public WLS8ServerFaultTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject ) {
        super ( agent, parameters, probe, sampleTracedObject );
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer#getMessageContext(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected Object getMessageContext ( InvocationData data ) {
        // The context is the traced call's third argument (index 2, zero-based), and it is
        // returned as is, including null, without any type check.
        Object context = data.getInvocationParameterAsObject ( 2 );
        return context;
    }
}
