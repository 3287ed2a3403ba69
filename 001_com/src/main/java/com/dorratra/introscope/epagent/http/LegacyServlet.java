/*
 * Handles GET requests that submit a single metric through query parameters. It accepts only the
 * root path and exactly three parameters, each with one value, and passes them to
 * HttpServer.recordMetric. Each answered request records its elapsed time as a hit.
 */
package com.dorratra.introscope.epagent.http;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LegacyServlet extends HttpServlet {
	private static final String QNAME = "metricName";
	private static final String QTYPE = "metricType";
	private static final String QVAL = "metricValue";
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		Map<String,String[]> params = req.getParameterMap();

		// Any other path gets a 404 and returns before the hit is recorded.
		if(!"/".equals(req.getRequestURI())) {
			res.sendError(404);
			return;
		}
		if(hasMetricParams(params)) {
			try {
				HttpServer.recordMetric(params.get(QNAME)[0], params.get(QTYPE)[0], params.get(QVAL)[0]);
				res.getWriter().append("metric sent successfully");				
				res.setStatus(200);
			} catch (Exception ex) {
				// Any failure from recordMetric becomes a 400 whose message includes the exception
				// text.
				res.sendError(400,"Metric error: " +ex.toString());
			}
		}
		else {
			res.sendError(400, "Invalid/unsupported query string");
		}
		
		HttpServer.recordHit(System.currentTimeMillis() - start);
	}
	
	/**
	 * The size check rejects extra parameters, so adding x=2 fails, and the length checks reject a
	 * repeated parameter.
	 */
	private boolean hasMetricParams(Map<String,String[]> params) {
		if(params.size() == 3 &&
				params.containsKey(QNAME) && params.get(QNAME).length == 1 &&
				params.containsKey(QTYPE) && params.get(QTYPE).length == 1 &&
				params.containsKey(QVAL) && params.get(QVAL).length == 1) {
			return true;
		}
		return false;
	}
}
