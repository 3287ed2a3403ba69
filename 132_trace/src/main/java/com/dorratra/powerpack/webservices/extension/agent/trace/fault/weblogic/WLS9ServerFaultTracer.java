/*
 * Supplies the message context for SOAP fault tracing of WebLogic 9 server calls by reading the
 * traced call's first argument. Failures while reading are reported through WSMUtils instead of
 * being thrown to the caller.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.weblogic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * <code>WLS9ServerFaultTracer.java</code>
 * 
 * <P>
 * Reports SOAP Faults if any occur, reading the message context from the
 * first invocation parameter.
 */
public class WLS9ServerFaultTracer extends ASOAPFaultTracer {

    /**
     * Creates a new instance of WLS9ServerFaultTracer.
     */
    public WLS9ServerFaultTracer ( IAgent agent, AttributeListing params, ProbeIdentification probe, Object tracedObj ) {
        super ( agent, params, probe, tracedObj );
    }

    @Override
    protected Object getMessageContext ( InvocationData data ) {
        // Any Throwable raised while reading the invocation is caught here and passed to
        // WSMUtils.handleError under the message-context error key, and the method then returns
        // null as the context.
        try {
            data.getInvocationObject();
            Object context = data.getInvocationParameterAsObject ( 0 );
            return context;
        }
        catch ( Throwable t ) {
            WSMUtils.handleError ( getAgent(), "WebServices_Error_Retrieving_Message_Context", t );
        }
        return null;
    }

}
