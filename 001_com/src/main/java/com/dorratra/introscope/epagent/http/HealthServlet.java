/*
 * Answers GET requests with an empty result, so a caller can check that the agent's HTTP endpoint
 * responds. TRACE requests are refused with 403.
 */
package com.dorratra.introscope.epagent.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HealthServlet extends EPAgentBaseServlet
{
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// This replaces the default HttpServlet behaviour of echoing the request back.
		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		return;
	}
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try
		{
			healthzInfo(res);
		}
		catch (Exception ex)
		{
			// Any failure is reported as an invalid result instead of reaching the container.
			outputInvalidResult(res, ex);
		}
	}

	private void healthzInfo(HttpServletResponse res) throws Exception
	{

		outputResult(res, null, false, 0, 0);
	}
}
