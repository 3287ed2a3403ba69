package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.URI;

/**
One implementation of this interface is expected per HTTP client class library (like the Apache HTTP Client or the java.net HTTP library).
**/
public interface HttpDataResolver
{	
	/**
	Returns the URI for this HTTP call
	**/
	public URI getUri(IAgent agent, InvocationData data);
	
	/**
	Returns the method of this HTTP call
	**/	
	public String getHttpMethod(IAgent agent, InvocationData data);

	/**
	Returns the status code (200, 404, etc...) of this HTTP call, or -1 when it is unknown
	**/			
	public int getHttpStatusCode(IAgent agent, InvocationData data);
		
	/**
	Returns the status message (OK, Not Found, etc...) of this HTTP call
	**/				
	public String getHttpStatusMessage(IAgent agent, InvocationData data);
	
	
}
