/*
 * Accepts posted trace data and hands it to HttpServer.recordTrace, tagged with the client's host
 * and ports. TRACE requests are refused with 403.
 */
package com.dorratra.introscope.epagent.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TraceServlet extends EPAgentBaseServlet
{
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	}
	protected void doPost(HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException
	{
		// Only the first line of the body is used, and an empty body gives null.
		String payload = req.getReader().readLine();
		String source = "Client at" + req.getRemoteHost() + ",port=" + req.getRemotePort() + ",localport=" + req.getLocalPort();
		HttpServer.recordTrace(source, payload);
	}

}
