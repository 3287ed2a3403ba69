/*
 * Swaps the reader or input stream that a servlet request returns for one over a copy of the
 * request body captured earlier, so readers see the stored bytes. substituteResult takes the
 * request and the original result and asks the request's servlet helper for the bytes stored for
 * that request object. It returns a BufferedReader over those bytes when the original was a
 * BufferedReader, or a helper-built wrapper when it was any other eligible InputStream. When
 * nothing is stored, the agent is unavailable, or the call runs under a storeStream frame, the
 * original result comes back unchanged.
 */
package com.dorratra.introscope.agent.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class WilyReader
{

    /**
     * This is an instrumentation support method. If the body of the request has
     * already been stored, a reader or input stream over the stored bytes is
     * returned in place of the original result.
     */
    public static Object substituteResult(Object servletRequestObj, Object originalReader)
    {
       
        // leave the result alone while the request body itself is being stored
        if (containsStoreStream())
        {
            return originalReader;
        }

        
        // Any AgentNotAvailableException from AgentShim.getAgent in this block returns the
        // original result, so a missing agent never changes what the application reads.
        try
        {
            // The helper is chosen from the request's own class loader. A null result means no
            // bytes were stored for this request object.
            Object storedBytesOfRequest = ServletHelperFactory.getServletHelper(
                servletRequestObj, servletRequestObj.getClass().getClassLoader(), AgentShim.getAgent().IAgent_getModuleFeedback())
                .getStoredRequestStream(servletRequestObj);
            
            if (storedBytesOfRequest == null)
                return originalReader;
                        
            if (originalReader instanceof BufferedReader)
            {
                // Decodes with the request's character encoding, or the platform default charset
                // when the request declares none.
                Reader r = new InputStreamReader(new ByteArrayInputStream((byte[])storedBytesOfRequest), getRequestCharset(servletRequestObj));
                return new BufferedReader(r);
            }
            else if ((originalReader instanceof InputStream) && (!originalReader.getClass().getName().equals("com.dorratra.introscope.agent.servlet.WilyServletInputStream")) && (!originalReader.getClass().getName().equals("com.dorratra.introscope.agent.servlet.WilyJakartaServletInputStream")))
            {
                try
                {
                    
                    return ServletHelperFactory.getServletHelper(
                        servletRequestObj, servletRequestObj.getClass().getClassLoader(), AgentShim.getAgent().IAgent_getModuleFeedback())
                        .getServletInputStream(originalReader, (byte[])storedBytesOfRequest);
                }
                catch (java.io.IOException e)
                {   

                    // A failure to build the wrapper is only logged, and control falls through to
                    // returning the original stream.
                    try
                    {

                        AgentShim.getAgent().IAgent_getModuleFeedback().error("Error in substitute result for wily reader: " + e.getMessage());
                        AgentShim.getAgent().IAgent_getModuleFeedback().debug("Error in substitute result for wily reader", e);
                    }
                    catch (AgentNotAvailableException ane)
                    {
                        //not much to do
                    }
                    
                }

            }
            
            // Reached for results that are neither a BufferedReader nor an eligible InputStream,
            // and after a logged wrapping failure.
            return originalReader;
        }
        catch (AgentNotAvailableException e)
        {
            return originalReader;
        }



    }
    
    
    
    /**
     * Calls getCharacterEncoding by reflection because the request is known here only as Object. A
     * null or non-String result, an unknown charset name, or any reflection failure gives the
     * platform default.
     */
    private static Charset getRequestCharset(Object servletRequestObj)
    {
        try
        {
            Object enc = servletRequestObj.getClass().getMethod("getCharacterEncoding").invoke(servletRequestObj);
            if (enc instanceof String)
                return Charset.forName((String)enc);
        }
        catch (Exception e)
        {
            // fall back to the platform default charset
        }
        return Charset.defaultCharset();
    }

    private static boolean containsStoreStream()
    {
        // Walks the whole current stack. The match is a case-sensitive substring test, so a frame
        // named storeStream counts but one named getParameterMapAndStoreStream does not.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (int i=0; i< elements.length; i++)
        {
           
            if (elements[i].getMethodName().indexOf("storeStream") >= 0)
                return true;
        }
        
        return false;
    }
  
}
