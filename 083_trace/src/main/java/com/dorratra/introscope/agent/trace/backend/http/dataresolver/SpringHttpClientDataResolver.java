/*
 * Resolves the URI and method from the invocation object, and the status code and text from the
 * invocation's return value. Each value is obtained by looking up a public no-argument method by
 * name through getMethodOnObject and invoking it reflectively. A null target, a missing method or
 * a failed invoke is logged as an error and gives UNKNOWN_URI, null or UNKNOWN_STATUS_CODE.
 */
package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.KConstants;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.net.URI;

/**
Resolves HTTP information by reflection from a Spring client HTTP request (the invocation object)
 and its response (the invocation return value).
**/
public class SpringHttpClientDataResolver implements HttpDataResolver
{
	private static Module module = new Module("Spring HTTP Client Data Resolver");

	private static final HttpDataResolver instance = new SpringHttpClientDataResolver();
	
	private SpringHttpClientDataResolver()
	{
	}

	public static HttpDataResolver getInstance()
	{
		return instance;
	}

	@Override
	public URI getUri(IAgent agent, InvocationData data)
	{
		Object invocationObject = data.getInvocationObject();
		Method 	getUriMethod = getMethodOnObject(agent, invocationObject, "getURI", new Class[0]);
		
		if(getUriMethod != null)
		{
			getUriMethod.setAccessible(true);
						
			try
			{
				// A null argument array is treated by Method.invoke as no arguments; a result that
				// is not a URI fails the cast and is logged.
				return (URI) getUriMethod.invoke(invocationObject, null);
				
			}
			catch(Throwable e)
			{
				agent.IAgent_getModuleFeedback().error(module, "getURI().Unable to get the URI object :" + e);			
			}			
		}
									
		return KConstants.UNKNOWN_URI;
	}

	@Override
	public String getHttpMethod(IAgent agent, InvocationData data)
	{
		Object	invocationObject = data.getInvocationObject();
		Method 	getHttpMethod = getMethodOnObject(agent, invocationObject, "getMethod", new Class[0]);
							
			if(getHttpMethod != null)
			{
				try
				{
					// toString turns the returned method value into text such as GET; a null
					// result throws NullPointerException, which is logged and gives null.
					return getHttpMethod.invoke(invocationObject, null).toString();
				}
				catch(Throwable e)
				{
					agent.IAgent_getModuleFeedback().error(module, "getURI().Unable to get the Http Method object :" + e);
				}
			}
			
		return null;
	}

	@Override
	public int getHttpStatusCode(IAgent agent, InvocationData data)
	{
		Object invocationObject = data.getInvocationReturnValueAsObject();
		Method 	statusCodeMethod = getMethodOnObject(agent, invocationObject,"getRawStatusCode", new Class[0]);
			
			if(statusCodeMethod != null)
			{			
				try
				{
					// The reflective call returns the code boxed; the Integer cast unboxes it, for
					// example to 404.
					Object responseCode = statusCodeMethod.invoke(invocationObject, null);
				
					return (Integer) responseCode;					
				}
				catch(Throwable e)
				{
					agent.IAgent_getModuleFeedback().error(module, "getRawStatusCode() Unable to get the Method object :" + e);
				}
			}
		return KConstants.UNKNOWN_STATUS_CODE;
	}

	@Override
	public String getHttpStatusMessage(IAgent agent, InvocationData data)
	{
		Object invocationObject = data.getInvocationReturnValueAsObject();
		Method	statusTextMethod = getMethodOnObject(agent, invocationObject, "getStatusText", new Class[0]);
			if(statusTextMethod != null)
			{
				try
				{
					return (String) statusTextMethod.invoke(invocationObject, null);					
				}
				catch(Throwable th)
				{
					agent.IAgent_getModuleFeedback().error(module, "getStatusText() Unable to get the reasonCode object :" + th);
				}
			}
		return null;
	}
	/**
	 * Returns null for a null target, or when no public method with this name and parameter types
	 * exists on the target's runtime class or its supertypes.
	 */
	private Method getMethodOnObject(IAgent agent, Object invocationObject, String methodName, Class[] params)
	{
		if (invocationObject == null)
		{
			return null;
		}
		Class invocationObjectClass = invocationObject.getClass();		
		
		try
        {
     		// Class.getMethod throws NoSuchMethodException when the method is absent; it is caught
     		// below, logged with the method and class name, and null is returned.
     		Method method = invocationObjectClass.getMethod(methodName, params);
     		
     		// Making the method accessible lets invoke succeed when a public method is declared on
     		// a non-public implementation class, which getClass can return.
     		if(method != null)
     			method.setAccessible(true);
     		
     		return method;
        }
        catch(Throwable e)
        {
        	agent.IAgent_getModuleFeedback().error(module, "Unable to get the Method object for "+ methodName + " from " + invocationObjectClass.getName() + " : " + e);
        }		
        
        return null;
				
		
	}
}
