package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * An AsyncFrontendEndTracer implementation designed for use with instrumented
 * Frontend's which are HTTP based. This tracer is responsible for implementing the
 * following requirements:
 * 
 *  - If the downstream trace has thrown an exception (however this can be configured)
 *    then we do not report the status code.
 *    
 *  - If the downstream trace has completed successfully, then we compute and report http status codes
 *    if available, and report an error if the http status code is in the range of 400 to 599
 *    
 */
public abstract class AsyncHttpFrontendEndTracer extends AsyncFrontendEndTracer
{
    public static final Module   module         = new Module("AsyncHttpFrontendEndTracer");
    public IModuleFeedbackChannel feedback;
    public final IAgent             agent;
    /**
     * Sentinel that getHttpStatusCode returns when there is no status. Any other value, including
     * 0, counts as a real status code.
     */
    private int UNKNOWN_STATUS_CODE    = -1;

    public AsyncHttpFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        this.agent    = agent;
        this.feedback = getAgent().IAgent_getModuleFeedback();
    }
    
    /**
     * Reports the HTTP status code, then lets the super class finish the trace.
     * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, InvocationData)
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
    {
        try
        {
            // The status is handled only when the invocation did not throw, or when a subclass
            // opts in through showStatusCodeIfExceptionThrown.
            if (!data.hasInvocationThrownException() || showStatusCodeIfExceptionThrown())
            {
                this.handleStatusCodeAndError(data);
            }
        }
        catch (ClassCastException e)
        {
            feedback.error(module, "doOnEndTrace - expected \"elementData\" to be an instance of InvocationData");
            feedback.verbose(e);
        }
        // The super class finishes the trace after the status decoration, and also after a
        // ClassCastException has been caught and logged.
        super.ITracer_finishTrace(tracerIndex, data);
	}
	
	/**
	 * This method allows extending classes to determine whether they
	 * should still check the status code if an exception is thrown.
	 * This behaviour is configured as default with false but can
	 * be over ridden for certain stack types.
	 * @return true to report the status code even when an exception was thrown
	 */
    protected boolean showStatusCodeIfExceptionThrown()
    {
        return false;
    }

    /**
     * Subclasses can return false so that 4xx and 5xx codes are not reported as errors. The "HTTP
     * Status Code" parameter is still recorded.
     */
    protected boolean generateErrorForErrorStatusCode()
    {
        return true;
    }
    
    /**
     * Tries to determine if there is an HTTP Status to report. Failing to find one would result in
     * silently doing nothing.
     * 
     * @param data The <code>InvocationData</code> for this stack element.
     */
    public void handleStatusCodeAndError(InvocationData data)
    {
         int status = UNKNOWN_STATUS_CODE;
         String message = null;
         // When the null data resolver is in use, the status code and message are never asked for.
         if (isNullDataResolver())
         {
             return;
         }
         // A return of UNKNOWN_STATUS_CODE (-1) leaves the component undecorated.
         status = getHttpStatusCode(data);
         if (status == UNKNOWN_STATUS_CODE)
         {
             return;
         }
         String statusStr = null;

         message = getHttpStatusMessage(data);
         // For example, 404 with message "Not Found" gives "404 - Not Found", and 404 with a null
         // message gives "404".
         statusStr = (message != null) ? (Integer.toString(status) + " - " + message) : Integer.toString(status);
         // The range is inclusive, so 399 is not an error and 599 is. An error also needs
         // ErrorFeature to qualify it for the current transaction.
         if(status >= 400 && status <= 599 && generateErrorForErrorStatusCode())
         {
             if(ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, statusStr))
             {
                 AsyncVirtualStack.decorateComponentWithError(data,  statusStr);
             }
         }
         // This is recorded for every known status, whether or not it was reported as an error.
         asyncStack.decorateComponentWithParam(data, "HTTP Status Code", statusStr, "Frontend component");
    }
    
    /**
     * This method allows extending classes to define whether or not to use the null data resolver.
     * 
     * If true, no HTTP status code is computed or reported by this tracer.
     * @return true if the null data resolver is used
     */
    public abstract boolean isNullDataResolver();
    
    public abstract int getHttpStatusCode(InvocationData data);
    
    public abstract String getHttpStatusMessage(InvocationData data);
}
