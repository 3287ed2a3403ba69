/*
 * Reads the URI, HTTP method, status code and status message of a traced HTTP client call by
 * reflection on the invocation's parameters, target and return value, through one shared instance.
 * Each method catches every Throwable except ThreadDeath, reports it to the agent's module
 * feedback under this class's module, and then falls back to UNKNOWN_URI, null or
 * UNKNOWN_STATUS_CODE, so a failed lookup never escapes into the traced call.
 */
package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.KConstants;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

import java.net.URI;

public class ApacheHttpCommonsClientDataResolver implements HttpDataResolver
{
	private static Module module = new Module("Apache HTTP Commons Client Data Resolver");

	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to obtain a
	 * resolver.
	 */
	private static final HttpDataResolver instance = new ApacheHttpCommonsClientDataResolver();
	
	private ApacheHttpCommonsClientDataResolver()
	{
	}

	public static HttpDataResolver getInstance()
	{
		return instance;
	}

	@Override
	public URI getUri(IAgent agent, InvocationData data)
	{
		// Declared outside the try so the error message in the catch can include whatever value
		// had been resolved before the failure.
		Object url = null;
		
		try
		{
			// Resolve Http URL with full host and .. from basic request parameter object
			url = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "getURI", new Class[0], new Object[0]);
			// Get the URI object from HTTPPOST HTTPGET method object passed
			url = ReflectionUtils.invokeMethodOnObject(url, "getURI", new Class[0], new Object[0]);
			

			// At this point url holds the result of calling getURI twice: first on parameter 1,
			// then on what that call returned.
			if (url != null)
			{
				// Special characters are formatted before parsing because URI.create throws
				// IllegalArgumentException on illegal input; such a failure lands in the Throwable
				// catch and yields UNKNOWN_URI.
				URI uri = URI.create(UrlUtilities.formatSpecialChars(url.toString()));

				if (uri.isAbsolute())
				{
					// Great !! return it
					return uri;
				}

				/*
				 * Shoot.. Host, port, base path are not part of protocol object.
				 * Lets see if it is passed as separate parameter like for HttpClient.execute
				 * Doing this in a guarded fashion.
				 */
				Object hostConfiguration = data.getInvocationParameterAsObject(0);
				
				// This is HttpMethod, HostConfiguration is inside HttpClient
				if (hostConfiguration == null)
				{
					// When parameter 0 is absent, the host configuration is looked up on the
					// invocation object instead.
					hostConfiguration = ReflectionUtils.invokeMethodOnObject(data.getInvocationObject(), "getHostConfiguration", new Class[0], new Object[0]);
				}
				
				
				if (hostConfiguration != null)
				{
					String hostObjectUri;
					
					hostObjectUri = (String) ReflectionUtils.invokeMethodOnObject(hostConfiguration, "getHostURL", new Class[0], new Object[0]);
					
					if (hostObjectUri != null)
					{
						uri = URI.create(hostObjectUri + uri.toString());
						
						return uri;
					}
				}
				else
				{
					// No host configuration to complete the relative URL
					return KConstants.UNKNOWN_URI;
									
				}
				
			}
			
			// Reached when url is null, or when a host configuration exists but its getHostURL
			// returns null.
			return KConstants.UNKNOWN_URI;			
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				// Logging is itself guarded; any failure while reporting is swallowed, except
				// ThreadDeath, so the fallback is still returned.
				agent.IAgent_getModuleFeedback().error(module, "getURI : Unable to get URL for Apache Http commons client -" +	url);
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch(ThreadDeath td)
			{
				throw td;
			}
			catch ( Throwable silent ) { }
		}
		
		return KConstants.UNKNOWN_URI;
	}

	@Override
	public String getHttpMethod(IAgent agent, InvocationData data)
	{
		try
		{
			// The method name comes from getName on parameter 1; a null or non-String result falls
			// through to null.
			Object httpMethod = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "getName", new Class[0], new Object[0]);
			
			if(httpMethod != null && httpMethod instanceof String)
				return (String)httpMethod;
		}
		catch(ThreadDeath td)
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
			catch(ThreadDeath td)
			{
				throw td;
			}
			catch ( Throwable silent ) { }
		}
		
		return null;
	}

	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData data)
	{
		try
		{
			// The status code is the invocation's return value itself, which must be an Integer;
			// any other type fails the cast and is logged, giving UNKNOWN_STATUS_CODE.
			Object responseCode = data.getInvocationReturnValueAsObject();
			
			if(responseCode == null)
				return KConstants.UNKNOWN_STATUS_CODE;
			else
				return (Integer)responseCode;
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getHttpStatusCode() : Unable to get response code");
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch(ThreadDeath td)
			{
				throw td;
			}
			catch ( Throwable silent ) { }	
		}
		
		return KConstants.UNKNOWN_STATUS_CODE;
	}

	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData data)
	{
		try
		{
			// This is in HTTPClient
			Object responseMessage = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "getStatusText", new Class[0], new Object[0]);
			
			// The status text is read with getStatusText on parameter 1; null is passed through,
			// and a non-String result fails the cast and is logged.
			if(responseMessage == null)
				return null;
			else
				return (String)responseMessage;
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getHttpStatusMessage() : Unable to get response status message");
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch(ThreadDeath td)
			{
				throw td;
			}
			catch ( Throwable silent ) { }	
		}
		
		return null;
	}

}
