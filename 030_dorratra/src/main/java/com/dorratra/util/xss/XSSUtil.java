/*
 * Escapes strings with the ESAPI encoder, for URLs and for HTML attribute values; URL encoding
 * failures are logged to one shared static channel.
 */
package com.dorratra.util.xss;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;

public class XSSUtil {

    private static final IModuleFeedbackChannel LOGGER = new SimpleModuleFeedbackChannel(XSSUtil.class);
    
    public static String esEncode(String str)
    {
    	try
    	{
    		return ESAPI.encoder().encodeForURL(str);
    	} 
    	catch (EncodingException e)
    	{
    		LOGGER.error("Encoding Exception", e);
    		// On failure the caller gets back the input exactly as given, not encoded.
    		return str;
    	}
    }
    
    public static String htmlAtrributeEncode(String str)
	{
		return ESAPI.encoder().encodeForHTMLAttribute(str);
	}

}
