/*
 * Replaces the response argument of an intercepted servlet call with a
 * BRTHttpServletResponseWrapper and re-invokes the same method through reflection. It also copies
 * the request URL, browser agent cookies and selected headers into the BTThreadLocalAdministrator
 * store, and adds cookies and headers to the response when it is not yet committed. All instance
 * methods use the static agent and feedback channel that getInstance sets, so getInstance must run
 * before any of them. The JavaScript snippet and exclude patterns are also held in static fields
 * shared by every caller.
 */
package com.dorratra.introscope.agent.brtm.wrapper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.brtm.utilities.ResponseDecorationUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This factory wraps the servlet response and replays the intercepted method with it,
 *  reads the browser agent cookies and headers from the request and decorates the response.
 */
public class BrtmWrapperFactory {
    
	/**
	 * One instance is shared by all callers; only the static fields it reads change between uses.
	 */
	private static BrtmWrapperFactory singleton = new BrtmWrapperFactory();
	
	private static  IAgent agent;
	private static  IModuleFeedbackChannel feedback;
	private static final Module BRTM_MODULE = new Module("BrowserAgent");
	//Exclude patterns for the JavaScript snippet
	public static String[] g_excludePatternList;
	//Get and later use the jssnippet
	public static String g_snippetJavaScriptContent;

	/**
	 * The patterns are stored as given, without copying; callers share the same array.
	 */
	public static void setJSExcludePatternList(String[] patterns){
		g_excludePatternList = patterns;
	}
	
	public static String[] getJSExcludePatternList(){
		return g_excludePatternList;
	}
	
	public static String getJSSnippet(){
		return g_snippetJavaScriptContent;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the factory.
	 */
	private BrtmWrapperFactory(){}

	/**
	 * Each call replaces the static agent and feedback channel, so the most recent caller's agent
	 * is the one every later method uses.
	 */
	public static BrtmWrapperFactory getInstance(IAgent dispatchagent) {
		agent = dispatchagent;
		feedback = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), BRTM_MODULE);
		return singleton;
	}
    

/**
 * Expects argMap to hold "argPassArray", "methodItem" (with "method" and "argClassArray"),
 * "snippetJS", "invocationData" and a Long under "maxResponseContentLengthForSearching". Returns
 * FALSE when argument 1 is not an HttpServletResponse or no Method was supplied. Otherwise it
 * returns TRUE, even after a logged failure.
 */
public Boolean callSameMethodWithWrapperResponse(java.lang.Object invocationDataObject,
	java.lang.String methodName,
	java.lang.String className,
	java.lang.String methodDesc,
	Map argMap,
	String uri)
{
	InvocationData invocationData = null;
	try {
		Object[] argPassArray = null;
		Map methodItem = null;
		argPassArray = (Object[]) argMap.get("argPassArray");
		methodItem = (Map) argMap.get("methodItem");
		// Overwritten on every call, so getJSSnippet returns the snippet from the most recent call
		// on any thread.
		g_snippetJavaScriptContent = (String) argMap.get("snippetJS");
		invocationData = (InvocationData) argMap.get("invocationData");
		// A missing key throws NullPointerException here; the outer catch logs it, and the method
		// still returns TRUE.
		long maxResponseContentLengthForSearching = ((Long) argMap.get("maxResponseContentLengthForSearching")).longValue(); 
		
		//wrap the response, stick the brt response wrapper to the top
		if (!(argPassArray[1] instanceof HttpServletResponse)) {
			if (feedback.isTraceEnabled())
				feedback.trace(BRTM_MODULE,"...Get non HttpServletResponse: "+argPassArray[1].getClass().getName() );
			// Returning here leaves the argument array unchanged.
			return Boolean.FALSE; 
		}

		// The caller's array is changed in place, so the wrapper stays in argument slot 1 even if
		// the replay below fails. The thread-local flag records that the wrapper was created for
		// this request.
		argPassArray[1] =  new BRTHttpServletResponseWrapper((HttpServletResponse)argPassArray[1], uri, maxResponseContentLengthForSearching);
		BTThreadLocalAdministrator.getInstance().insert("brtm-response-wrapper-created", Boolean.TRUE);

		Class[] cs = new Class[argPassArray.length];
		Class oClass = invocationDataObject.getClass();
		Method m = null;

		if(methodItem !=null) {
			m = (Method)methodItem.get("method");
			cs = (Class[]) methodItem.get("argClassArray");
		}
		
		try
		{
			// Without a Method there is nothing to replay. The wrapper has already been inserted,
			// but the stub flags have not been set yet.
			if (oClass==null || m==null)
			{
				if (feedback.isTraceEnabled())
					feedback.trace(BRTM_MODULE,"...No method is found, skip reflection call");
				return Boolean.FALSE;
			}
			else {
				 // Both flags are set before the invoke. They are cleared only on the failure
				 // paths below, through restoreAppRequest.
				 invocationData.IMethodTracer_setShouldStub(true);
				 invocationData.IMethodTracer_setReentrancyOverwrite(true);
				 m.setAccessible(true);
				if (feedback.isTraceEnabled())
					feedback.trace(BRTM_MODULE,"...3 wrapperfactory... start reflection call to ... class="+oClass.getName()+"...method="+m.getName());
					
				try {
					m.invoke(invocationDataObject, argPassArray);
				} catch (InvocationTargetException e) {
					// An exception thrown by the replayed method is recorded on the invocation
					// data instead of being rethrown, so this path still returns TRUE.
					invocationData.IParameterizedMethodTracer_setThrownException(e.getTargetException());
				}
			}

		} catch (SecurityException e) {
			feedback.error(BRTM_MODULE, "SecurityException: " , e);
			restoreAppRequest(invocationData);
		} catch (IllegalArgumentException e) {
			feedback.error(BRTM_MODULE, "IllegalArgumentException: " , e);
			restoreAppRequest(invocationData);
		} catch (IllegalAccessException e) {
			feedback.error(BRTM_MODULE, "IllegalAccessException: " , e);
			restoreAppRequest(invocationData);
		}

		if (feedback.isTraceEnabled())
			feedback.trace(BRTM_MODULE,"...4 wrapperfactory... finish reflection call to ... class="+oClass.getName()+"...method="+m.getName());

		
	} // try
	catch (Exception e) {
		feedback.error(BRTM_MODULE,"...wrapperfactory... exception ="+e.toString());
		
		InvocationData tmpInvocationData = (InvocationData) argMap.get("invocationData");
		restoreAppRequest(tmpInvocationData);
	}
	return Boolean.TRUE;
}

private void restoreAppRequest(InvocationData invocationData){
	// clean up the Stub after the replay back method is done
	invocationData.IMethodTracer_setShouldStub(false);
	invocationData.IMethodTracer_setReentrancyOverwrite(false);
}

public String[] readRequestURLCookieHeader(java.lang.Object request, java.lang.Object invocationData)
{
	try {
		String[] requestContentArray = new String[3];
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		requestContentArray[0]  = httpServletRequest.getRequestURI();
		
		String queryString = httpServletRequest.getQueryString();
		
		if (queryString != null) {
			String tmpURL = httpServletRequest.getRequestURL().append("?").append(queryString).toString();
			requestContentArray[1] = tmpURL;
		} else {
			String tmpURL = httpServletRequest.getRequestURL().toString();
			requestContentArray[1] = tmpURL;
		}

        // Set only when an x-apm-brtm-bt-p cookie has a non-null value. The other cookies do not
        // suppress the user-agent.
        boolean getBrowserCookie = false;

        Cookie[] requestCookies = httpServletRequest.getCookies();
        if (requestCookies != null) {
			for (Cookie c : requestCookies) {
				if (c.getName().equals("x-apm-brtm-gaptime")) {
					if (c.getValue() != null) {
						BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-gaptime", c.getValue());
					}
				} else if (c.getName().equals("x-apm-brtm-bt-p")) {
					if (c.getValue() != null) {
						BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-bt-p", c.getValue());
						getBrowserCookie = true;
					}
				} else if (c.getName().equals("x-apm-brtm-bt-pv")) {
					if (c.getValue() != null) {
						BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-bt-pv", c.getValue());
					}
				} else if (c.getName().equals("x-apm-brtm-response-bt-id")) {
					if (c.getValue() != null) {
						try {
							// The response BT id cookie is URL-decoded as UTF-8. Its presence also
							// marks the request as an Ajax call.
							BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-response-bt-id", URLDecoder.decode(c.getValue(), "UTF-8"));
							BTThreadLocalAdministrator.getInstance().insert("isAjaxCall", Boolean.TRUE);
						} catch (UnsupportedEncodingException e) {
							feedback.error(BRTM_MODULE, "UnsupportedEncodingException: " , e);
						}
					}
				}
			}
		}
        
        // When a bt-p cookie was found, element 2 stays null.
        if (!getBrowserCookie) {
        	requestContentArray[2] = httpServletRequest.getHeader("user-agent");
        }
        
        // The x-apm-bt header marks the platform as "mobile" under key "p" whatever its value.
        if (httpServletRequest.getHeader("x-apm-bt") != null) {
        	BTThreadLocalAdministrator.getInstance().insert("p", "mobile");
        }
        
        String Origin = httpServletRequest.getHeader("Origin");
        if (Origin != null) {
        	BTThreadLocalAdministrator.getInstance().insert("Origin", Origin);
        }
		return requestContentArray;
    } catch (Exception e) {
		feedback.error(BRTM_MODULE,"...wrapperfactory... readRequestURLCookieHeader exception ="+e.toString());
    }
	return null;
	}

/**
 * Under the servlet API, cookies and headers cannot be added once the response is committed, so
 * decoration is skipped in that case.
 */
public void decorateCookieAndHeader(java.lang.Object response)
	{
	//check if a response is committed before modification
	if (response instanceof HttpServletResponse) {
		HttpServletResponse res = (HttpServletResponse)response;
		if(!(res.isCommitted()))
			ResponseDecorationUtils.createCookiesAndHeader(agent, feedback, res);
	}
	}
	
/**
 * Stores nothing unless request is an HttpServletRequest. Each cookie named name with a non-null
 * value is inserted under "userID", in array order.
 */
public void   getUserID(java.lang.Object request, java.lang.String name)
{

	if (request instanceof HttpServletRequest) {
		HttpServletRequest req = (HttpServletRequest)request;
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie c: cookies) {
				if (c.getName().equals(name)) {
					if (c.getValue() != null) {
						BTThreadLocalAdministrator.getInstance().insert("userID", c.getValue());
					}
				}
			}
		}
	}
	
	
}
}
