package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective view of a servlet object.
 */
public class ServletWrapper extends ObjectWrapper {

	public static final String kServletInterfaceName = "javax.servlet.Servlet";

	ServletWrapper(ServletObjectFactory interfaceCache, Object servlet) throws ClassNotFoundException {
		super(interfaceCache, servlet);
	}

	@Override
	public String getInterfaceClassName() {
		return kServletInterfaceName;
	}

	/**
	 * @return the servlet's configuration, or null when it has none.
	 */
	public ServletConfigWrapper getServletConfig() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object config = invokeEmptyArgumentMethodOnObject("getServletConfig");
		return config == null ? null : getInterfaceCache().getServletConfigWrapper(config);
	}

	/**
	 * @return the context of the servlet's configuration, or null when it has none.
	 */
	public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		ServletConfigWrapper config = getServletConfig();
		return config == null ? null : config.getServletContext();
	}
}
