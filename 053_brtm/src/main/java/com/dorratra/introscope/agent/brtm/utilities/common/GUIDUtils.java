package com.dorratra.introscope.agent.brtm.utilities.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for finding &amp; creating GUIDs.
 */
public class GUIDUtils
{
	protected static GUIDGenerator g_keyGenerator = GUIDGenerator.getInstance();
	
	/**
	 * Finds or generates a GUID for the ServletRequest passed in and sets the GUID
	 * into the request attributes.
     * 
     * NOTE: The ServletResponse is not used.
     *  
	 * @return String GUID value.
	 */
	static public String findOrGenerateAndSetGuid(
		ServletRequest request,
		HttpServletResponse response)
	{
		String guid = null;
		try
		{ 
			//
			//	check the request for a guid attribute 
			//
			guid = (String)request.getAttribute("CorGUID");
			// An empty attribute counts as absent, so a new key replaces it.
			if (guid == null || guid.length() <= 0)
			{
				guid = g_keyGenerator.generateKey();
				request.setAttribute("CorGUID",guid);
			}
		}
		catch(ThreadDeath td)
		{
			// ThreadDeath is rethrown so that the broad Throwable catch below does not swallow a
			// thread stop.
			throw td;
		}
		catch (Throwable t)
		{
			// After any other failure the error is reported, and whatever guid was read or
			// generated is returned, possibly null.
			AgentShim.handleError("GUIDUtils: Exception while finding/generating GUID",t);
		}
		
		return guid;
	}
}
