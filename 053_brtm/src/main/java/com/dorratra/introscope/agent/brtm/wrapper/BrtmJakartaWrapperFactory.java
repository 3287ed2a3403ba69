/*
 * Connects the agent's servlet instrumentation to browser response decoration. getInstance stores
 * the agent and a feedback channel in static fields that the other methods use, so it has to be
 * called first, and each call replaces them for all threads. readRequestURLCookieHeader reads the
 * request, copies browser cookies and headers into the per-thread BTThreadLocalAdministrator store
 * and sets the shared cookie switch. callSameMethodWithWrapperResponse re-invokes the intercepted
 * method with the response replaced by a wrapper. decorateCookieAndHeader then passes the response
 * to JakartaResponseDecorationUtils, which reads the stored values.
 */
package com.dorratra.introscope.agent.brtm.wrapper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.brtm.utilities.JakartaResponseDecorationUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;

public class BrtmJakartaWrapperFactory
{
    /**
     * the singleton
     */
    private static BrtmJakartaWrapperFactory singleton = new BrtmJakartaWrapperFactory();
    
	private static final Module BRTM_MODULE = new Module("BrowserAgent");
	
	private static IAgent agent;
    private static IModuleFeedbackChannel feedback;
    /**
     * Each callSameMethodWithWrapperResponse call overwrites this from its snippetJS entry, so it
     * holds the latest value from any thread.
     */
    public static String g_snippetJavaScriptContent;
    public static String[] g_excludePatternList;
    /**
     * This is true until readRequestURLCookieHeader stores the caller's setting.
     * JakartaResponseDecorationUtils checks it before adding any cookie.
     */
    private static boolean enableCookieFlag = true;
    
    
   /**
    * Construct the BrtmJakartaWrapperFactory
    */
    private BrtmJakartaWrapperFactory()
    {            
    }
    /**
     * get the instance of BrtmJakartaWrapperFactory 
     * @return BrtmJakartaWrapperFactory
     */
    public static BrtmJakartaWrapperFactory getInstance(IAgent newAgent) {
    	// Both fields are static, so the last caller's agent and channel serve every thread.
    	agent = newAgent;
    	feedback = new DelegatingFeedbackChannel(newAgent.IAgent_getModuleFeedback(),BRTM_MODULE);
        return singleton;
    }    
    public static String getJSSnippet()
    {
    	return g_snippetJavaScriptContent;
    }

    public static boolean enableCookie()
    {
    	return enableCookieFlag;
    }
    
    //exclude Pattern List
    public static void setJSExcludePatternList(String[] excludePatternList)
    {
    	g_excludePatternList = excludePatternList;
    }
    public static String[] getJSExcludePatternList()
    {
    	return g_excludePatternList;
    }    
    
    public Boolean callSameMethodWithWrapperResponse(Object invocationDataObject, String methodName, String className, String methodDesc, Map argMap, String url)
    {
        try
        {
            // The map must hold argPassArray, invocationData and
            // maxResponseContentLengthForSearching. A missing or mistyped entry throws and ends in
            // the outer catch.
            final Object[] argPassArray = (Object[])argMap.get("argPassArray");
            Map methodItem = (Map)argMap.get("methodItem");
            g_snippetJavaScriptContent = (String)argMap.get("snippetJS");
            
            InvocationData data = (InvocationData)argMap.get("invocationData");
            long maxResponseContentLengthForSearching = ((Long)argMap.get("maxResponseContentLengthForSearching")).longValue();
            
            // The second argument is expected to be the response. Anything else is left alone, and
            // FALSE tells the caller that no wrapped call was made.
            if (!(argPassArray[1] instanceof HttpServletResponse))
            {
                if (feedback.isTraceEnabled())
                {
					feedback.trace(BRTM_MODULE, "...Get non HttpServletResponse: " + argPassArray[1].getClass().getName());
				}
                return Boolean.FALSE;
            }
            
            // The wrapper replaces the response inside the array taken from the map, so the
            // reflective call below and every holder of that array see the wrapper.
            argPassArray[1] = new BRTHttpJakartaServletResponseWrapper((HttpServletResponse) argPassArray[1], url, maxResponseContentLengthForSearching);
            BTThreadLocalAdministrator.getInstance().insert("brtm-response-wrapper-created", Boolean.TRUE);
            
            Class[] argClassArray = new Class[argPassArray.length];
            Class oClass = invocationDataObject.getClass(); 
            Method m = null;
            if (methodItem != null)
            {
                m = (Method)methodItem.get("method");
                argClassArray = (Class[])methodItem.get("argClassArray");
            }
            
            try
            {
                if (oClass == null || m == null)
                {
                    if (feedback.isTraceEnabled())
                    {
						feedback.trace(BRTM_MODULE, "...No method is found, skip reflection call");
					}
                    return Boolean.FALSE;
                }
                
                // Both tracer flags are raised before the re-invocation and lowered only on
                // reflection failures. After a normal return, or an exception thrown by the
                // target, they stay raised.
                data.IMethodTracer_setShouldStub(true);
                data.IMethodTracer_setReentrancyOverwrite(true);
                
                m.setAccessible(true);
                if (feedback.isTraceEnabled())
                {
					feedback.trace(BRTM_MODULE, "...3 wrapperfactory... start reflection call to ... class="
							+ oClass.getName() + "...method=" + m.getName());
				}
                // The intercepted method runs again on the same object, with the same arguments
                // except for the wrapped response.
                m.invoke(invocationDataObject, argPassArray);
              
            }
            catch (SecurityException e)
            {
                feedback.error(BRTM_MODULE, "SecurityException: ", e);
                newBrtmRestoreAppRequest(data);
            }
            catch (IllegalArgumentException e)
            {
                feedback.error(BRTM_MODULE, "IllegalArgumentException: ", e);
                newBrtmRestoreAppRequest(data);
            }
            catch (IllegalAccessException e)
            {
                feedback.error(BRTM_MODULE, "IllegalAccessException: ", e);
                newBrtmRestoreAppRequest(data);
            }              
            catch (InvocationTargetException e)
            {
                // The target's exception is recorded on the invocation data rather than rethrown,
                // and the method still returns TRUE.
                data.IParameterizedMethodTracer_setThrownException(e.getTargetException());
            }
	        if (feedback.isTraceEnabled())
	        {
				feedback.trace(BRTM_MODULE, "...4 wrapperfactory... finish reflection call to ... class="
						+ oClass.getName() + "...method=" + m.getName());
			}     
        }
        catch (Exception e)
        {
            feedback.error(BRTM_MODULE, "...wrapperfactory... exception =" + e.toString());
            InvocationData data = (InvocationData)argMap.get("invocationData");
            newBrtmRestoreAppRequest(data);
        }
        
        // TRUE covers success, target exceptions and failures caught above. Only a non-response
        // argument or a missing method returns FALSE.
        return Boolean.TRUE;
    }

    private void newBrtmRestoreAppRequest(InvocationData data)
    {
        data.IMethodTracer_setShouldStub(false) ;
        data.IMethodTracer_setReentrancyOverwrite(false) ;
    }

    public String[] readRequestURLCookieHeader(Object request, Object data, Boolean enableCookie)
    {
    	try{
    	// The flag is static and shared by all threads. A null enableCookie throws when unboxed,
    	// and the catch below then returns null.
    	enableCookieFlag = enableCookie;
        // Slot 0 holds the request URI and slot 1 the full URL with any query string. Slot 2 holds
        // the User-Agent header unless an x-apm-brtm-bt-p cookie with a value was found.
        String result[] = new String[3];                
        // 1. Get request URI
        HttpServletRequest req = (HttpServletRequest)request;
        result[0] = req.getRequestURI();
        String queryString = req.getQueryString() ;
            
            StringBuffer reqURL = req.getRequestURL(); 
            if (reqURL == null)
            {
				return null;
			}
            if (queryString != null)
            {
				result[1] =  reqURL.append("?").append(queryString).toString();
			}
            else 
            {
				result[1] = reqURL.toString();
			}

        Cookie[] requestCookies = req.getCookies();
        boolean getBrowserCookie = false;
        if (requestCookies != null)
        {
            for (Cookie c: requestCookies)
            {
            	// Only four cookie names are copied, each value unchanged except the
            	// response-bt-id value, which is URL-decoded first.
            	if (c.getName().equals("x-apm-brtm-gaptime"))
            	{
                    if (c.getValue() != null)
                    {
                        BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-gaptime", c.getValue());
                    }            		
                
            	}
            	else if (c.getName().equals("x-apm-brtm-bt-p"))
            	{
                    if (c.getValue() != null)
                    {
                        BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-bt-p", c.getValue());
                        getBrowserCookie = true;
                    }            		
                
            	}
            	else if (c.getName().equals("x-apm-brtm-bt-pv"))
            	{
                    if (c.getValue() != null)
                    {
                        BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-bt-pv", c.getValue());
                    }            		
                
            	}            	
            	else if (c.getName().equals("x-apm-brtm-response-bt-id"))
            	{
                    if (c.getValue() != null)
                    {
                    	try
                    	{
                        // A decodable response-bt-id cookie marks the request as Ajax, which later
                        // stops setPageCookie from adding the page cookie.
                        BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-response-bt-id", URLDecoder.decode(c.getValue(), "UTF-8"));
                        BTThreadLocalAdministrator.getInstance().insert("isAjaxCall", Boolean.TRUE);
                    	}
                    	catch (UnsupportedEncodingException e)
	                	{
                    	    feedback.error(BRTM_MODULE, "UnsupportedEncodingException: ", e);
	                	}            		
                    }
            	}
            }
        }
        if (!getBrowserCookie) //if set, there is no need for userAgent
        	result[2] = req.getHeader("user-agent");
            
        // The mere presence of x-apm-bt marks the request as mobile. The Origin value is kept for
        // the CORS header that createHeader adds.
        if (req.getHeader("x-apm-bt") != null)
            BTThreadLocalAdministrator.getInstance().insert("p", "mobile");
        String origin = req.getHeader("Origin");
        if (origin != null)
        	BTThreadLocalAdministrator.getInstance().insert("Origin", origin);  
        return result;
    	}  	
        catch(Exception e)
        {
            feedback.error(BRTM_MODULE, "...wrapperfactory... readRequestURLCookieHeader exception =" + e.toString());
            return null;
        }
    }

    public void decorateCookieAndHeader(Object response)
    {
		if (response instanceof HttpServletResponse)
		{
            HttpServletResponse resp = (HttpServletResponse)response;
            // A committed response can no longer take headers or cookies, so decoration is
            // skipped.
            if (resp.isCommitted()) {
            	return;
            }
            JakartaResponseDecorationUtils.createCookiesAndHeader(agent, feedback, resp);

		}
    }

	public void getUserID(Object request, String userIDCookieName) {
        if (request instanceof HttpServletRequest)
        {
        	Cookie[] requestCookies = ((HttpServletRequest)request).getCookies();
        	if (requestCookies != null)
        	{
                for (Cookie c: requestCookies)
                {
                	// Every cookie whose name equals userIDCookieName is copied into the store
                	// under userID; a null name matches nothing.
                	if (c.getName().equals(userIDCookieName))
                	{
                        if (c.getValue() != null)
                        {
                        	BTThreadLocalAdministrator.getInstance().insert("userID", c.getValue());
                        }            		
                    
                	}
                }
        	}
        }
	}
    
}
