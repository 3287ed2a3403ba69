/*
 * Records, once per traced invocation, whether that invocation should start a backend trace,
 * storing the decision as a Boolean in its InvocationData under a fixed key. startBackedTrace
 * makes the decision on its first call, from HttpResponseHelper's backend-called flag for the
 * invoked connection, and returns the stored value on later calls. backendTraceStarted only reads
 * that stored value.
 */
package com.dorratra.introscope.agent.trace.backend.http.helper;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class HttpURLConnectionTracerHelper {
    private static final String sharedDataKey = "com.dorratra.introscope.agent.trace.backend.http.helper.HttpURLConnectionTracerHelper";  //$NON-NLS-1$
    private static final Module module = new Module("HttpURLConnectionTracerHelper");                                                 //$NON-NLS-1$

    /**
     * Returns true only when the connection has not already been marked as backend-called; a
     * marked connection stores and returns false.
     */
    public static boolean startBackedTrace(InvocationData invocationData, IModuleFeedbackChannel logger) {
        try {
            Object sharedData = invocationData.get(sharedDataKey);
            if (sharedData != null) {
                return ((Boolean) sharedData).booleanValue();
            } else {
                boolean called = HttpResponseHelper.getBackendCalledAttribute(invocationData.getInvocationObject());
                if (called) {
                    invocationData.put(sharedDataKey, Boolean.FALSE);
                    return false;
                } else {
                    invocationData.put(sharedDataKey, Boolean.TRUE);
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(module, new StringBuilder("Unable to set sharedDataKey").append(e).toString());  //$NON-NLS-1$
            logger.error(e);
            // Storing FALSE after an error makes later calls for this invocation return false
            // instead of retrying.
            invocationData.put(sharedDataKey, Boolean.FALSE);
            return false;
        }
    }


    /**
     * Returns false when startBackedTrace has not run for this invocation, as well as when it
     * decided against starting a trace.
     */
    public static boolean backendTraceStarted(InvocationData invocationData) {
        Object sharedData = invocationData.get(sharedDataKey);
        if (sharedData != null) {
            Boolean traceWasStarted = (Boolean) sharedData;
            if (traceWasStarted.booleanValue()) {
                return true;
            }
        }

        return false;
    }

}
