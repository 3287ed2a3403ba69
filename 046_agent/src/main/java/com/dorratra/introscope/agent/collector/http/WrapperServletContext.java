/*
 * Supplies the servlet context through which a remote probe's request names its application.
 * getServletContextName returns the application name given to the constructor, and attributes are
 * kept in the context's own store. The server info and servlet version 3.0 are fixed answers. The
 * resource, dispatcher, registration, logging and listener members return null, false or 0, or do
 * nothing.
 */
package com.dorratra.introscope.agent.collector.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * The servlet context of a remote probe's HTTP request, so the agent's servlet tracers can name its
 * application: the context name is the probe's application. Attributes are kept; everything a remote
 * application does not have (resources, dispatchers, registrations) is absent.
 */
public class WrapperServletContext implements ServletContext {

	/**
	 * May be null, in which case the context name is null too.
	 */
	private final String fApplicationName;
	private final WrapperAttributes fAttributes = new WrapperAttributes();

	public WrapperServletContext(String applicationName) {
		fApplicationName = applicationName;
	}

	public String getServletContextName() {
		return fApplicationName;
	}

	public String getContextPath() {
		// Empty, like the request's getContextPath, so paths read from the request and from its
		// context agree.
		return "";
	}

	public Object getAttribute(String name) {
		return fAttributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return fAttributes.names();
	}

	public void setAttribute(String name, Object value) {
		fAttributes.set(name, value);
	}

	public void removeAttribute(String name) {
		fAttributes.remove(name);
	}

	public String getServerInfo() {
		// The same fixed text describes the server of every remote application.
		return "Remote probe";
	}

	public int getMajorVersion() {
		// Major version 3 and minor version 0 are fixed, while the effective versions below report
		// 0.
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	// Not available for a remote probe's application
	public javax.servlet.ServletContext getContext(String uripath) { return null; }
	public int getEffectiveMajorVersion() { return 0; }
	public int getEffectiveMinorVersion() { return 0; }
	public String getMimeType(String file) { return null; }
	public Set<String> getResourcePaths(String path) { return null; }
	public java.net.URL getResource(String path) throws java.net.MalformedURLException { return null; }
	public java.io.InputStream getResourceAsStream(String path) { return null; }
	public javax.servlet.RequestDispatcher getRequestDispatcher(String path) { return null; }
	public javax.servlet.RequestDispatcher getNamedDispatcher(String name) { return null; }
	public javax.servlet.Servlet getServlet(String name) throws javax.servlet.ServletException { return null; }
	/**
	 * getServlets and getServletNames return null rather than empty enumerations.
	 */
	public Enumeration<javax.servlet.Servlet> getServlets() { return null; }
	public Enumeration<String> getServletNames() { return null; }
	/**
	 * All three log methods discard the message and any exception.
	 */
	public void log(String msg) {}
	public void log(Exception exception, String msg) {}
	public void log(String message, Throwable throwable) {}
	public String getRealPath(String path) { return null; }
	/**
	 * Init parameter lookups give null, getInitParameterNames returns null rather than an empty
	 * enumeration, and setInitParameter reports false without storing anything.
	 */
	public String getInitParameter(String name) { return null; }
	public Enumeration<String> getInitParameterNames() { return null; }
	public boolean setInitParameter(String name, String value) { return false; }
	/**
	 * Each addServlet and addFilter form returns null without registering anything, and the
	 * registration getters return null rather than empty maps.
	 */
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className) { return null; }
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, javax.servlet.Servlet servlet) { return null; }
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class<? extends javax.servlet.Servlet> servletClass) { return null; }
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> clazz) throws javax.servlet.ServletException { return null; }
	public javax.servlet.ServletRegistration getServletRegistration(String servletName) { return null; }
	public Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations() { return null; }
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className) { return null; }
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, javax.servlet.Filter filter) { return null; }
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends javax.servlet.Filter> filterClass) { return null; }
	public <T extends javax.servlet.Filter> T createFilter(Class<T> clazz) throws javax.servlet.ServletException { return null; }
	public javax.servlet.FilterRegistration getFilterRegistration(String filterName) { return null; }
	public Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations() { return null; }
	public javax.servlet.SessionCookieConfig getSessionCookieConfig() { return null; }
	public void setSessionTrackingModes(Set<javax.servlet.SessionTrackingMode> sessionTrackingModes) {}
	public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes() { return null; }
	public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes() { return null; }
	/**
	 * Listeners passed in are dropped, so none is ever called.
	 */
	public void addListener(String className) {}
	public <T extends EventListener> void addListener(T t) {}
	public void addListener(Class<? extends EventListener> listenerClass) {}
	public <T extends EventListener> T createListener(Class<T> clazz) throws javax.servlet.ServletException { return null; }
	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor() { return null; }
	/**
	 * No class loader is exposed.
	 */
	public ClassLoader getClassLoader() { return null; }
	public void declareRoles(String... roleNames) {}
}
