/*
 * A Servlet that is also its own ServletConfig, built around a collector that is handed to
 * RemoteTracerWrapper. Its lifecycle and request methods do nothing. The servlet context is
 * delegated to the WrapperServletConfig given to the constructor. Every other config or info query
 * returns null.
 */
package com.dorratra.introscope.agent.collector.http;

import com.dorratra.introscope.agent.collector.RemoteTracerWrapper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WrapperServlet extends RemoteTracerWrapper implements Servlet, ServletConfig {

	/**
	 * Holds the WrapperServletConfig passed to the constructor, and is only read.
	 */
	private ServletConfig fServletConfig;
	
	public WrapperServlet(WrapperServletConfig servletConfig, RemoteTracerWrapper collector) {
		super(collector);
		fServletConfig = servletConfig;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	public ServletConfig getServletConfig() {
		return fServletConfig;
	}

	public String getServletInfo() {
		// Returns null rather than a description, so callers must handle null.
		return null;
	}

	public String getServletName() {
		return null;
	}

	public void destroy() {
	}

	public void init(ServletConfig config) throws ServletException {
	}

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
	}

	public ServletContext getServletContext() {
		// Delegates to the stored config, so a null config passed at construction makes this throw
		// NullPointerException.
		return fServletConfig.getServletContext();
	}

	public String getInitParameter(String name) {return null;}

	/**
	 * Returns null, not an empty Enumeration, so callers must check before iterating.
	 */
	public Enumeration getInitParameterNames() {
		return null;
	}

}
