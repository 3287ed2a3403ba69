/*
 * On finish of an async HTTP frontend invocation, reads the response status code and message from
 * the subclass, records them as an "HTTP Status Code" parameter on the frontend component, and for
 * codes 400 to 599 marks the component with an error when ErrorFeature qualifies the response.
 * Unlike the backend counterpart, a code of -1 ends handling with no fallback to a value already
 * decorated on the component.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public abstract class AsyncHttpFrontendEndTracer extends AsyncFrontendEndTracer
{
	public static final Module module = new Module("AsyncHttpFrontendEndTracer");
	public final IAgent agent;

	private int UNKNOWN_STATUS_CODE = -1;

	public abstract boolean isNullDataResolver();
	public abstract int getHttpStatusCode(InvocationData elementData);
	public abstract String getHttpStatusMessage(InvocationData elementData);

	public IModuleFeedbackChannel feedback;

	public AsyncHttpFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		this.agent = agent;
		feedback = getAgent().IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_finishTrace(int ts, InvocationData data)
	{
		try
		{
			// Invocations that threw skip status handling unless showStatusCodeIfExceptionThrown
			// returns true; a ClassCastException is logged, and the superclass finish still runs.
			if ( !data.hasInvocationThrownException() || showStatusCodeIfExceptionThrown() )
			{
				handleStatusCodeAndError(data);
			}
		}
		catch (ClassCastException cce)
		{
			feedback.error(module, "doOnEndTrace - expected \"elementData\" to be an instance of InvocationData");
			feedback.verbose(cce);
		}

		super.ITracer_finishTrace(ts, data);
	}

	protected boolean showStatusCodeIfExceptionThrown()
	{
		return false;
	}
	
	/**
	 * By default, if the frontend component responds with an error
     * status code, then we report an error on the frontend component
	 * with a metric.
	 * 
	 * @return Flag indicating if an error metric should be assigned by the default
	 * implementation.
	 */
	protected boolean generateErrorForErrorStatusCode()
	{
		return true;
	}

	public void handleStatusCodeAndError(InvocationData elementData)
    {
		if ( isNullDataResolver() )
		{
			return;
		}

		int statusCode = getHttpStatusCode(elementData);

		if ( statusCode == UNKNOWN_STATUS_CODE )
		{
			return;
		}

		String statusMessage = getHttpStatusMessage(elementData);

		String responseCode = null;

		if (statusMessage != null )
		{
			// For example, 500 with "Internal Server Error" gives "500 - Internal Server Error"; a
			// non-null empty message still appends the separator, giving "500 - ".
			responseCode = (new StringBuilder(String.valueOf(Integer.toString(statusCode)))).append(" - ").append(statusMessage).toString();
		}
		else
		{	
			responseCode = Integer.toString(statusCode);
		}
		
		// ErrorFeature receives the combined string, such as "404 - Not Found", not the bare code.
		if ( statusCode >= 400 && statusCode <= 599 && generateErrorForErrorStatusCode() )
		{			
			if (  ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, responseCode) )
			{
				AsyncVirtualStack.decorateComponentWithError(elementData, responseCode);
			}
		}
		
		asyncStack.decorateComponentWithParam(elementData, "HTTP Status Code", responseCode, "Frontend component");
	}
}
