package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.helper.HttpResponseHelper;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.Module;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * This class is responsible for getting data from the {@link InvocationData} object for {@link HttpURLConnection} Objects.
 * 
 */
public class HttpURLConnectionDataResolver implements HttpDataResolver
{
    private static Module module = new Module("HttpURLConnectionDataResolver");
    /**
     * A single shared instance is handed out by getInstance(). The constructor is protected so
     * that the OC4J resolver can extend this class.
     */
    private static final HttpDataResolver instance = new HttpURLConnectionDataResolver();

    protected HttpURLConnectionDataResolver()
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
        try
        {
            HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
         URL url = httpUrlConnection.getURL();
         if (url != null) {
        	 String path = url.getPath();
        	 // A non-empty path without a leading "/" is replaced by "/{invalid}", keeping the
        	 // protocol, host and port. A port of -1 is kept, and URL reads it as the protocol's
        	 // default port. An empty path is left alone.
        	 if (path != null && !path.isEmpty() && !path.startsWith("/")) {
       				 // This would cause our later call to create the URI to fail since an invalid char would be inserted
        		     // We'll just substitute a value
        		 if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
        			 agent.IAgent_getModuleFeedback().debug("Path had no leading slash - would cause unknown host: " + url.toString());
        		 }
        		 url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/{invalid}");
        	 }
        	 // Special characters are encoded before parsing, because the URI constructor throws
        	 // URISyntaxException on characters it does not allow.
        	 return new URI(UrlUtilities.encodeSpecialChars(agent, url.toString() ));
         }   
        }
        catch (Exception e)
        {
            agent.IAgent_getModuleFeedback().error(module, "getURI(), Unable to get URL:" + e);
            agent.IAgent_getModuleFeedback().error(e);
        }
        
        // Reached when the URL is null or any step above throws, including a ClassCastException
        // when the invocation object is not an HttpURLConnection.
        return BackendProtocolsConstants.UNKNOWN_URI;
    }
    /**
     * @param agent - the {@link IAgent}.
     * @param invocationData - the invocationData for this http invocation.
     * @return The Http method string - ie "GET"
     */
    public String getHttpMethod(IAgent agent, InvocationData invocationData) {
   try
        {   HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
            
            return httpUrlConnection.getRequestMethod();
        }
        catch (Exception e)
        {
            agent.IAgent_getModuleFeedback().error(module, "getRequestMethod(), Unable to get method:" + e);
            agent.IAgent_getModuleFeedback().error(e);
            return null;
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver#getHttpStatusCode(com.dorratra.introscope.agent.IAgent, com.dorratra.introscope.agent.trace.InvocationData)
     */
    public int getHttpStatusCode(IAgent agent, InvocationData invocationData) 
    {
      try {
    	  // The thrown exception is checked first, so no response is read from a connection that
    	  // never reached the backend.
    	  if (invocationData.hasInvocationThrownException()) {
    		  boolean isExpectedException = isExpectedException(invocationData.getInvocationThrownException());
    		  if (isExpectedException) {
    			  // This indicates we failed to connect to the backend (bad url or hostname)
    			  return -1; // we cannot get a response code.
    		  }
    	  }
         HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
         return HttpResponseHelper.getResponseCode(httpUrlConnection);       
          
      } catch (ThreadDeath t) {
    	  throw t;
      } catch (Throwable throwable) {
         // Logging is wrapped as well, so a failure in feedback cannot escape from the traced
         // call.
         try {
        	 agent.IAgent_getModuleFeedback().error(module,  "getHttpStatusCode() Unable to get response code: " + throwable.toString());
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
       try {
    	   if (invocationData.hasInvocationThrownException()) {
    		  boolean isExpectedException = this.isExpectedException(invocationData.getInvocationThrownException());
    		  if (isExpectedException) {
    			  return null;
    		  }
    	   }
         HttpURLConnection httpUrlConnection = (HttpURLConnection)invocationData.getInvocationObject();
         return HttpResponseHelper.getResponseMessage(httpUrlConnection);
      } catch (ThreadDeath t) {
    	  throw t;
      } catch (Throwable throwable) {
         try {
        	 agent.IAgent_getModuleFeedback().error(module,  "getHttpStatusMessage() Unable to get response status message: " + throwable.toString());
        	 agent.IAgent_getModuleFeedback().verbose(throwable);
         } catch (ThreadDeath t) {
       	  throw t;
         } catch (Throwable t) {}
      }
        return null;
    }
/**
 * The match is on the exact class, so subclasses of UnknownHostException or ConnectException do
 * not count. t must be non-null.
 */
protected boolean isExpectedException(Throwable t) {
	if (t.getClass() == UnknownHostException.class || t.getClass() == ConnectException.class) {
		return true;
	}
	return false;
}
}
