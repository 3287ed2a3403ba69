/*
 * Detects and reports SOAP faults for WebSphere 6 server calls by overriding both
 * getMessageContext and reportFaultIfExists. The context comes from the call's fourth argument,
 * and its SOAP body is obtained via SOAPUtils and inspected by name through WSMUtils. If the body
 * holds no reportable fault, an exception thrown by the traced call is reported instead.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.fault.websphere;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.SOAPUtils;
import com.dorratra.powerpack.sysview.httptracer.WSMUtils;
import com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * <code>WAS6ServerFaultTracer.java</code>
 * 
 * <P>
 * Reports SOAP Faults if any are thrown by Server side web services on WebSphere
 * 6.x.
 */
public class WAS6ServerFaultTracer extends ASOAPFaultTracer {

    public WAS6ServerFaultTracer ( IAgent agent, AttributeListing params, ProbeIdentification probe, Object tracedObj ) {
        super ( agent, params, probe, tracedObj );
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer#getMessageContext(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected Object getMessageContext ( InvocationData data ) {
        Object context = data.getInvocationParameterAsObject ( 3 );
        return context;
    }

    /* (non-Javadoc)
     * @see com.dorratra.powerpack.webservices.extension.agent.trace.fault.ASOAPFaultTracer#reportFaultIfExists(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected boolean reportFaultIfExists ( InvocationData data ) {
        boolean faultExists = false;
        try {
            Object body = SOAPUtils.getBody ( getMessageContext ( data ) );
            // Because hasFault is invoked by name, a missing method, a null result or a
            // non-Boolean result throws here and is handled by the catch below.
            Boolean hasFault = ( Boolean ) WSMUtils.invokeMethodOnObject ( body, "hasFault" );
            if ( hasFault.booleanValue() ) {
                Object fault = WSMUtils.invokeMethodOnObject ( body, "getFault" );
                if ( fault != null ) {
                    String faultString = ( String ) WSMUtils.invokeMethodOnObject ( fault, "getFaultString" );
                    reportFault ( faultString, data );
                    faultExists = true;
                }
            }
            // A body fault takes precedence, so at most one fault is reported per call. For
            // example, if hasFault is true but getFault returns null, control falls through to the
            // thrown exception's message.
            if ( !faultExists && data.hasInvocationThrownException() ) {
                this.reportFault ( data.getInvocationThrownException().getMessage() , data );
                faultExists = true;
            }
        }
        catch ( Throwable bomb ) {
            // faultExists is set only after reportFault returns, so an error inside reportFault
            // still yields false.
            WSMUtils.handleError ( getAgent(), "WebServices_Error_Retrieving_Message_Fault", bomb );
        }
        return faultExists;
    }
}
