package com.dorratra.introscope.agent.trace.backend.http.helper;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.HttpURLConnection;

/**
 * 
 * This finder helps HttpClientTracer's ClassAndMethodFinder determine whether it should instrument HttpURLConnection
 * methods.
 * The helper checks whether the connection's "inputStream" field is already set. If it is set, no backend trace is
 * started; otherwise the backend trace is started.
 *
 */
public class HttpURLConnectionTracerHelper {

	
    /**
     * This value is used to access data that has been placed on a InvocationData object
     */
	private static final String sharedDataKey = HttpURLConnectionTracerHelper.class.getName();
	
    private final static Module module = new Module("HttpURLConnectionTracerHelper");

	/**
	 * Helps the ClassAndMethodMatchFinder determine at startBackendTrace time whether or not the current method under instrumentation for HttpURLConnection should be traced for the backend.
	 * It should be traced if the connection's inputStream field is not set.
	 * 
	 * @param invData
	 *            The invocationdata for the current HttpURLConnection method. The result is cached on it.
	 * @param feedback
	 *            Used for reporting errors during the matching process
	 * @return True if the backend trace should be started
	 */
    public static boolean startBackedTrace(InvocationData invData, IModuleFeedbackChannel feedback) {
		// Any exception, including a null invocation object or a failed reflective read, goes to
		// the catch block. That block caches FALSE, so no trace starts.
		try
		{
			//Check to see if the current InvocationData already contains the result of the inputStream check, so that there is only a single result for any particular invocation.
			Object obj = invData.get(sharedDataKey);
			// A cached answer is returned unchanged. All calls within one invocation then agree,
			// even if the inputStream field gets set between them.
			if(obj!=null)
				return ((Boolean)obj).booleanValue();
			
			//Get the HttpURLConnection object that triggered this InvocationData.
			Object object = invData.getInvocationObject();
			Class classz = object.getClass( );
			Class superz = classz.getSuperclass( );
			
			//If the object is an HttpURLConnection, walk up to the class that directly extends HttpURLConnection and read the field from there.
			if (object instanceof HttpURLConnection ) {
				// The field is read on the class that directly extends HttpURLConnection, however
				// deep the runtime class is. If the runtime class extends HttpURLConnection
				// itself, the loop does not run.
				while ( superz != HttpURLConnection.class )
				{
					classz = superz;
					superz = classz.getSuperclass( );
				}
			} 			
			
			//retrieve any currently set inputStream
			Object byteArrayInputStream = ReflectionUtils.getFieldValueOfObject( classz, object, "inputStream" );

			//If no inputStream is present, then go ahead and start a backend trace. If it is present then the backend trace is skipped
			if ( byteArrayInputStream == null )
			{
				// The cached TRUE is what backendTraceStarted reads later, so both methods must
				// keep using the same key.
				invData.put( sharedDataKey, Boolean.TRUE );
				return true;
			}
			else
			{
				invData.put( sharedDataKey, Boolean.FALSE );
				return false;
			}
		}
		catch (Exception ex)
		{
			feedback.error( module, "Unable to get inputStream:" + ex );
			feedback.error( ex );

			//Something went wrong. Block the backend from starting.
			invData.put( sharedDataKey, Boolean.FALSE );
			return false;
		}
	}
    
	/**
	 * Determines if the backend trace was started for the current instrumentation. The evaluation is stored on the invocationdata and should be identical to the result from startBackendTrace.
	 * 
	 * @param invData
	 *            The invocationdata for the current HttpURLConnection method.
	 * @return True if the backend trace was started
	 */
	public static boolean backendTraceStarted(InvocationData invData) {
		// A missing entry means startBackedTrace never ran for this invocation, and that counts as
		// not started.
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
