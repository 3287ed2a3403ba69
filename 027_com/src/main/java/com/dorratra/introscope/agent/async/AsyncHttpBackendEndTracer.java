/*
 * Finishes tracing an async HTTP backend call by reading the response status, recording it as an
 * "HTTP Status Code" parameter on the backend component and, for codes 400 to 599, marking the
 * component with an error when ErrorFeature qualifies it. Subclasses supply the status code and
 * message. When the code is -1, the value already decorated on the component is parsed back with
 * decomposeStatusCode, which reads the "code - message" form that composeStatusCode writes.
 * ITracer_finishTrace does this before delegating to the superclass, and skips it for invocations
 * that threw unless showStatusCodeIfExceptionThrown is overridden.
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
	public static final Module module = new Module("AsyncHttpBackendEndTracer");
	public final IAgent agent;
	/**
	 * Marks a status code that the subclass could not determine.
	 */
	private static final int UNKNOWN_STATUS_CODE = -1;
	private static final String SEP = " - ";

	public abstract boolean isNullDataResolver();
	public abstract int getHttpStatusCode(InvocationData elementData);
	public abstract String getHttpStatusMessage(InvocationData elementData);

	public IModuleFeedbackChannel feedback;
	
	public AsyncHttpBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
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
			// Status handling runs before the superclass finish; a ClassCastException raised by it
			// is logged, and super.ITracer_finishTrace still runs.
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
	 * By default, if the backend component is making a http request
     * and receives an error status code as a result of the request, then
	 * we report an error on the backend component with a metric.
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
		// When the subclass reports a null data resolver, no status is read and nothing is
		// decorated.
		if ( isNullDataResolver() )
		{
			return;
		}

		int statusCode = getHttpStatusCode(elementData);

		StringBuilder messageBuilder = null;

		if ( statusCode == UNKNOWN_STATUS_CODE)
		{
			// Status code unknown (-1). Check whether the component was already decorated with one.
			String ecStr = asyncStack.getComponentDecoratedWithParam(elementData, "HTTP Status Code", "Backend component");

			if ( ecStr != null )
			{
				messageBuilder = new StringBuilder();
				// Parsing fills messageBuilder with any text after the separator: "404 - Not
				// Found" gives 404 and "Not Found", and that text is then used instead of
				// getHttpStatusMessage.
				statusCode = decomposeStatusCode(ecStr, messageBuilder);
			}
			
			if ( statusCode == UNKNOWN_STATUS_CODE )
			{
				return;
			}
		}

		String statusMessage = null;

		// An empty builder, as from a stored "404" with no message, falls back to the subclass's
		// message.
		if ( messageBuilder != null && messageBuilder.length() > 0 )
		{	
			statusMessage = messageBuilder.toString();
		}
		else
		{	
			statusMessage = getHttpStatusMessage(elementData);
		}
		
		String responseCode = composeStatusCode(statusCode, statusMessage);

		// For example, 503 is checked for an error, while 302 is only recorded as a parameter
		// below.
		if ( statusCode >= 400 && statusCode <= 599 && generateErrorForErrorStatusCode() )
		{			
			if (  ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, responseCode) )
			{
				AsyncVirtualStack.decorateComponentWithError(elementData, responseCode);
			}
		}

		asyncStack.decorateComponentWithParam(elementData, "HTTP Status Code", responseCode, "Backend component");
	}

	/**
	 * composeStatusCode(404, "Not Found") gives "404 - Not Found"; a null or empty message gives
	 * just "404".
	 */
	public static String composeStatusCode(int statusCode, String statusMessage)
	{
		StringBuilder newStatusCodeMessage = new StringBuilder();
		newStatusCodeMessage.append(statusCode);

		if ( statusMessage != null && statusMessage.length() > 0 )
		{
			newStatusCodeMessage.append(SEP);
			newStatusCodeMessage.append(statusMessage);
		}
		
		return newStatusCodeMessage.toString();
	}

	/**
	 * Trims the input and reads an optional sign and then digits; input that is null, blank, or
	 * lacks a digit after the sign returns -1. It then skips SEP's three characters and copies the
	 * rest into returnMessage when that is non-null: in "404 - Not Found" the digits end at index
	 * 3, the skip moves to index 6, and "Not Found" is copied.
	 */
	public static int decomposeStatusCode(String decoratedStatusCode, StringBuilder returnMessage)
	{
		int code = UNKNOWN_STATUS_CODE;

		// Remove leading and ending whitespace
		if ( decoratedStatusCode != null )
		{
			decoratedStatusCode = decoratedStatusCode.trim();
		}
		
		// Check if is a valid string
		if ( decoratedStatusCode == null || decoratedStatusCode.length() == 0 )
		{
			return code;
		}

		char[] asChars = decoratedStatusCode.toCharArray();
		int index = 0;

		boolean isNegative = false;

		// Handle sign
		if ( asChars[index] == '-')
		{
			isNegative = true;
			index++;
		}
		else if ( asChars[index] == '+')
		{
			isNegative = false;
			index++;
		}
		
		// Handle numbers
		if ( (index >= asChars.length) || !Character.isDigit(asChars[index]) )
		{
			return code;
		}

		code = 0;

		// Accumulates the decimal value one digit at a time: "404" goes 4, 40, 404.
		while ( (index < asChars.length) && Character.isDigit(asChars[index]) )
		{
			code *= 10;
			code += Character.getNumericValue(asChars[index++]);
		}

		if ( isNegative )
		{
			code *= -1;
		}
		
		// Handle returned message, if any.
		index += SEP.length();

		while ( returnMessage != null && index < asChars.length )
		{
			returnMessage.append(asChars[index++]);
		}

		return code;
	}
}
