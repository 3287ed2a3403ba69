/*
 * Adapts Akka HTTP requests to the agent's asynchronous HTTP frontend start tracer. The request is
 * taken from the probed call's second argument, and every lookup the base tracer makes goes
 * through the tracer's helper, which reads the request by reflection. The helper resolves only the
 * URI path, single header values and the header names; every other accessor returns null or 0.
 * Reflection failures are logged through AkkaUtils and end as a null result, and that logging
 * relies on the static feedback channel that a constructor has set.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class AsyncAkkaHttpFrontendStartTracer extends AsyncHttpFrontendStartTracer 
{

    /**
     * One helper per tracer, handed back for every invocation; it keeps no per-request state,
     * because each of its methods takes the request as an argument.
     */
    private AkkaHttpRequestHelper helper = new AkkaHttpRequestHelper();
    /**
     * Static, so the tracer and its nested helper share it; each constructor overwrites it, and
     * the helper passes it into every reflective call and log.
     */
    private static IModuleFeedbackChannel feedback;

    
    //Constructor
    public AsyncAkkaHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
    {
        super(agent, parameters, probe, sampleTracedObject);
        feedback=getAgent().IAgent_getModuleFeedback();
    }


    @Override
    protected IHttpRequestHelper getHttpRequestHelper(InvocationData data) 
    {
        return helper;
    }

    protected Object getHttpRequestObject(InvocationData data) 
    {
        // Index 1 is the probed method's second argument, which is the request the helper later
        // reads.
        return data.getInvocationParameterAsObject(1);
    }

    public static class AkkaHttpRequestHelper extends BaseHttpRequestHelper implements IHttpRequestHelper 
    {
        /**
         * Empty parameter-type and argument arrays select a no-argument method in the reflective
         * calls below.
         */
        private static final Object[] emptyObjectArray = new Object[0];
        private static final String[] emptyStringArray = new String[0];
        /**
         * Parameter-type list for the single-String getHeader(String) lookup.
         */
        private static final String[] stringStringArray = new String[] { "java.lang.String" };
        
	@Override
        public String getRequestURI(Object object) {
			try
			{
	  		// Two chained no-argument calls: getUri() on the request, then path() on that result,
	  		// whose value is cast to String; a failure at either step lands in the catches below.
	  		Object uriObject = ReflectionUtils.invokeMethodOnObject(object, "getUri", emptyStringArray, emptyObjectArray,true,feedback); 
	  		String path = (String) ReflectionUtils.invokeMethodOnObject(uriObject, "path", emptyStringArray, emptyObjectArray,true,feedback);
            return path;
			} catch (SecurityException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		    } catch (IllegalArgumentException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		    } catch (IllegalAccessException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		    } catch (InvocationTargetException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		    } catch (ReflectionLookupException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.URIErrorMessage, e, feedback);
		    } 	 
			// Reached only after a failure was logged, so callers see null for an unresolved path.
			return null;
	  	}
        
        /**
         * This and the following accessors do not read the Akka request at all: callers always get
         * null, or 0 for the port values.
         */
        @Override
        public String getQueryString(Object object) { return null; }
        
        @Override    
        public String getAttribute(Object object, String name) { return null; }
        
        @Override    
        public String getContextPath(Object object) { return null; }

        @Override
        public String getRemoteUser(Object object) { return null; }

        @Override
        public String getMethod(Object object) { return null; }

        @Override
		public String getHeader(Object object, String headerName)
		  {
				String value = null;
		  		try
				{
					
		  	  		// getHeader(String) yields an optional wrapper; isPresent() is checked before
		  	  		// get(), and value() is read only for a non-null header, so a missing header
		  	  		// leaves value null.
		  	  		Object optional = ReflectionUtils.invokeMethodOnObject(object, "getHeader", stringStringArray, new Object[] { headerName }, true,feedback);
		  	  		Boolean isPresent =(Boolean) ReflectionUtils.invokeMethodOnObject(optional, "isPresent", true,feedback);
		  	  		if(isPresent){		  	  			
		  	  			Object header= ReflectionUtils.invokeMethodOnObject(optional, "get",  true,feedback);
		  	  			if(header != null){
		  	  				value= (String) ReflectionUtils.invokeMethodOnObject(header,"value", true, feedback);
		  	  			}
		  	  		}
				} catch (IllegalArgumentException e)    	 
			    {
					AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);
			    } catch (IllegalAccessException e)    	 
			    {
					AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);

			    } catch (InvocationTargetException e)    	 
			    {
					AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);
			    } catch (ReflectionLookupException e)    	 
			    {					
			    }
				// Null when the header is absent or any lookup failed; a ReflectionLookupException
				// is dropped without a log entry.
				return value;
		}       

        @Override
        public Enumeration getHeaderNames(Object object) 
        {
        	Enumeration<String>  result=null;;
			    try
				{
					Object headers = ReflectionUtils.invokeMethodOnObject(object, "getHeaders", emptyStringArray, emptyObjectArray,true,feedback); 
					// Anything from getHeaders() that is not Iterable leaves result null rather
					// than an empty enumeration.
					if(headers instanceof Iterable){
					    Vector<String> headNames = new Vector<String>();
						for(Object header:(Iterable)headers){
							// Each header's name() is collected in iteration order; for headers
							// Host then Accept, the enumeration yields "Host", then "Accept".
							String name = (String) ReflectionUtils.invokeMethodOnObject(header, "name",  true,feedback); 
							headNames.add(name);
						}
						// Vector supplies the legacy Enumeration that the helper interface
						// returns.
						result = headNames.elements();		
					}
				} catch (IllegalArgumentException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);
		    } catch (IllegalAccessException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);

		    } catch (InvocationTargetException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);
		    } catch (ReflectionLookupException e)    	 
		    {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e, feedback);
		    }
        	return result;
        }

        @Override
        public Object[] getCookies(Object object) {  return null;    }
        
        @Override    
        public String getScheme(Object object) {  return null;    }
        
        @Override
        public int getRemotePort(Object object) {  return 0;    }
        
        @Override
        public String getRemoteAddr(Object object) {  return null;   }

        @Override
        public String getServletPath(Object object) {  return null;    }

        @Override
        public String getServerName(Object object) {  return null; }

        @Override
        public String getLocalAddr(Object object) {  return null;    }

        @Override
        public int getServerPort(Object object) {  return 0;    }
        
        @Override
        public String getProtocol(Object object) {  return null;    }
        
        @Override
        public BufferedReader getReader(Object object) { return null;    }

        @Override
        public Map getParameterMap(Object object, String charEncoding) {  return null;    }

        @Override
        public Map getParameterMap(Object object) {  return null;    }

        @Override
        public String getCharacterEncoding(Object object) {  return null;    }

        @Override
        public Object getServerPortAsInteger(Object request) {
            return null;
        }

        @Override
        public String getSessionAttribute(Object httpSession, String name) {
            return null;
        }

        @Override
        public String getSessionValue(Object httpSession, String name) {
            return null;
        }

		@Override
        public String getRequestedSessionId(Object request) {
	        return null;
        }
    }


}
