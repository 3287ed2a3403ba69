package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpResponseHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * This class is responsible for getting data from the {@link InvocationData} object for OC4J {@link HttpURLConnection} Objects.
 * 
 */
public class OC4JHttpURLConnectionDataResolver extends HttpURLConnectionDataResolver
{
    /**
     * This class has its own module, so log entries name the OC4J resolver rather than the base
     * class.
     */
    private static Module module = new Module("OC4JHttpURLConnectionDataResolver");
    private static final HttpDataResolver instance = new OC4JHttpURLConnectionDataResolver();

    /**
     * The constructor is private, so instances come only from getInstance().
     */
    private OC4JHttpURLConnectionDataResolver()
    {
    	super();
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
        try
        {
            HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
            
            // The URL is read through HttpResponseHelper rather than by calling getURL() directly
            // on the connection.
            URL url = HttpResponseHelper.getURL(httpUrlConnection);
            if (url != null) {
           	 String path = url.getPath();
           	 if (path != null && !path.isEmpty() && !path.startsWith("/")) {
          				 // This would cause our later call to create the URI to fail since an invalid char would be inserted
           		     // We'll just substitute a value
           		if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
           			agent.IAgent_getModuleFeedback().debug("Path had no leading slash - would cause unknown host: " + url.toString());
           		}
           		url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/{invalid}");
           	 }
           	 return new URI(UrlUtilities.encodeSpecialChars(agent, url.toString() ));
            }   
        }
        catch (Exception e)
        {
            agent.IAgent_getModuleFeedback().error(module, "getURI(), Unable to get URL:" + e);
            agent.IAgent_getModuleFeedback().error(e);
        }
        
        return BackendProtocolsConstants.UNKNOWN_URI;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusCode(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public int getHttpStatusCode(IAgent agent, InvocationData invocationData) 
    {
      try {
    	  if (invocationData.hasInvocationThrownException()) {
    		  boolean isExpectedException = super.isExpectedException(invocationData.getInvocationThrownException());
    		  if (isExpectedException) {
    			  // This indicates we failed to connect to the backend (bad url or hostname)
    			  return -1; // we cannot get a response code.
    		  }
    	  }
         HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
         int responseCode =  HttpResponseHelper.getResponseCode(httpUrlConnection);       
          // A result of -1 from the helper means it found no standard response. In that case the
          // status is read reflectively from OC4J internals.
          if (responseCode != -1) { // If a response was found then we go with it
        	  return responseCode;
          }
          // Its not a normal HttpURLConnection - lets see if its the OC4J impl of HttpURLConnection
          Object invocationObject = invocationData.getInvocationObject();
          // This reads the field "resp" of the invocation object's runtime class. When it yields
          // null, the -1 from the helper is returned.
          Object httpResponse = ReflectionUtils.getFieldValueOfObject(invocationObject.getClass(), invocationObject, "resp");
          if (httpResponse == null) {
        	  return responseCode;
          }
          Object val = ReflectionUtils.getFieldValueOfObject(httpResponse.getClass(), httpResponse, "StatusCode");
          // A missing or non-Integer "StatusCode" also falls back to -1. The instanceof test
          // already rules out null.
          if (val == null || !(val instanceof Integer)) {
        	  return responseCode;
          }
          responseCode = ((Integer)val).intValue();
          // A status of 0 counts as no response and is reported as -1.
          if (responseCode != 0) {
        	  return responseCode;
          }
          return -1;
      } catch (ThreadDeath t) {
    	  throw t;
      } catch (Throwable throwable) {
         try {
        	 // Failures here are logged at debug level, where the base class logs them as errors.
        	 agent.IAgent_getModuleFeedback().debug(module,  "getHttpStatusCode() Unable to get response code: " + throwable.toString());
        	 agent.IAgent_getModuleFeedback().verbose(throwable);
         } catch (ThreadDeath t) {
       	  throw t;
         } catch (Throwable t) {}
      }
        return -1;
    }


    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusMessage(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public String getHttpStatusMessage(IAgent agent, InvocationData invocationData) 
    {
       // Unlike the base class, there is no check for a thrown connect exception. The message is
       // read even after UnknownHostException or ConnectException.
       try {
         HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
         String ret = HttpResponseHelper.getResponseMessage(httpUrlConnection);  
         // Only a null message from the helper triggers the reflective lookup of "resp" and then
         // "ReasonLine". A value that is not a String leaves the result null.
         if (ret == null) {
	          Object invocationObject = invocationData.getInvocationObject();
	          Object httpResponse = ReflectionUtils.getFieldValueOfObject(invocationObject.getClass(), invocationObject, "resp");
	          if (httpResponse != null) {
	        	  Object val = ReflectionUtils.getFieldValueOfObject(httpResponse.getClass(), httpResponse, "ReasonLine");
	        	  if (val != null && (val instanceof String)) {
	        		  ret = (String)val;
	        	  }
	          }
         }
         return ret;
      } catch (ThreadDeath t) {
    	  throw t;
      } catch (Throwable throwable) {
         try {
        	 agent.IAgent_getModuleFeedback().debug(module,  "getHttpStatusMessage() Unable to get response status message: " + throwable.toString());
        	 agent.IAgent_getModuleFeedback().verbose(throwable);
         } catch (ThreadDeath t) {
       	  throw t;
         } catch (Throwable t) {}
      }
        return null;
    }
}
