/*
 * Resolves the URI, HTTP method, status code and status text of a Spring HTTP client call by
 * calling methods looked up by name through reflection. The URI and method come from the
 * invocation object, while the status code and text come from the invocation's return value. Every
 * lookup goes through getMethodOnObject; failures are logged and turned into UNKNOWN_URI, null or
 * -1. One shared instance is handed out by getInstance.
 */
package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * This class is responsible for getting data from the {@link InvocationData} object for Spring Http Client objects.
 * 
 */
public class SpringHttpClientDataResolver implements HttpDataResolver
{
    private static Module m_module = new Module("SpringHttpClientDataResolver");
    /**
     * Built once when the class loads; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final HttpDataResolver instance = new SpringHttpClientDataResolver();

    private SpringHttpClientDataResolver()
    {
    }

    /**
     * @return an instance of this class.
     */
    public static HttpDataResolver getInstance()
    {
        return instance;
    }
    /**
     * @param agent - The {@link IAgent}.
     * @param invocationData - The invocationData for the backend call.
     * @return The {@link URI} of this invocation's destination.
     */
    public URI getUri(IAgent agent, InvocationData invocationData)
    {
        Object object = invocationData.getInvocationObject();          
        // The empty Class array asks for a no-argument getURI; a null object or a missing method
        // gives null and the method falls through to UNKNOWN_URI.
        Method method = this.getMethodOnObject(agent, object, "getURI", new Class[]{});             
        if(method != null)
        {
           method.setAccessible(true);
           try
              {                 
        	  	 // Null arguments suit a no-argument method; a result that is not a URI throws
        	  	 // ClassCastException, which is caught and logged. If getURI itself returns null,
        	  	 // null is returned rather than UNKNOWN_URI.
        	  	 return (URI)method.invoke(object, null);  
              }
              catch (Throwable e)
              {
                  agent.IAgent_getModuleFeedback().error(m_module, "getURI().Unable to get the URI object :" + e);
              }
        }
        return BackendProtocolsConstants.UNKNOWN_URI;
    }
    /**
     * @param agent - the {@link IAgent}.
     * @param invocationData - the invocationData for this http invocation.
     * @return The Http method string - ie "GET"
     */
    public String getHttpMethod(IAgent agent, InvocationData invocationData) 
    {
        Object object = invocationData.getInvocationObject();          
        Method method = this.getMethodOnObject(agent, object, "getMethod", new Class[]{});             
        if(method != null)
        {
           try
              {                 
        	    // toString gives the text of whatever getMethod returns; a null result throws
        	    // NullPointerException, which is caught and logged, so the method returns null.
        	    return method.invoke(object, null).toString();  
              }
              catch (Throwable e)
              {
                  agent.IAgent_getModuleFeedback().error(m_module, "getURI().Unable to get the Http Method object :" + e);
              }
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusCode(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public int getHttpStatusCode(IAgent agent, InvocationData invocationData) 
    {
        // The status comes from the invocation's return value, not from the invocation object.
        // A null value gives no method, and the method returns -1.
        Object returnObj = invocationData.getInvocationReturnValueAsObject();
        Method method =  this.getMethodOnObject(agent, returnObj, "getRawStatusCode", new Class[]{});  
        if(method != null)
        {
           try
              {                 
        	    Object returnCode = method.invoke(returnObj, null);
        	    // The result must be an Integer: a call returning 404 yields 404, while null or
        	    // any other type throws, is caught, and yields -1.
        	    return ((Integer)returnCode).intValue();
              }
              catch (Throwable e)
              {
                  agent.IAgent_getModuleFeedback().error(m_module, "getRawStatusCode() Unable to get the Method object :" + e);
                  return -1;
              }
        }
        return -1;   
    }


    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusMessage(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public String getHttpStatusMessage(IAgent agent, InvocationData invocationData) 
    {
        Object returnObj = invocationData.getInvocationReturnValueAsObject();
        // Same lookup as for the status code, on the return value; a null return value gives no
        // method and null.
        Method method =  this.getMethodOnObject(agent, returnObj, "getStatusText", new Class[]{});  
        if(method != null)
        {
           try
              {                 
        	    Object returnCode = method.invoke(returnObj, null);
        	    // A non-String result throws ClassCastException, which is logged, and null is
        	    // returned below.
        	    return ((String)returnCode);
              }
              catch (Throwable th)
              {
                  agent.IAgent_getModuleFeedback().error(m_module, "getStatusText() Unable to get the reasonCode object :" + th);
              }
        }
        return null;
    }
    /**
     * Uses Class.getMethod, so only public methods, declared or inherited, are found; a null
     * object returns null without logging, and a lookup failure is logged and also gives null.
     */
    private Method getMethodOnObject(IAgent agent, Object object, String methodName, Class[] parameters)
    {
        if (object == null) {
            return null;
        }
        Class theClass = object.getClass();
        Method ret = null;
        
        try {
            ret = theClass.getMethod(methodName, parameters);
            if (ret != null) {
                // Marking the method accessible lets invoke succeed even when the public method is
                // declared on a class that is not itself public.
                ret.setAccessible(true);
            }
        } catch (Throwable t) {
            agent.IAgent_getModuleFeedback().error(m_module, "Unable to get the Method object for " + methodName +
                    " from " + theClass.getName() + " : " + t);
            ret = null;
        }
    
        return ret;
    }

}
