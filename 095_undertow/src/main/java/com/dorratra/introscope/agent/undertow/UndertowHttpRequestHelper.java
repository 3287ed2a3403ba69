/*
 * Reads request details from an Undertow request object by reflection, calling its getters by name
 * through ReflectionUtils so no Undertow type is needed at compile time. The methods that do read
 * the object turn the getter's result into a string. On a reflection failure they report it
 * through logException and return null, or -1 for the status code. Most of the remaining helper
 * methods return null or 0 without touching their argument. The status code and reason phrase
 * getters are named by mutable fields. A NoSuchMethodException switches the name once, to
 * getResponseCode or to null, and the new name holds for every later call on the same instance.
 */
package com.dorratra.introscope.agent.undertow;

import com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Map;

public class UndertowHttpRequestHelper extends BaseHttpRequestHelper implements IHttpRequestHelper
{
    /**
     * Shared parameter-type and argument lists for calling getters that take no arguments.
     */
    private static final Object[] emptyObjectArray = new Object[0];
    private static final String[] emptyStringArray = new String[0];
    /**
     * Parameter-type list for a single String argument, used to find getFirst on the header map.
     */
    private static final String[] stringStringArray = new String[] { "java.lang.String" };
    
    /**
     * Tags every error, debug and info message this helper sends to fFeedback.
     */
    private Module module = new Module("UndertowHttpRequestHelper");
    
    /**
     * Starts as getStatusCode; getHttpStatusCode replaces it with getResponseCode after that
     * lookup fails with NoSuchMethodException.
     */
    private String statusCodeMethodName = "getStatusCode";
    /**
     * getHttpStatusMessage sets this to null after the lookup fails with NoSuchMethodException;
     * from then on that method returns null without using reflection.
     */
    private String reasonPhraseMethodName = "getReasonPhrase";
        
    @Override
    public String getRequestedSessionId(Object request)
    {
        // The session id is not read from the request; the result is always null.
        return null;
    }

    @Override
    public String getRequestURI(Object object)
    {
        try
        {
            // The getter's result is cast straight to String. Each reflection failure caught below
            // is logged, and control falls through to the final null.
            String path = (String) ReflectionUtils.invokeMethodOnObject(object, "getRequestURI", emptyStringArray, emptyObjectArray, true, fFeedback);
            return path;
        }
        catch (SecurityException e)
        {
            logException("Failed to resolve URI: ", e);
        }
        catch (IllegalArgumentException e)
        {
            logException("Failed to resolve URI: ", e);
        }
        catch (IllegalAccessException e)
        {
            logException("Failed to resolve URI: ", e);
        }
        catch (InvocationTargetException e)
        {
            logException("Failed to resolve URI: ", e);
        }
        catch (ReflectionLookupException e)
        {
            logException("Failed to resolve URI: ", e);
        }
        return null;
    }

    @Override
    public String getQueryString(Object object)
    {
        return null;
    }
    public String getAttribute(Object object, String name)
    {
        return null;
    }

    public String getContextPath(Object object)
    {
        return null;
    }

    public String getRemoteUser(Object object)
    {
        return null;
    }

    public String getMethod(Object object)
    {
        try
        {

            String value = null;
            // The method value is taken as a plain Object and turned into text with toString, so a
            // value that prints as "GET" yields "GET". A null result stays null.
            Object methodObject = ReflectionUtils.invokeMethodOnObject(object, "getRequestMethod", emptyStringArray, emptyObjectArray, true, fFeedback);
            if(methodObject != null) {
                value = methodObject.toString();
            }
            return value;
        }
        catch (SecurityException e)
        {
            logException("Failed to resolve Method: ", e);
        }
        catch (IllegalArgumentException e)
        {
            logException("Failed to resolve Method: ", e);
        }
        catch (IllegalAccessException e)
        {
            logException("Failed to resolve Method: ", e);
        }
        catch (InvocationTargetException e)
        {
            logException("Failed to resolve Method: ", e);
        }
        catch (ReflectionLookupException e)
        {
            logException("Failed to resolve Method: ", e);
        }
        return null;
    }
    
    public String getHeader(Object object, String headerName)
    {
        String value = null;
        try {
            // This is a two-step lookup: fetch the header map, then call getFirst(String) on it
            // with the name. A header sent several times therefore yields only its first value.
            Object headerMap = ReflectionUtils.invokeMethodOnObject(object, "getRequestHeaders", emptyStringArray, emptyObjectArray, true, fFeedback);
            value = (String) ReflectionUtils.invokeMethodOnObject(headerMap, "getFirst", stringStringArray, new Object[] { headerName }, true, fFeedback);
        }
        catch (IllegalArgumentException e) {
            // SecurityException is not caught in this method, unlike the other readers; only the
            // three exceptions below are logged.
            logException("Failed to get request header[" + headerName + "]: ", e);
        }
        catch (IllegalAccessException e) {
            logException("Failed to get request header[" + headerName + "]: ", e);
        }
        catch (InvocationTargetException e) {
            logException("Failed to get request header[" + headerName + "]: ", e);
        }
        catch (ReflectionLookupException e) {
            // Lookup failures are ignored and yield null
        }
        // Stays null when the lookup fails or any caught exception occurs.
        return value;
    }
    
    public Enumeration getHeaderNames(Object object)
    {
        return null;
    }

    public Object[] getCookies(Object object)
    {
        return null;
    }

    public String getScheme(Object object)
    {
        try
        {
            String value = null;
            // Follows the same pattern as getMethod: a non-null scheme object is converted with
            // toString, and null passes through.
            Object schemeObject = ReflectionUtils.invokeMethodOnObject(object, "getRequestScheme", emptyStringArray, emptyObjectArray, true, fFeedback);
            if(schemeObject != null) {
                value = schemeObject.toString();
            }
            return value;
        }
        catch (SecurityException e)
        {
            logException("Failed to resolve scheme: ", e);
        }
        catch (IllegalArgumentException e)
        {
            logException("Failed to resolve scheme: ", e);
        }
        catch (IllegalAccessException e)
        {
            logException("Failed to resolve scheme: ", e);
        }
        catch (InvocationTargetException e)
        {
            logException("Failed to resolve scheme: ", e);
        }
        catch (ReflectionLookupException e)
        {
            logException("Failed to resolve scheme: ", e);
        }
        return null;
    }

    public int getRemotePort(Object object)
    {
        // The remote port is not read; the result is always 0.
        return 0;
    }

    public String getRemoteAddr(Object object)
    {
        return null;
    }

    public String getServletPath(Object object)
    {
        return null;
    }

    public String getServerName(Object object)
    {
        return null;
    }

    public String getLocalAddr(Object object)
    {
        return null;
    }

    public int getServerPort(Object object)
    {
        // The server port is not read; the result is always 0.
        return 0;
    }

    public String getProtocol(Object object)
    {
        return null;
    }

    public BufferedReader getReader(Object object)
    {
        return null;
    }

    public Map getParameterMap(Object object, String charEncoding)
    {
        return null;
    }

    public Map getParameterMap(Object object)
    {
        return null;
    }

    public String getCharacterEncoding(Object object)
    {
        return null;
    }

    public Object getServerPortAsInteger(Object request)
    {
        return null;
    }

    public String getSessionAttribute(Object httpSession, String name)
    {
        return null;
    }

    public String getSessionValue(Object httpSession, String name)
    {
        return null;
    }
    
    public String getHttpStatusMessage(Object exchange) {
        // Once the reason-phrase getter is known to be absent, no reflection is tried at all.
        if (reasonPhraseMethodName == null) return null;
        
        try {
            // Looks up the getter by name alone, calling it with no arguments.
            Object statusMessage = ReflectionUtils.invokeMethodOnObject(exchange, reasonPhraseMethodName, true, fFeedback);
            // Any non-String result, including null, yields null.
            if (!(statusMessage instanceof String)) {
                return null;
            }
            return (String)statusMessage;
        } catch (IllegalArgumentException e) {
            logException("Failed to resolve HTTP status reason: ", e);
            return null;
        } catch (IllegalAccessException e) {
            logException("Failed to resolve HTTP status reason: ", e);
            return null;
        } catch (InvocationTargetException e) {
            logException("Failed to resolve HTTP status reason: ", e);
            return null;
        } catch (ReflectionLookupException e) {
            logException("Failed to resolve HTTP status reason: ", e);
            Throwable rootEx = e.getCause();
            // The getter is dropped for good only while its name is still getReasonPhrase and the
            // cause is NoSuchMethodException. Any other lookup failure keeps the name, so the next
            // call tries again.
            if (rootEx != null && 
                    "getReasonPhrase".equals(reasonPhraseMethodName) &&
                     rootEx instanceof NoSuchMethodException) {
                reasonPhraseMethodName = null;
                fFeedback.info(module, "It seems to be using older undertow version. Method getReasonPhrase is replaced with null.");
                return null;
            } else {
                return null;
            }  

        }
        
        
    }
    
    public int getHttpStatusCode(Object exchange) {
        
        try {
            // Uses whichever getter name is current, so after a fallback this calls
            // getResponseCode.
            Object code = ReflectionUtils.invokeMethodOnObject(exchange, statusCodeMethodName, true, fFeedback);
            // A null or non-Integer result is reported as -1, the same value used for failures.
            if (!(code instanceof Integer)) {
                return -1;
            }
            return (Integer)code;
        } catch (IllegalArgumentException e) {
            logException("Failed to resolve HTTP status code: ", e);
            return -1;
        } catch (IllegalAccessException e) {
            logException("Failed to resolve HTTP status code: ", e);
            return -1;
        } catch (InvocationTargetException e) {
            logException("Failed to resolve HTTP status code: ", e);
            return -1;
        } catch (ReflectionLookupException e) {
            logException("Failed to resolve HTTP status code: ", e);
            Throwable rootEx = e.getCause();
            // The fallback happens at most once. After the switch the name no longer equals
            // getStatusCode, so a second NoSuchMethodException takes the else branch and returns
            // -1 instead of recursing again.
            if (rootEx != null && 
                "getStatusCode".equals(statusCodeMethodName) &&
                 rootEx instanceof NoSuchMethodException) {
                statusCodeMethodName = "getResponseCode";
                fFeedback.info(module, "It seems to be using older undertow version. Method getStatusCode is replaced with getResponseCode.");
                // Retries on the same exchange with the new name. For example, the first call logs
                // the failure, switches to getResponseCode and returns that getter's value, such
                // as 200. Later calls go straight to getResponseCode.
                return getHttpStatusCode(exchange);
            } else {
                return -1;
            }
        }
        

    }
    
    /**
     * Reports one failure at two levels: the error line carries only the message and the
     * exception's text, while the debug entry passes the full exception.
     */
    public void logException(String message, Exception e) {
        fFeedback.error(module, message + e.getMessage());
        fFeedback.debug(module, message, e);
    }
}
