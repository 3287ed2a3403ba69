/*
 * Gives reflective access to a servlet configuration object, calling its methods by name through
 * the ObjectWrapper base. getServletContext hands back the configuration's context as a
 * ServletContextWrapper that shares this wrapper's factory.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective view of a servlet configuration object.
 */
public class ServletConfigWrapper extends ObjectWrapper {

	public static final String kServletConfigInterfaceName = "javax.servlet.ServletConfig";

	ServletConfigWrapper(ServletObjectFactory interfaceCache, Object servletConfig) throws ClassNotFoundException {
		super(interfaceCache, servletConfig);
	}

	@Override
	public String getInterfaceClassName() {
		return kServletConfigInterfaceName;
	}

	/**
	 * @return the servlet context, or null when there is none.
	 */
	public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object context = invokeEmptyArgumentMethodOnObject("getServletContext");
		// Builds a new wrapper on each call, sharing this wrapper's cache, so callers should not
		// expect the same instance twice; a null context stays null.
		return context == null ? null : new ServletContextWrapper(getInterfaceCache(), context);
	}
}
