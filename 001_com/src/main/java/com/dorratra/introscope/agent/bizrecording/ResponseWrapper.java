/*
 * Holds the status line, content type and headers of an HTTP response, and renders the headers as
 * "key: value" lines. setStatusCode fills in a reason phrase from a static table when none is
 * given. addHeader and setHeader change the header map and clear a cached rendering, which
 * getHeader rebuilds on its next call.
 */
package com.dorratra.introscope.agent.bizrecording;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Representation of an HTTP response header fragment.
 */
class ResponseWrapper
{
	/**
	 * Reason phrases keyed by Integer status code, filled by the static block at the end of the
	 * class.
	 */
	private static final HashMap kDefaultMessages;
    private static final int kDefaultStatusCode = 200;
    private static final String kUnknownMessage = "Unknown";
    /**
     * A null content type means setCharacterEncoding has nothing to attach a charset to until
     * setContentType is called.
     */
    private static final String kDefaultContentType = null;
    private static final String kCharSetPrefix = ";charset=";
	
	private int fStatusCode;
    private String fMessage;
    private String fContentType;
    /**
     * Each value is either a single String or, once addHeader has seen the same key twice, a
     * HashSet of Strings; getHeader handles both forms.
     */
    private HashMap fHeaders;
	
	/**
	 * Cached result of getHeader; every header mutator resets it to null so stale text is never
	 * returned.
	 */
	private String fAssembledHeader = null;
	
	
	ResponseWrapper()
	{
		// A null message selects the table entry, so a new wrapper reports 200 "OK".
		setStatusCode(kDefaultStatusCode, null);
		fContentType = kDefaultContentType;
		fHeaders = new HashMap();
	}
	
	
	/**
	 * Set the character encoding of the contentType according to the RFC. The contentType
	 * will be set to contenttype;charset=charencoding. If a ; exists in the content type,
	 * anything subsequent to it will be trimmed from the old contentType and ;charset=<charencoding>
	 * will be appended. If a null or empty string is passed in, the call is ignored.
	 * @param charEncoding the charencoding to be used.
	 */
	void setCharacterEncoding(String charEncoding)
	{
		if(charEncoding == null || charEncoding.equals(""))
		{
			return;
		}
		
		String charSetSuffixForContentType = kCharSetPrefix + charEncoding;
		// While the content type is null the encoding is dropped, not kept for a later
		// setContentType.
		if ( this.fContentType != null)
		{
			// Example: "text/html; charset=ISO-8859-1" with "UTF-8" finds ';' at index 9 and
			// becomes "text/html;charset=UTF-8"; "text/plain" with no ';' becomes
			// "text/plain;charset=UTF-8".
			int endOfContType =  this.fContentType.indexOf ( ";");
			if ( endOfContType == -1)
			{
				this.fContentType = this.fContentType + charSetSuffixForContentType;
			}
			else
			{
				this.fContentType = this.fContentType.substring(0, endOfContType)
									+charSetSuffixForContentType;
			}
		}
	}
	
	
	void setStatusCode(int statusCode, String message)
	{
		fStatusCode = statusCode;
		// The lookup runs only when message is null; a code missing from the table, such as 299,
		// gets "Unknown", while a supplied message is kept even if empty.
		if((message == null) && ((message = (String)kDefaultMessages.get(new Integer(statusCode))) == null))
		{
			message = ResponseWrapper.kUnknownMessage;
		}
		fMessage = message;
	}
	
	
	void setContentType(String contentType)
	{
		fContentType = contentType;
	}

	
	void addHeader(String key, String value)
	{
		fAssembledHeader = null;
		// The first add stores a String; the second turns it into a HashSet holding both values.
		// Repeated values collapse, so adding "a" twice still emits one line.
		if(fHeaders.containsKey(key))
		{
			// a HashSet keeps the folded values unique
			Object old = fHeaders.get(key);
			if(old instanceof String)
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
		// Replaces any folded set with a single value.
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
		if(fAssembledHeader == null)
		{
			StringBuffer buf = new StringBuffer();
			// HashMap iteration order is unspecified, so header lines may not come out in
			// insertion order.
			for(Iterator itr=fHeaders.entrySet().iterator();itr.hasNext();)
			{
				Map.Entry entry = (Map.Entry)itr.next();
				String key = (String)entry.getKey();
				Object val = entry.getValue();
				if(val instanceof String)
				{
					buf.append(key).append(": ").append((String)val).append('\n');
				}
				else
				{
					// singlefolds are not supported, therefore each entry in the fold must be set.
					for(Iterator values=((HashSet)val).iterator();values.hasNext();)
					{
						// Each folded value gets its own line; two values under one key produce
						// two "key: value" lines, in HashSet order.
						buf.append(key).append(": ").append((String)values.next()).append('\n');
					}
				}
			}
			// Reused until the next addHeader or setHeader.
			fAssembledHeader = buf.toString();
		}
		return fAssembledHeader;
	}
	
	
	static
	{
		kDefaultMessages = new HashMap();
		kDefaultMessages.put(new Integer(100), "Continue");
		kDefaultMessages.put(new Integer(101), "Switching Protocols");    	
		kDefaultMessages.put(new Integer(200), "OK");
		kDefaultMessages.put(new Integer(201), "Created");
		kDefaultMessages.put(new Integer(202), "Accepted");
		kDefaultMessages.put(new Integer(203), "Non-Authoritative Information");
		kDefaultMessages.put(new Integer(204), "No Content");
		kDefaultMessages.put(new Integer(205), "Reset Content");
		kDefaultMessages.put(new Integer(206), "Partial Content");
		kDefaultMessages.put(new Integer(300), "Multiple Choices");
		kDefaultMessages.put(new Integer(301), "Moved Permanently");
		kDefaultMessages.put(new Integer(302), "Found");
		kDefaultMessages.put(new Integer(303), "See Other");
		kDefaultMessages.put(new Integer(304), "Not Modified");
		kDefaultMessages.put(new Integer(305), "Use Proxy");
		kDefaultMessages.put(new Integer(307), "Temporary Redirect");
		kDefaultMessages.put(new Integer(400), "Bad Request");
		kDefaultMessages.put(new Integer(401), "Unauthorized");
		kDefaultMessages.put(new Integer(402), "Payment Required");    	
		kDefaultMessages.put(new Integer(403), "Forbidden");
		kDefaultMessages.put(new Integer(404), "Not Found");
		kDefaultMessages.put(new Integer(405), "Method Not Allowed");
		kDefaultMessages.put(new Integer(406), "Not Acceptable");
		kDefaultMessages.put(new Integer(407), "Proxy Authentication Required");
		kDefaultMessages.put(new Integer(408), "Request Time-out");
		kDefaultMessages.put(new Integer(409), "Conflict");
		kDefaultMessages.put(new Integer(410), "Gone");
		kDefaultMessages.put(new Integer(411), "Length Required");
		kDefaultMessages.put(new Integer(412), "Precondition Failed");
		kDefaultMessages.put(new Integer(413), "Request Entity Too Large");
		kDefaultMessages.put(new Integer(414), "Request-URI Too Large");
		kDefaultMessages.put(new Integer(415), "Unsupported Media Type");
		kDefaultMessages.put(new Integer(416), "Requested range not satisfiable");
		kDefaultMessages.put(new Integer(417), "Expectation Failed");
		kDefaultMessages.put(new Integer(500), "Internal Server Error");
		kDefaultMessages.put(new Integer(501), "Not Implemented");
		kDefaultMessages.put(new Integer(502), "Bad Gateway");
		kDefaultMessages.put(new Integer(503), "Service Unavailable");
		kDefaultMessages.put(new Integer(504), "Gateway Time-out");
		kDefaultMessages.put(new Integer(505), "HTTP Version not supported");
	}
}
