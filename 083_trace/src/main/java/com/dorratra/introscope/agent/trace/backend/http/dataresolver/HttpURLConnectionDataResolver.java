/*
 * Resolves the URI, request method, response code and response message of a traced call by casting
 * the invocation object to java.net.HttpURLConnection and querying it directly rather than by
 * reflection. The URI and method lookups catch Exception only and log both the message and the
 * exception as errors. The status lookups catch every Throwable except ThreadDeath and log the
 * cause at verbose level. When the traced call threw UnknownHostException or ConnectException, the
 * status lookups return their unknown values without calling the connection's response methods,
 * which on HttpURLConnection can themselves open the connection.
 */
package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.KConstants;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.Module;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

/**
Identifies URI, request method, response code and response message from an HttpURLConnection data structure
**/
public class HttpURLConnectionDataResolver implements HttpDataResolver
{
	private static Module module = new Module("HttpURLConnectionDataResolver");

	private static final HttpDataResolver instance = new HttpURLConnectionDataResolver();

	private HttpURLConnectionDataResolver()
	{
	}

	public static HttpDataResolver getInstance()
	{
		return instance;
	}

	/**
	 * Resolves the URI from the HTTPURLConnection invocation data.
	 */
	@Override
	public URI getUri(IAgent agent, InvocationData data)
	{
		try
		{
			// If the invocation object is not an HttpURLConnection, the ClassCastException is an
			// Exception, so it is logged and UNKNOWN_URI is returned.
			HttpURLConnection connection = (HttpURLConnection)data.getInvocationObject();	
			
			URL url = connection.getURL();
			
			if(url != null)
			{
				// The URL string is encoded before parsing; if new URI still rejects it, the
				// URISyntaxException is caught and UNKNOWN_URI is returned.
				return new URI(UrlUtilities.encodeSpecialChars(agent, url.toString()));
			}
		}
		catch(Exception e)
		{
			agent.IAgent_getModuleFeedback().error(module, "getURI(), Unable to get URL:" + e);
			agent.IAgent_getModuleFeedback().error(e);
		}
		
		return KConstants.UNKNOWN_URI;
	}

	/**
	 * Resolves the method (GET, POST, PUT, etc...) from the HTTPURLConnection invocation data
	 */
	@Override
	public String getHttpMethod(IAgent agent, InvocationData data)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)data.getInvocationObject();	
			
			// HttpURLConnection reports GET as the request method unless another one was set.
			return connection.getRequestMethod();			
		}
		catch(Exception e)
		{
			agent.IAgent_getModuleFeedback().error(module, "getRequestMethod(), Unable to get method:" + e);
			agent.IAgent_getModuleFeedback().error(e);
		}

		return null;
	}
	
	/**
	 * Gets the HTTP Status code for the HTTP URL Connection
	 */
	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData data)
	{
		try
		{
			if(data.hasInvocationThrownException())
			{	
				// Only the exact exception types listed in isExpectedException short-circuit; any
				// other thrown exception still leads to a query of the connection.
				boolean expected = isExpectedException(data.getInvocationThrownException());
				
				if(expected)
					return KConstants.UNKNOWN_STATUS_CODE;
			}
			
			HttpURLConnection connection = (HttpURLConnection)data.getInvocationObject();	
			
			// getResponseCode returns -1 when the response is not valid HTTP, which equals
			// UNKNOWN_STATUS_CODE.
			return connection.getResponseCode();
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch(Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getHttpStatusCode() Unable to get response code: " + t.toString());
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch(ThreadDeath td)
			{
				throw td;
			}
			catch(Throwable silent)	{}
		}
		
		return KConstants.UNKNOWN_STATUS_CODE;
	}

	/**
	 * Gets the HTTP Status message from HTTP URL connection
	 */
	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData data)
	{
		try
		{
			if(data.hasInvocationThrownException())
			{	
				boolean expected = isExpectedException(data.getInvocationThrownException());
				
				if(expected)
					return null;
			}
			
			HttpURLConnection connection = (HttpURLConnection)data.getInvocationObject();	
			
			return connection.getResponseMessage();
		}
		catch(ThreadDeath td)
		{
			throw td;
		}
		catch(Throwable t)
		{
			try
			{
				agent.IAgent_getModuleFeedback().error(module, "getHttpStatusMessage() Unable to get response status message: " + t.toString());
				agent.IAgent_getModuleFeedback().verbose(t);
			}
			catch(ThreadDeath td)
			{
				throw td;
			}
			catch(Throwable silent)	{}
		}
		
		return null;
	}

	/**
	 * Compares exact runtime classes, so subclasses of either exception, and exceptions that only
	 * carry one of them as their cause, are not treated as expected.
	 */
	private boolean isExpectedException(Throwable exception)
	{
		// isExpectedException does not test for cause
		
		if(exception.getClass() == UnknownHostException.class)	
		{
			return true;
		}
		else if(	exception.getClass() == ConnectException.class)
		{
			return true;
		}
		
		return false;
	}

}
