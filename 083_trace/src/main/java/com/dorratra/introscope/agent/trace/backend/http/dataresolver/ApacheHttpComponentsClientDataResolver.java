package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.KConstants;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

/**
 * Resolves HTTP data by reflection on the request parameter and the response returned by the call.
 * Failures are logged and become UNKNOWN_URI, null or -1, while ThreadDeath is always rethrown.
 */
public class ApacheHttpComponentsClientDataResolver implements HttpDataResolver
{
	private static Module module = new Module("Apache HTTP Components Client Data Resolver");

	private static final HttpDataResolver instance = new ApacheHttpComponentsClientDataResolver();
	
	private ApacheHttpComponentsClientDataResolver()
	{
	}

	public static HttpDataResolver getInstance()
	{
		return instance;
	}

	@Override
	public URI getUri(IAgent agent, InvocationData data)
	{
		try
		{
			/*
			 * Get the actual HTTPRequest object. When the first parameter is an
			 * HttpHost, the request is the second parameter.
			 */
			Object req = getRequestObject(data);
			Object url = null;

			// req is parameter 0 or parameter 1, as chosen by getRequestObject.
			url = ReflectionUtils.invokeMethodOnObject(req, "getURI", new Class[0], new Object[0]);

			if (url == null)
				return KConstants.UNKNOWN_URI;

			// A getURI result that is not a java.net.URI skips this block and ends as UNKNOWN_URI.
			if (url instanceof URI)
			{
				if (((URI) url).isAbsolute())
				{
					// Great !! return it
					return (URI) url;
				}

				/*
				 * Shoot.. Host, port are not part of protocol object. Lets see if it is passed
				 * as first parameter like for HttpClient.execute
				 */
				Object hostObject = getHostObject(data);

				/*
				 * Second level of default param which may have the host base path. This can be
				 * in the http request object itself or the parent http client object.
				 */
				if (hostObject == null)
				{
					Object params;

					params = ReflectionUtils.invokeMethodOnObject(req, "getParams", new Class[0], new Object[0]);

					if (params != null)
					{
						// Request params are tried first. The invocation object's params are asked
						// only when the request has params but no default host. If the request has
						// no params at all, the client is never consulted.
						hostObject = resolveHostObject(params);

						if (hostObject == null)
						{
							params = ReflectionUtils.invokeMethodOnObject(data.getInvocationObject(), "getParams", new Class[0], new Object[0]);

							hostObject = resolveHostObject(params);
						}
					}
				}

				if (hostObject != null)
				{
					Object uriObj;

					uriObj = ReflectionUtils.invokeMethodOnObject(hostObject, "toURI", new Class[0], new Object[0]);

					if (uriObj != null)
					{
						return URI.create((String) uriObj + ((URI) url).toString());
					}

					// The host gave no URI, so the relative URI is returned unchanged rather than
					// UNKNOWN_URI.
					return (URI) url;

				}

				// No host from the parameters or from either params object.
				return KConstants.UNKNOWN_URI;
			}
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getURI : Unable to get URL for Apache Http components client");
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable silent)
			{
			}
		}

		return KConstants.UNKNOWN_URI;
	}

	/**
	 * Get HTTP GET/POST method name for the HttpClient request
	 */
	@Override
	public String getHttpMethod(IAgent agent, InvocationData data)
	{
		try
		{
			/*
			 * Get the actual HTTPRequest object. When the first parameter is an
			 * HttpHost, the request is the second parameter.
			 */
			Object req = getRequestObject(data);
			Object httpMethod = ReflectionUtils.invokeMethodOnObject(req, "getMethod", new Class[0], new Object[0]);

			if (httpMethod != null && httpMethod instanceof String)
				return (String) httpMethod;
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getHttpMethod() : Unable to get HTTP method");
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable silent)
			{
			}
		}

		return null;
	}

	/**
	 * Get HTTP Status code from the HTTP response object used in Apache HTTP client based programming.
	 */
	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData data)
	{
		try
		{
			Object statusLine = ReflectionUtils.invokeMethodOnObject(data.getInvocationReturnValueAsObject(), "getStatusLine", new Class[0], new Object[0]);

			if (statusLine == null)
				return KConstants.UNKNOWN_STATUS_CODE;

			Object responseCode = ReflectionUtils.invokeMethodOnObject(statusLine, "getStatusCode", new Class[0], new Object[0]);
			
			// Unboxing cast. A null or non-Integer code throws, is logged, and gives -1.
			return (Integer) responseCode;

		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getStatusCode() : Unable to get http status code");
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable silent)
			{
			}
		}

		return KConstants.UNKNOWN_STATUS_CODE;
	}

	/**
	 * Get HTTP status message from the HTTP response object used in Apache HTTP client based programming.
	 */
	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData data)
	{
		try
		{
			Object statusLine = ReflectionUtils.invokeMethodOnObject(data.getInvocationReturnValueAsObject(), "getStatusLine", new Class[0], new Object[0]);

			if (statusLine == null)
				return null;

			final Object reasonPhrase = ReflectionUtils.invokeMethodOnObject(statusLine, "getReasonPhrase", new Class[0], new Object[0]);
			
			return (String) reasonPhrase;
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getReasonPhrase() : Unable to get http status message");
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable silent)
			{
			}
		}

		return null;
	}

	/**
	 * Get the HTTP Request object from the parameters. Sometimes the first parameter is just the HttpHost part of it.
	 */
	private Object getRequestObject(InvocationData data)
	{
		Object reqObj = data.getInvocationParameterAsObject(0);

		// A null parameter 0, or one whose class is exactly HttpHost, means the request is
		// parameter 1.
		if (reqObj == null || reqObj.getClass().getName().equals(KConstants.APACHE_HTTP_HOST_CLASS))
		{
			reqObj = data.getInvocationParameterAsObject(1);
		}

		return reqObj;
	}

	private Object getHostObject(InvocationData data)
	{
		Object hostObj = data.getInvocationParameterAsObject(0);
		if (hostObj != null && hostObj.getClass().getName().equals(KConstants.APACHE_HTTP_HOST_CLASS))
		{
			return hostObj;
		}
		return null;
	}

	private Object resolveHostObject(Object httpParams) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		// Looks up the "http.default-host" entry. It returns null when that entry is absent.
		return ReflectionUtils.invokeMethodOnObject(httpParams, "getParameter", new Class[] { String.class }, new String[] { KConstants.APACHE_HTTP_PARAM_HOST });		
	}
}
