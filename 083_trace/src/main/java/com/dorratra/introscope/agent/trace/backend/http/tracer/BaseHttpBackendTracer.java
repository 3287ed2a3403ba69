package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.KConstants;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.net.URI;
import java.util.Map;

/**
 * This class defines the template for BackendTracer implementation for
 * HTTP backends.  Since there are competing HTTP Client implementations,
 * it uses the Strategy pattern to allow for implementation-specific data
 * resolution, as well as some agent attributes (flags) to determine whether
 * this tracer is still appropriate in the given context.
 *  
 */
public abstract class BaseHttpBackendTracer extends BackendTracer implements
		IInvocationDataParameterCallback
{
	protected HttpDataResolver dataResolver;
	
	protected IModuleFeedbackChannel feedback;
	
	private static final Module module = new Module("BaseHttpBackendTracer");
	private final IAgent agent;
	/**
	 * The field initializer runs after the super constructor returns, so calculateReentrancyLevel
	 * can use state that BackendTracer set. The level is computed once per tracer instance.
	 */
	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	private final VirtualStack virtualStack;
	
	public BaseHttpBackendTracer(IAgent agent, AttributeListing let,
			ProbeIdentification probeID, Object probeArguments)
	{
		super(agent, let, probeID, probeArguments);
		this.agent = agent;
		
		// Must be assigned before anything below can log through feedback.
		feedback = getAgent().IAgent_getModuleFeedback();
		
		// This abstract method is called from the constructor, so subclass overrides run before
		// their own fields are initialized. Each override shown returns a shared resolver instance
		// and reads no fields.
		dataResolver = getDataResolver();
		virtualStack = new VirtualStack(agent);
	}
	
	/**
	 * Forces implementation specific implementation defining what implementation
	 * to use.
	 */
	abstract protected HttpDataResolver getDataResolver();
	
	/**
	 * This method is overridden in order to retrieve client-specific data from
	 * the {@link HttpDataResolver} instance in order to perform HTTP-specific
	 * TT decoration, etc.
	 * 
	 * @see ITracer#ITracer_startTrace(int, InvocationData)
	 */
	@Override
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData)
	{
		// Any failure while resolving the URI or method is logged and swallowed, so
		// super.ITracer_startTrace below always runs. If getUri throws, the method key and the
		// parameter callback are not set.
		try
		{
			URI uri = null;
			if (dataResolver != null)
			{
				uri = dataResolver.getUri(agent, invocationData);
				// UNKNOWN_URI is a sentinel compared by identity. It stores "Unknown" as the URL
				// but never stores HttpURI.Key. A plain null URI stores neither.
				if ((uri != null) && (uri != KConstants.UNKNOWN_URI))
				{
					int port = uri.getPort();
					if ((port == 80) || (port == 443))
					{
						String urlString = UrlUtilities.buildUrlString(uri,
								false);
						invocationData.put("HttpURI.Url.TT.Key",
								urlString);
					}
					else
					{
						String uriStringVal = uri.toString();
						invocationData.put("HttpURI.Url.TT.Key",
								uriStringVal);
					}
					invocationData.put("HttpURI.Key", uri);
				}
				else if (uri == KConstants.UNKNOWN_URI)
					invocationData.put("HttpURI.Url.TT.Key",
							"Unknown");

				// A null or empty method is recorded as "Unknown", so the method key is always
				// present once a resolver exists.
				String method = dataResolver.getHttpMethod(agent, invocationData);
				if ((method == null) || (method.length() == 0))
					invocationData.put("HttpURI.Method.Key",
							"Unknown");
				else
					invocationData.put("HttpURI.Method.Key",
							method);
				
				// Since this class implements this interface, add it to the invocation data
				invocationData.setParameterCallback(this);
			}
		}
		catch (Exception e)
		{
			feedback.error(module,
				"ITracer_startTrace - unable to resolve URI or Http Method");
			feedback.verbose(e);
		}
		super.ITracer_startTrace(traceIndex, invocationData);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * This method is overridden in order to set the status code and error for this
	 * invocation, if available.  The method makes use of the dataResolver class
	 * specialization in order to retrieve the status code from implementation-specific
	 * class methods.
	 * 
	 * @see BackendTracer#doOnEndTrace(int, IStackElement, ITransactionElement)
	 * @see HttpDataResolver#getHttpStatusCode(IAgent, InvocationData)
	 * @see ErrorFeature#decorateTransactionsWithError(InvocationData, String)
	 * @see ErrorFeature#incrementErrorMetric(InvocationData)
	 * @see ErrorFeature#constructAndSendErrorSnapshotToServer(InvocationData, String, IAgent)
	 * @see InvocationData#hasInvocationThrownException()
	 */
	@Override
	public void doOnEndTrace(int traceIndex, IStackElement stackElement,
			ITransactionElement transactionElement)
	{
		try
		{
			// A stack element that is not InvocationData is logged and skipped, and
			// super.doOnEndTrace still runs. When the invocation threw, status handling is skipped
			// unless a subclass overrides showStatusCodeIfExceptionThrown.
			InvocationData invocationData = (InvocationData) stackElement;
			if (!invocationData.hasInvocationThrownException()
					|| this.showStatusCodeIfExceptionThrown())
			{
				handleStatusCodeAndError(invocationData, stackElement);
			}
		}
		catch (ClassCastException cce)
		{
			feedback.error(module,
					"doOnEndTrace - expected \"elementData\" to be an instance of InvocationData");
			feedback.verbose(cce);
		}
		super.doOnEndTrace(traceIndex, stackElement, transactionElement);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * This method is overridden in order to add parameters to the agent blame stack.
	 */
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData invocationData, Map parameterMap)
	{
		// These keys are the ones written in ITracer_startTrace. Either may be absent, in which
		// case that parameter is not added.
		String url = (String) invocationData.get("HttpURI.Url.TT.Key");
		String method = (String) invocationData.get("HttpURI.Method.Key");
		if (url != null)
			parameterMap.put("Called URL", getRawURL(url));

		if (method != null)
			parameterMap.put("HTTP Method", method);
	}
	
	/**
	 * This method changes the behavior of the class so that if another agent backend has
	 * traced this invocation, the current backend tracer will not re-trace the work.
	 *
	 * @see ITracerFactory#ITracerFactory_isShutoff()
	 */
	public boolean ITracerFactory_isShutoff()
	{
		// If there is another backend, then return true, indicating that we should be short circuited
		return hasAnotherBackend();
	}
	
	/**
	 * This method returns the reentrancy level calculated for this tracer.
	 * 
	 * @see ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// This is the value computed once at construction, not recalculated per call.
		return reentrancyLevel;
	}
	
	/**
	 * This method is overridden in order to determine how to handle error
	 * status codes.  Specifically, this method is overridden in 
	 * {@linkplain HttpURLConnectionBackendTracer} to turn off the
	 * need for this class to do any error reporting. 
	 * 
	 * @return		true if an error is to be generated and reported
	 * 				for error codes.
	 */
	protected boolean generateErrorForErrorStatusCode() {
		return true;
	}
	
	/**
	 * This method provides a simple mechanism for subclasses to
	 * indicate whether the agent should still report on the
	 * status code if an exception was thrown.  The
	 * {@linkplain HttpURLConnectionBackendTracer} overrides this
	 * to report the status code anyway.
	 * 
	 * @return		false, unless overridden.
	 * @see			HttpURLConnectionBackendTracer
	 */
	protected boolean showStatusCodeIfExceptionThrown() {
		return false;
	}
	
	/**
	 * This method provides a convenient mechanism for subclasses to modify
	 * the invocation parameter reported by this class.  This allows the
	 * {@linkplain HttpURLConnectionBackendTracer} to decode special
	 * characters so as to report on a real URL.  
	 * 
	 * @param url	the URL as stored in the invocation data
	 * @return		the URL to report
	 */
	protected String getRawURL(String url) {
		return url;
	}
	
	/**
	 * This method retrieves the status code, if available, and adds it to
	 * the invocation data for retrieval by the agent.  Additionally, if
	 * desired, this method will report an error for treatment by the
	 * agent if the method returned a 4xx or 5xx status code.
	 * <p>
	 * When available this method also adds the status code to the list
	 * of agent extra parameters.
	 * 
	 * @param invocationData	instance
	 * @param stackElement		agent blame stack element
	 */
	private void handleStatusCodeAndError(InvocationData invocationData,
			IStackElement stackElement)
	{
		if (dataResolver == null)
			return;	// Can't do anything w/out a data resolver

		int statusCode = dataResolver.getHttpStatusCode(agent, invocationData);
		// -1 from the resolver means no status code is available. Nothing is recorded, not even
		// the extra parameter.
		if (statusCode == -1)
			return;	// No status code available, no error
		
		String httpStatusMessage = dataResolver.getHttpStatusMessage(agent, invocationData);
		// Example: statusCode 404 with message "Not Found" gives "404 - Not Found".
		String httpErrorString = Integer.toString(statusCode) + " - "
				+ httpStatusMessage;
		// The range 400 to 599 is inclusive. The error metric, the transaction decoration and the
		// snapshot all happen together, and only when the subclass allows errors. The status
		// parameter below is added for every code, including 2xx.
		if ((statusCode >= 400) && (statusCode <= 599)
				&& this.generateErrorForErrorStatusCode())
		{
			ErrorFeature.incrementErrorMetric(invocationData);
			ErrorFeature.decorateTransactionsWithError(invocationData,
					httpErrorString);
			ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData,
					httpErrorString, getAgent());
		}
		
		// Add the status code to the blame stack
		virtualStack.IBlameStack_addExtraParameter("HTTP Status Code", httpErrorString, stackElement);

	}
}
