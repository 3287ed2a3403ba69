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

	private final String fApplicationName;
	private final WrapperAttributes fAttributes = new WrapperAttributes();

	public WrapperServletContext(String applicationName) {
		fApplicationName = applicationName;
	}

	public String getServletContextName() {
		return fApplicationName;
	}

	public String getContextPath() {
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
		return "Remote probe";
	}

	public int getMajorVersion() {
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	// Not available for a remote probe's application
	public javax.servlet.ServletContext getContext(String arg0) { return null; }
	public int getEffectiveMajorVersion() { return 0; }
	public int getEffectiveMinorVersion() { return 0; }
	public String getMimeType(String arg0) { return null; }
	public Set<String> getResourcePaths(String arg0) { return null; }
	public java.net.URL getResource(String arg0) throws java.net.MalformedURLException { return null; }
	public java.io.InputStream getResourceAsStream(String arg0) { return null; }
	public javax.servlet.RequestDispatcher getRequestDispatcher(String arg0) { return null; }
	public javax.servlet.RequestDispatcher getNamedDispatcher(String arg0) { return null; }
	public javax.servlet.Servlet getServlet(String arg0) throws javax.servlet.ServletException { return null; }
	public Enumeration<javax.servlet.Servlet> getServlets() { return null; }
	public Enumeration<String> getServletNames() { return null; }
	public void log(String arg0) {}
	public void log(Exception arg0, String arg1) {}
	public void log(String arg0, Throwable arg1) {}
	public String getRealPath(String arg0) { return null; }
	public String getInitParameter(String arg0) { return null; }
	public Enumeration<String> getInitParameterNames() { return null; }
	public boolean setInitParameter(String arg0, String arg1) { return false; }
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, String arg1) { return null; }
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, javax.servlet.Servlet arg1) { return null; }
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, Class<? extends javax.servlet.Servlet> arg1) { return null; }
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> arg0) throws javax.servlet.ServletException { return null; }
	public javax.servlet.ServletRegistration getServletRegistration(String arg0) { return null; }
	public Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations() { return null; }
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, String arg1) { return null; }
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, javax.servlet.Filter arg1) { return null; }
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, Class<? extends javax.servlet.Filter> arg1) { return null; }
	public <T extends javax.servlet.Filter> T createFilter(Class<T> arg0) throws javax.servlet.ServletException { return null; }
	public javax.servlet.FilterRegistration getFilterRegistration(String arg0) { return null; }
	public Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations() { return null; }
	public javax.servlet.SessionCookieConfig getSessionCookieConfig() { return null; }
	public void setSessionTrackingModes(Set<javax.servlet.SessionTrackingMode> arg0) {}
	public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes() { return null; }
	public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes() { return null; }
	public void addListener(String arg0) {}
	public <T extends EventListener> void addListener(T arg0) {}
	public void addListener(Class<? extends EventListener> arg0) {}
	public <T extends EventListener> T createListener(Class<T> arg0) throws javax.servlet.ServletException { return null; }
	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor() { return null; }
	public ClassLoader getClassLoader() { return null; }
	public void declareRoles(String... arg0) {}
}
