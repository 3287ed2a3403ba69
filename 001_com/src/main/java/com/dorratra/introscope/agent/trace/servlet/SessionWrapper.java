/*
 * Gives reflective access to an HTTP session object, calling its methods by name through the
 * ObjectWrapper base. ServletParameterLoader reads the "Session ID" value through getId, and the
 * session attribute accessors read through getAttribute. Each result is flattened to a String or a
 * new context wrapper.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective view of an HTTP session object.
 */
public class SessionWrapper extends ObjectWrapper {

	public static final String kHttpSessionInterfaceName = "javax.servlet.http.HttpSession";

	SessionWrapper(ServletObjectFactory interfaceCache, Object session) throws ClassNotFoundException {
		super(interfaceCache, session);
	}

	@Override
	public String getInterfaceClassName() {
		return kHttpSessionInterfaceName;
	}

	public String getId() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getId");
	}

	/**
	 * A non-string attribute is returned through toString. A missing attribute gives null.
	 */
	public String getAttribute(String name) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Looks up getAttribute(String) with a one-String parameter array, so the reflective call
		// matches HttpSession.getAttribute by signature.
		Object obj = invokeMethodOnObject("getAttribute", getOneStringParameterClassArray(), new Object[] { name });
		// Flattens any attribute to text: an Integer attribute of 42 comes back as "42".
		return obj == null ? null : obj.toString();
	}

	/**
	 * @return the context the session belongs to, or null.
	 */
	public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object context = invokeEmptyArgumentMethodOnObject("getServletContext");
		// A fresh wrapper per call, built directly rather than through the factory.
		return context == null ? null : new ServletContextWrapper(getInterfaceCache(), context);
	}
}
