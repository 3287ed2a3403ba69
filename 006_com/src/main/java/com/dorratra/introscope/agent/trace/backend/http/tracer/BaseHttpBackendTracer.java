package com.dorratra.introscope.agent.trace.backend.http.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.net.URI;
import java.util.Map;

/**
 * Base for HTTP backend tracers. On start it records the URL and method on the invocation data. On
 * end it resolves the status code and attaches it to the blame stack. Subclasses supply the
 * resolver and the hooks below.
 */
public abstract class BaseHttpBackendTracer extends BackendTracer implements
		IInvocationDataParameterCallback
{
	protected IModuleFeedbackChannel feedback;
	
	private static final Module module = new Module("BaseHttpBackendTracer");

	protected HttpDataResolver dataResolver;
	private final IAgent agent;

	private ReentrancyLevel reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	/**
	 * Used to attach the HTTP status code to the blame stack element.
	 */
	private final VirtualStack virtualStack;
	

	public BaseHttpBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		this.agent = agent;
		feedback = getAgent().IAgent_getModuleFeedback();
		// Called from the constructor, so an override runs before the subclass's own fields are
		// set. The overrides shown only return shared static instances.
		dataResolver = getDataResolver();
		virtualStack = new VirtualStack(agent);
	}
	
	protected abstract HttpDataResolver getDataResolver();
	

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			URI uriObject = null;
			if(dataResolver != null)
			{
				uriObject = dataResolver.getUri(agent, data);
				// The sentinel URIs are compared by identity. A null URI stores no URL key, so no
				// "Called URL" parameter appears later.
				if(uriObject == null || uriObject == BackendProtocolsConstants.UNKNOWN_URI || uriObject == BackendProtocolsConstants.INVALID_URI)
				{
					if(uriObject == BackendProtocolsConstants.UNKNOWN_URI)
					{
						data.put("HttpURI.Url.TT.Key", "Unknown");
					}
					else if(uriObject == BackendProtocolsConstants.INVALID_URI)
					{
						data.put("HttpURI.Url.TT.Key", "Invalid");
					}
				}
				else
				{
					// Default HTTP and HTTPS ports use UrlUtilities.buildUrlString(); other ports use the raw URI
					int port = uriObject.getPort();
					// A URI with no explicit port reports -1 here, so it also keeps its raw form.
					if(port != 80 && port != 443)
					{
						data.put("HttpURI.Url.TT.Key", uriObject.toString());
					}
					else
					{
						data.put("HttpURI.Url.TT.Key", UrlUtilities.buildUrlString(uriObject, false));
					}
					// The URI object is stored only when it is usable.
					data.put("HttpURI.Key", uriObject);
				}

				String httpMethod = dataResolver.getHttpMethod(agent, data);
				if(httpMethod == null || httpMethod.length() == 0)
				{
					data.put("HttpURI.Method.Key", "Unknown");
				}
				else
				{
					data.put("HttpURI.Method.Key", httpMethod);
				}
				
				// InvocationDataParameterCallback is used to delay string operations that only show up at the blame stack. 
				data.setParameterCallback(this);
			}
		}
		catch(Exception ex)
		{
			// A failure here is logged, but the trace still starts below.
			feedback.error(module, "ITracer_startTrace - unable to resolve URI or Http Method");
			feedback.verbose(ex);
		}
		// This runs even when there is no resolver or resolving failed.
		super.ITracer_startTrace(tracerIndex, data);
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
	{
		try
		{
			InvocationData data = (InvocationData) elementData;
			// By default no status is shown for an invocation that threw. Subclasses can opt in.
			if (!data.hasInvocationThrownException() || showStatusCodeIfExceptionThrown())
			{
				handleStatusCodeAndError(data, elementData);
			}
		}
		catch (ClassCastException castException)
		{
			feedback.error(module, "doOnEndTrace - expected \"elementData\" to be an instance of InvocationData");
			feedback.verbose(castException);
		}
		// This runs even if the cast failed, so the end of the trace is always passed on.
		super.doOnEndTrace(tracerIndex, elementData, element);
	}

	/**
	 * Runs after startTrace and reads only the keys it stored. A missing key adds no parameter.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		String url = (String) data.get("HttpURI.Url.TT.Key");
		String httpMethod = (String) data.get("HttpURI.Method.Key");
		
		if(url != null)
		{
			parameters.put("Called URL", getRawURL(url));
		}
		if(httpMethod != null)
		{
			parameters.put("HTTP Method", httpMethod);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return reentrancyLevel;
	}

	/**
	 * Determines if new tracers should be made for this backend or not.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		// No new tracer is made while another backend boundary is already on the virtual stack.
		// This keeps a nested HTTP call from being reported as a second backend.
		return hasAnotherBackend();
	}
	
	/**
	 * Returns true if there is another "backend" on the Virtual Stack.
	 */
	protected boolean hasAnotherBackend()
	{
		return VirtualStack.staticHasEndBoundary();
	}
	
	/**
	 * Determining if a 'error' status code (400-599) should be a TT error or not.
	 * @return true if any error status code should be treated as a TT error
	 */
	protected boolean generateErrorForErrorStatusCode()
	{
		return true;
	}
	
	/**
	 * Determining if the status code should be shown in the blame stack even if an exception is thrown.
	 * @return true if status codes should be shown at a blame stack even if an exception is thrown.
	 */
	protected boolean showStatusCodeIfExceptionThrown()
	{
		return false;
	}

	/**
	 * Hook for the URL shown in the blame stack. The default returns it unchanged.
	 */
	protected String getRawURL(String url)
	{
		return url;
	}
	
	private void handleStatusCodeAndError(InvocationData data, IStackElement stackElement)
	{
		if (dataResolver == null)
		{
			return;
		}
		
		int statusCode = dataResolver.getHttpStatusCode(agent, data);
		// The message is not fetched and nothing is added to the blame stack.
		if(statusCode == -1)
		{
			// The statusCode may not be known.  A -1 is returned for http status code in that case.
			return;
		}
		String statusMessage = dataResolver.getHttpStatusMessage(agent, data);
		// For example 404 with "Not Found" gives "404 - Not Found". A null message gives "404 -
		// null".
		String responseCode = new StringBuilder(Integer.toString(statusCode)).append(" - ").append(statusMessage).toString();
		
		// The range is inclusive: 400 and 599 count, 399 and 600 do not.
		if(statusCode >= 400 && statusCode <= 599)
		{
			if (generateErrorForErrorStatusCode())
			{
				// The metric, the decoration and the snapshot happen only when the code qualifies
				// for the current transaction.
				if(ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, responseCode))
				{
					ErrorFeature.incrementErrorMetric(data);
					ErrorFeature.decorateTransactionsWithError(data, responseCode);
					ErrorFeature.constructAndSendErrorSnapshotToServer(data, responseCode, getAgent());
				}
			}
		}
		
		// This is added for every known code, not only for error codes.
		virtualStack.IBlameStack_addExtraParameter("HTTP Status Code", responseCode, stackElement);
	}
}
