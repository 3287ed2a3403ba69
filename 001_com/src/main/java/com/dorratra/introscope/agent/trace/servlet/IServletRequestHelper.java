package com.dorratra.introscope.agent.trace.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * 
 * Interface for details of retrieving servlet information from the servlet request. Implementations of this interface exist for different
 * versions of the Servlet specification (2.3, 2.4...)
 */
public interface IServletRequestHelper extends IHttpRequestHelper
{
    /**
     * @param servletRequest
     * @return servlet config for this servlet
     */
    Object getServletConfig(Object servletRequest);

    /**
     * @param servletRequest
     * @return servlet context for this servlet
     */
    Object getServletContext(Object servletRequest);

    /**
     * @param servletRequest
     * @return name of the servlet (name from servlet config)
     */
    String getServletName(Object servletRequest);

    /**
     * @param servletRequest
     * @return name of the servlet context (unique id,key)
     */
    String getServletContextName(Object servletRequest);

    /**
     * @param servletRequest
     * @return name of the servlet context (unique id,key) - safe version (may return null)
     */
    String safeGetServletContextName(Object servletRequest);

    /**
     * @param servletContext
     * @param servletRequest
     * @return String based version of the servlet context (id,key) - safe version (may return null)
     */
    String safeGetServletContextStringIdentifier(Object servletContext, Object servletRequest);
    
    /**
     * @param servletRequest
     * @param filename the filename to get the input stream for 
     * @return the named resource or null if not found or couldn't be loaded
     */
    InputStream getResourceAsStream(Object servletRequest, String filename);

    /**
     * @param servletRequest
     * @param fileName
     * @return URL
     * @throws MalformedURLException
     */
    URL getResource(Object servletRequest,String fileName) throws MalformedURLException;
    
    /**
     * @param servletRequest
     * @param path
     * @return the real on-disk path for the file or null
     */
    String getRealPath(Object servletRequest, String path);

    /**
     * @param create
     * @param servletRequest
     * @return the servlet session for this servlet request
     */
    Object getSession(boolean create,Object servletRequest);

    /**
     * @param servletRequest
     * @return id of this servlet request
     */
    String getId(Object servletRequest);

    /**
     * @param servletRequest
     * @param servletContext
     * @return the calculated appname
     */
    String getApplicationName(Object servletRequest,Object servletContext);
    
    /**
     * @param servletRequest the ServletRequest to retrieve information from
     * @param servletResponse the ServletResponse
     * @param valmap a map of values to fill in; each call to get will place a new key/value 
     * pair into this map so this map can be used to generate property list
     * @param storedRequestValues the loader context
     * @param prim primary key
     * @param key the name of the stored request values object to retrieve
     * @return an object
     */
    Object get(Object servletRequest, Object servletResponse, Map valmap, LoaderContext storedRequestValues, Object prim, String key);
    
    /**
     * @param request the ServletRequest object
     * @param postbuffer contains the post parameters
     * @return Object A servlet input stream view of getReader or null if the native stream is not found
     */
    Object getServletInputStream(Object request, byte [] postbuffer) throws IOException;
    
    /**
     * @param servletRequest servlet request
     * @return The stored request stream
     */
    Object getStoredRequestStream(Object servletRequest);

    /**
     * @param servletRequest the request to help with
     * @param characterEncoding The character encoding to use
     */
    void setCharacterEncoding(Object servletRequest,String characterEncoding);
    
    /**
     * @param servletRequest the request
     * @param valmap the parameter hashmap
     * @param characterEncoding The character encoding to use
     * @return a map of the parsed parameters
     */
    Map getPostParameterMap(Object servletRequest, Map valmap, String characterEncoding);
}
