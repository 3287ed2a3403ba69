package com.dorratra.introscope.agent.trace.backend.http.helper;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * This finder helps SpringHttpClientTracer's ClassAndMethodFinder determine whether it should start a backend trace.
 * No backend trace is started when the invocation object is a SimpleBufferingClientHttpRequest; all other objects are traced.
 *
 */
public class SpringHttpClientTracerHelper {

	private static Module module = new Module("SpringHttpClientTracerHelper");
	
    /**
     * This value is used to access data that has been placed on a InvocationData object
     */
	private static final String sharedDataKey = SpringHttpClientTracerHelper.class.getName();
	
	/**
	 * Matching uses the exact runtime class name, so subclasses of the listed class are still
	 * traced.
	 */
	private final static List expectedClassNames = Arrays.asList( 
			 "org.springframework.http.client.SimpleBufferingClientHttpRequest");
	

	/**
	 * Helps the ClassAndMethodMatchFinder determine at startBackendTrace time whether or not the current method under instrumentation should be traced for the backend.
	 * It is not traced if the invocation object is one of the expected class names.
	 * 
	 * @param invData
	 *            The invocationdata for the current method. The result is cached on it.
	 * @param feedback
	 *            Used for reporting errors during the matching process
	 * @return True if the backend trace should be started
	 */
    public static boolean startBackendTrace(InvocationData invData, IModuleFeedbackChannel feedback) {
		// A failure here falls through and caches TRUE, so the trace still starts. The
		// HttpURLConnection helper blocks the trace on failure instead.
		try
		{
			//Check to see if the current InvocationData already contains the result of the class check, so that there is only a single result for any particular invocation.
			Object obj = invData.get(sharedDataKey);
			// The first decision is cached, so every call within one invocation gets the same
			// answer.
			if(obj!=null) {
				return ((Boolean)obj).booleanValue();
			}
			
			// A null invocation object skips the class check and is traced.
			if (invData.getInvocationObject() != null) {
				String className = invData.getInvocationObject().getClass().getName();

				//If the className is one of the expected class names then skip the backend trace for this instrumentation.
				if (expectedClassNames.contains(className) ) {
					invData.put( sharedDataKey, Boolean.FALSE );
					return false;	    			
				}
			}

	    }
		catch (Exception ex)
		{
			feedback.error( module, "Unable to get inputStream:" + ex );
			feedback.error( ex );

			//Something went wrong. Go ahead and start the trace.
		}

		//All other methods should be instrumented.
		invData.put( sharedDataKey, Boolean.TRUE );
		return true;
	}
    
	/**
	 * Determines if the backend trace was started for the current instrumentation. The evaluation is stored on the invocationdata and should be identical to the result from startBackendTrace.
	 * 
	 * @param invData
	 *            The invocationdata for the current HttpClient method.
	 * @return True if the backend trace was started
	 */
	public static boolean backendTraceStarted(InvocationData invData) {
		// Returns false when startBackendTrace has not run for this invocation.
		Object obj = invData.get(sharedDataKey);
		if(obj!=null) {
			Boolean val = (Boolean) obj;
			if (val.booleanValue()==true) {
				return true;
			}
		}
		
		return false;
	}

}
