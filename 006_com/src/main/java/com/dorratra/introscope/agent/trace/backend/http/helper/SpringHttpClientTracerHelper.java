package com.dorratra.introscope.agent.trace.backend.http.helper;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Arrays;
import java.util.List;

/**
 * Helper for the Spring HTTP client tracer.
 * Decides once per invocation whether a backend trace is started; requests of the
 * listed Spring request classes are not traced by this tracer.
 */
public class SpringHttpClientTracerHelper
{
    private static Module module = new Module("SpringHttpClientTracerHelper");
    private static final String sharedDataKey = "com.dorratra.introscope.agent.trace.backend.http.helper.SpringHttpClientTracerHelper";
    private static final List expectedClassNames = Arrays.asList(new String[]{
        "org.springframework.http.client.SimpleBufferingClientHttpRequest"});
    
    //Checks if some code along the stack has already initialized this tracer. This way we are ensured that we are 
    //initializing this tracer only at one place in the stack(the first one).
    public static boolean startBackendTrace(InvocationData data, IModuleFeedbackChannel logger)
    {
        try
        {
            // The first answer is cached in the invocation data and returned on every later call.
            Object sharedData = data.get(sharedDataKey);
            if (sharedData != null)
            {
                return  (Boolean) sharedData;
            }
            
            // A null invocation object falls through and the trace is started.
            if (data.getInvocationObject() != null)
            {
                String className = data.getInvocationObject().getClass().getName();
                // The match is on the exact class name, so subclasses of the listed classes are
                // still traced.
                if (expectedClassNames.contains(className))
                {
                    data.put(sharedDataKey, Boolean.FALSE);
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            // Unlike the HttpURLConnection helper, an error here still falls through and records
            // TRUE, so the trace starts.
            logger.error(module, "Unable to get inputStream:" + e);
            logger.error(e);
        }
        //By default the trace is started.
        data.put(sharedDataKey, Boolean.TRUE);
        return true;
    }

    /**
     * Returns false when startBackendTrace never ran for this invocation data.
     */
    public static boolean backendTraceStarted(InvocationData data)
    {
        Object sharedData = data.get(sharedDataKey);
        if (sharedData != null)
        {
            Boolean traceWasStarted = (Boolean)sharedData;
            return traceWasStarted.booleanValue();
        }
        return false;
    }
}
