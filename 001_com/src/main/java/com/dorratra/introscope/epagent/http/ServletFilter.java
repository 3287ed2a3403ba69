package com.dorratra.introscope.epagent.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Wraps every filtered request in HttpServer.startRequest and endRequest.
 */
public class ServletFilter implements Filter {

	public void init(FilterConfig cfg) {
		return;
	}
	public void destroy() {
		return;
	}
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServer.startRequest();
		try {
			chain.doFilter(req, resp);
		}
		finally {
			// Runs in finally so each start is paired with an end even when the servlet chain
			// throws.
			HttpServer.endRequest();
		}
	}
}
