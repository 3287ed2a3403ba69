/*
 * Collects the parts of a servlet response that business recording needs: status code with its
 * reason phrase, content type with charset, and headers. When no message is given, the status
 * message comes from a static table of standard HTTP reason phrases, falling back to "Unknown".
 * Headers are stored per key as one String or a set of Strings, and getHeader renders them as
 * "key: value" lines, caching the text until the next addHeader or setHeader.
 */
package com.dorratra.introscope.agent.bizrecording;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple wrapper class for the pieces of a ServletResponse needed
 * for Business Recording. Not thread safe.
 */
class ResponseWrapper
{
	/**
	 * Maps an Integer status code to its reason phrase; filled by the static block at the end of
	 * the class, which runs at class initialization before any constructor can call setStatusCode.
	 */
	private static final HashMap kDefaultMessages;
	private static final int kDefaultStatusCode = 200;
	private static final String kUnknownMessage = "Unknown";
	/**
	 * Null, so setCharacterEncoding has no effect until setContentType has supplied a type.
	 */
	private static final String kDefaultContentType = null;
	private static final String kCharSetPrefix = ";charset=";

	private int fStatusCode;
	private String fMessage;
	private String fContentType;
	/**
	 * Each value is either a single String or, once a key has been added more than once, a HashSet
	 * of Strings; getHeader relies on exactly these two types.
	 */
	private HashMap fHeaders;
	/**
	 * Cached result of getHeader; every header change sets it back to null.
	 */
	private String fAssembledHeader;

	ResponseWrapper()
	{
		// Passing a null message picks the table phrase, so a new wrapper reports 200 "OK".
		setStatusCode(kDefaultStatusCode, null);
		fContentType = kDefaultContentType;
		fHeaders = new HashMap();
		fAssembledHeader = null;		
	}

	void setCharacterEncoding(String charEncoding)
	{
	    if (charEncoding == null || charEncoding.equals(""))
	    {
	        return;
	    }
	    
	    // Everything after the first ';' is replaced: "text/html" with "UTF-8" gives
	    // "text/html;charset=UTF-8", and "text/html; charset=ISO-8859-1" also becomes
	    // "text/html;charset=UTF-8", dropping any other parameters after the ';'.
	    String charSetSuffixForContentType = kCharSetPrefix + charEncoding;
	    
	    // With no content type yet, the encoding is dropped and is not applied by a later
	    // setContentType.
	    if (fContentType != null)
	    {
			int endOfContType = fContentType.indexOf(";");
	    	
			if (endOfContType == -1)
	    	{
	    		fContentType += charSetSuffixForContentType;
	    	}
	    	else
	    	{
	    		fContentType = fContentType.substring(0, endOfContType) + charSetSuffixForContentType;
	    	}
	    }
	}
	
	void setStatusCode(int sc, String msg)
	{
		fStatusCode = sc;
		fMessage = msg;
		// Only a null message triggers the lookup, so an empty string is kept; for example 404
		// becomes "Not Found", while an unlisted code such as 299 falls through to "Unknown".
		if (msg == null) fMessage = (String)kDefaultMessages.get(Integer.valueOf(sc));
		if (fMessage == null) fMessage = kUnknownMessage;
	}

	void setContentType(String contentType)
	{
		fContentType = contentType;
	}

	void addHeader(String key, String value)
	{
		fAssembledHeader = null; //clear cached value
		// Repeated values for one key go into a HashSet, so an identical value added twice appears
		// once and the values lose their insertion order.
		if (fHeaders.containsKey(key))
		{
			Object old = fHeaders.get(key);
			if (old instanceof String)
			{
				HashSet newEntry = new HashSet();
				newEntry.add(old);
				newEntry.add(value);
				fHeaders.put(key, newEntry);
			}
			else
			{
				((HashSet)old).add(value);
			}
		}
		else
		{
			fHeaders.put(key, value);
		}
	}

	void setHeader(String key, String value)
	{
		fAssembledHeader = null;
		// Replaces any earlier String or set for the key with this single value.
		fHeaders.put(key, value);
	}

	public int getStatusCode()
	{
		return fStatusCode;
	}

	public String getMessage()
	{
		return fMessage;
	}

	public String getContentType()
	{
		return fContentType;
	}

	public String getHeader()
	{
		if (fAssembledHeader == null)
		{
			StringBuilder buf = new StringBuilder();
			// HashMap iteration order is unspecified, so header lines do not follow the order they
			// were added.
			Iterator itr = fHeaders.entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry entry = (Map.Entry)itr.next();
				String key = (String)entry.getKey();
				Object val = entry.getValue();
				if (val instanceof String)
				{
					// Each value gives one "key: value" line ended by a newline; a key holding a
					// set yields one line per value.
					buf.append(key).append(": ").append((String)val).append('\n');
				}
				else
				{
					Iterator values = ((HashSet)val).iterator();
					while (values.hasNext())
					{
						buf.append(key).append(": ").append((String)values.next()).append('\n');
					}
				}
			}
			fAssembledHeader = buf.toString();
		}
		return fAssembledHeader;
	}

	/**
	 * Codes 100, 101, 307, 416 and 417 are written as literals because HttpURLConnection defines
	 * no constants for them.
	 */
	static
	{
		kDefaultMessages = new HashMap();
		kDefaultMessages.put(Integer.valueOf(100), "Continue");
		kDefaultMessages.put(Integer.valueOf(101), "Switching Protocols");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_OK), "OK");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_CREATED), "Created");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_ACCEPTED), "Accepted");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_NOT_AUTHORITATIVE), "Non-Authoritative Information");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_NO_CONTENT), "No Content");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_RESET), "Reset Content");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_PARTIAL), "Partial Content");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_MULT_CHOICE), "Multiple Choices");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_MOVED_PERM), "Moved Permanently");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_MOVED_TEMP), "Found");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_SEE_OTHER), "See Other");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_NOT_MODIFIED), "Not Modified");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_USE_PROXY), "Use Proxy");
		kDefaultMessages.put(Integer.valueOf(307), "Temporary Redirect");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_GONE), "Gone");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_BAD_REQUEST), "Bad Request");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), "Unauthorized");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_PAYMENT_REQUIRED), "Payment Required");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_FORBIDDEN), "Forbidden");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_NOT_FOUND), "Not Found");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_BAD_METHOD), "Method Not Allowed");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_NOT_ACCEPTABLE), "Not Acceptable");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_PROXY_AUTH), "Proxy Authentication Required");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_CONFLICT), "Conflict");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_LENGTH_REQUIRED), "Length Required");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_CLIENT_TIMEOUT), "Request Time-out");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_PRECON_FAILED), "Precondition Failed");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_ENTITY_TOO_LARGE), "Request Entity Too Large");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_REQ_TOO_LONG), "Request-URI Too Large");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_UNSUPPORTED_TYPE), "Unsupported Media Type");
		kDefaultMessages.put(Integer.valueOf(416), "Requested range not satisfiable");
		kDefaultMessages.put(Integer.valueOf(417), "Expectation Failed");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR), "Internal Server Error");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_NOT_IMPLEMENTED), "Not Implemented");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY), "Bad Gateway");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_UNAVAILABLE), "Service Unavailable");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_GATEWAY_TIMEOUT), "Gateway Time-out");
		kDefaultMessages.put(Integer.valueOf(HttpURLConnection.HTTP_VERSION), "HTTP Version not supported");
	}
}
