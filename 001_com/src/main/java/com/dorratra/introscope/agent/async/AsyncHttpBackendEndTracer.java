/*
 * Completes an async HTTP backend by recording its status code: the code and message come from
 * subclass hooks or, when the code is unknown, are parsed back from an HTTP Status Code parameter
 * already on the backend component. The code and message are joined into one string, set as that
 * parameter, and for 400 to 599 may also mark the component with an error. Static helpers join and
 * split that "code - message" form.
 */
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public abstract class AsyncHttpBackendEndTracer extends AsyncBackendEndTracer
{
	/**
	 * Feedback channel taken from the agent in the constructor, used to report a
	 * ClassCastException.
	 */
	public IModuleFeedbackChannel feedback;

	public abstract boolean isNullDataResolver();

	public abstract int getHttpStatusCode(InvocationData data);

	public abstract String getHttpStatusMessage(InvocationData data);

	public static final Module module = new Module("AsyncHttpBackendEndTracer");
	public final IAgent agent;

	/**
	 * A status code of -1 means the subclass could not supply one; SEP is the separator between
	 * code and message.
	 */
	private static final int UNKNOWN_STATUS_CODE = -1;
	private static final String SEP = " - ";

	public AsyncHttpBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		this.agent = agent;
		this.feedback = getAgent().IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			// By default the status is handled only when the invocation threw nothing; subclasses
			// can override showStatusCodeIfExceptionThrown to handle it anyway.
			if (!data.hasInvocationThrownException() || showStatusCodeIfExceptionThrown())
			{
				handleStatusCodeAndError(data);
			}
		}
		catch (ClassCastException castException)
		{
			feedback.error(AsyncHttpBackendEndTracer.module, "doOnEndTrace - expected \"elementData\" to be an instance of InvocationData");
			feedback.verbose(castException);
		}

		super.ITracer_finishTrace(tracerIndex, data);
	}

	protected boolean showStatusCodeIfExceptionThrown()
	{
		return false;
	}

	protected boolean generateErrorForErrorStatusCode()
	{
		return true;
	}

	public void handleStatusCodeAndError(InvocationData data)
	{
		if (isNullDataResolver())
		{
			return;
		}

		int statusCode = getHttpStatusCode(data);
		StringBuilder messageBuilder = null;

		// With an unknown code, the value already stored in the HTTP Status Code parameter is
		// parsed; if that is missing or has no leading number, nothing is recorded.
		if (statusCode == UNKNOWN_STATUS_CODE)
		{
			AsyncVirtualStack asyncStack = this.asyncStack;
			AsyncVirtualStack asyncStack1 = this.asyncStack;
			String ecStr = asyncStack.getComponentDecoratedWithParam(data, "HTTP Status Code", "Backend component");
			if (ecStr != null)
			{
				messageBuilder = new StringBuilder();

				statusCode = decomposeStatusCode(ecStr, messageBuilder);
			}

			if (statusCode == -1)
			{
				return;
			}
		}

		String statusMessage = null;

		// A message parsed from the stored parameter is preferred over the subclass message.
		if (messageBuilder != null && messageBuilder.length() > 0)
		{
			statusMessage = messageBuilder.toString();
		}
		else
		{
			statusMessage = getHttpStatusMessage(data);
		}

		String responseCode = AsyncHttpBackendEndTracer.composeStatusCode(statusCode, statusMessage);

		// Only 400 to 599 can become an error, and only when generateErrorForErrorStatusCode
		// allows it and the error qualification for the current transaction accepts the composed
		// string.
		if ((statusCode >= 400) && (statusCode <= 599) && generateErrorForErrorStatusCode() && ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, responseCode))
		{
			AsyncVirtualStack asyncStack = this.asyncStack;
			AsyncVirtualStack.decorateComponentWithError(data, responseCode);
		}

		AsyncVirtualStack asyncStack = this.asyncStack;
		AsyncVirtualStack asyncStack1 = this.asyncStack;
		// The composed string is written back as the HTTP Status Code parameter, which the
		// unknown-code branch reads.
		asyncStack.decorateComponentWithParam(data, "HTTP Status Code", responseCode, "Backend component");
	}

	/**
	 * For example 404 with "Not Found" gives "404 - Not Found", while 200 with a null or empty
	 * message gives just "200".
	 */
	public static String composeStatusCode(int code, String message)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(code);
		if (message != null && message.length() > 0)
		{
			builder.append(" - ");
			builder.append(message);
		}

		return builder.toString();
	}

	/**
	 * Parses a leading signed integer and returns -1 for null, blank or non-numeric input; for
	 * example "404 - Not Found" returns 404 and appends "Not Found", and "-5" returns -5.
	 */
	public static int decomposeStatusCode(String composed, StringBuilder returnMessage)
	{
		int code = -1;
		if (composed != null)
		{
			composed = composed.trim();
		}

		if (composed == null || composed.length() == 0)
		{
			return code;
		}

		char[] asChars = composed.toCharArray();

		int index = 0;
		boolean isNegative = false;

		if (asChars[index] == '-')
		{
			isNegative = true;
			index++;
		}
		else if (asChars[index] == '+')
		{
			isNegative = false;
			index++;
		}

		if ((index < asChars.length) && Character.isDigit(asChars[index]))
		{
			code = 0;
		}
		else
		{
			return code;
		}

		while ((index < asChars.length) && Character.isDigit(asChars[index]))
		{
			code = code * 10;

			code += Character.getNumericValue(asChars[index++]);
		}

		if (isNegative)
		{
			code = code * -1;
		}

		// skip the separator between code and message
		index += AsyncHttpBackendEndTracer.SEP.length();

		while ((returnMessage != null) && (index < asChars.length))
		{
			returnMessage.append(asChars[index++]);
		}

		return code;
	}
}
