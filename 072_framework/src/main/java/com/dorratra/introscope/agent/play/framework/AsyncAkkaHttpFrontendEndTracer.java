/*
 * Ends an asynchronous HTTP frontend trace by reading the response status straight from the status
 * object, without a data resolver. The status object is the invocation target when the call has no
 * parameters, and otherwise the first parameter. The code comes from its intValue() and the reason
 * text from its defaultMessage(). A failed lookup is logged and gives -1 or null.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class AsyncAkkaHttpFrontendEndTracer
					extends AsyncHttpFrontendEndTracer
{

	public AsyncAkkaHttpFrontendEndTracer(
			IAgent agent, 
			AttributeListing parameters, 
			ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);		
	}
	
	@Override
	public String getHttpStatusMessage(InvocationData data) {
		try {
			Object status = getStatusObject(data);
			// The reason is the status type's default message, not a text set by the application.
			Object statusMessage = ReflectionUtils.invokeMethodOnObject(status, "defaultMessage", true, feedback);
			if(!(statusMessage instanceof String)) {
				return null;
			} else {
				return (String)statusMessage;
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		} catch (ReflectionLookupException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusReasonErrorMessage, e, feedback);
		}
		return null;
	}

	@Override
	public int getHttpStatusCode(InvocationData data) {
		try {
			Object status = getStatusObject(data);
			Object code = ReflectionUtils.invokeMethodOnObject(status, "intValue", true, feedback);
			// A null, or a non-Integer result from intValue(), is reported as -1, matching the
			// backend tracers.
			if(!(code instanceof Integer)) {
				return -1;
			} else {
				return (Integer)code;
			}
		} catch (IllegalArgumentException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		} catch (IllegalAccessException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		} catch (InvocationTargetException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		} catch (ReflectionLookupException e) {
			AkkaUtils.logException(AkkaUtils.HTTPStatusCodeErrorMessage, e, feedback);
		}
		return -1;
	}

	/**
	 * Works for a hook on the status object itself and for a callback that is handed the status as
	 * its first argument.
	 */
	private Object getStatusObject(InvocationData data) {
		if (data.getInvocationParameterCount() < 1) {
			return data.getInvocationObject();
		}
		return data.getInvocationParameterAsObject(0);
	}
	
	/**
	 * Returns false because the status is read directly above, so no resolver is needed for this
	 * tracer to report status.
	 */
	@Override
	public boolean isNullDataResolver() {
		return false;
	}

}
