package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpResponseHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer to grab status message from HttpURLConnection to add to snapshot data.
 */
public class HttpStatusMsgFetcherTracer extends ASingleInstanceTracerFactory {
	
	/**
	 * Computed once per factory instance, starting from kNone.
	 */
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	private static Module sModule = new Module("HttpStatusMsgFetcherTracer");

    protected IModuleFeedbackChannel logger = null;

    public HttpStatusMsgFetcherTracer(IAgent agent, AttributeListing attributeListing,
            ProbeIdentification probeIdentification, Object sample) {
        super(agent, attributeListing, probeIdentification, sample);
        logger = agent.IAgent_getModuleFeedback();
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // nothing to do on match start
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        try {
            
            if( ! HttpResponseHelper.getBackendCalledAttribute(invocationData.getInvocationObject())) {
                // backend has not been called yet. short-circuit.
                return;
            }
            
            // the header index passed to getHeaderField
            Object arg0 = invocationData.getInvocationParameterAsObject(0);
            
            // This stays the stored message when the status line is null, not HTTP/1.x or lacks a
            // reason phrase.
            String statusMessage = "Unknown";
            
            if (arg0 instanceof Integer && (((Integer) arg0).intValue() == 0)) {
                // user just called getHeaderField(0)
                
                /* this will be the status line, something like:
                 * HTTP/1.1 200 Ok
                 * HTTP/1.1 200 OK
                 * HTTP/1.1 301 Permanently Moved
                 * 
                 * parse out the actual message and use that to populate the response message.
                 */
                Object ret = invocationData.getInvocationReturnValueAsObject();
                
                String statusLine = (String) ret;
                
                // Example: "HTTP/1.1 404 Not Found" gives firstSpace 8 and secondSpace 12. The
                // substring from 13 is "Not Found".
                if (statusLine != null && statusLine.startsWith("HTTP/1.")) {
                
                    // now try to parse out status message
                    int firstSpace = statusLine.indexOf(' ');
                    
                    if (firstSpace > 0) {
                    
                        int secondSpace = statusLine.indexOf(' ', firstSpace + 1);
                        
                        // "HTTP/1.1 200" has no second space, so the message stays "Unknown".
                        // "HTTP/1.1 200 " with a trailing space stores an empty string.
                        if (secondSpace > 0 && secondSpace < statusLine.length()) {

                            statusMessage = statusLine.substring(secondSpace + 1);
                        }
                    }
                }
                
                // Only the status line sets the message; other header indices leave it as it is.
                HttpResponseHelper.putResponseMessage(invocationData.getInvocationObject(), statusMessage, logger);
            }
        } catch (ThreadDeath death) {
            // ThreadDeath is rethrown so a thread stop is not swallowed. Any other Throwable is
            // only logged, so tracing never changes the caller's result.
            throw death;
        } catch (Throwable t) {
            // Logging is guarded too, because a failure here must not escape into the traced call.
            try {
                logger.error(sModule, "getHttpStatusMessage() Unable to get status message: " + t.toString());
                logger.verbose(t);
            } catch (ThreadDeath death) {
                throw death;
            } catch (Throwable t2) {
                // nothing to do now
            }
        }
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReEntryLeveL;
    }
    
    /**
     * This factory never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
