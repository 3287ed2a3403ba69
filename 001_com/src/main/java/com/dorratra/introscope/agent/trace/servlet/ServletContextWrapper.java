package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective view of a servlet context object.
 */
public class ServletContextWrapper extends ObjectWrapper {

	public static final String kServletContextInterfaceName = "javax.servlet.ServletContext";

	ServletContextWrapper(ServletObjectFactory interfaceCache, Object servletContext) throws ClassNotFoundException {
		super(interfaceCache, servletContext);
	}

	@Override
	public String getInterfaceClassName() {
		return kServletContextInterfaceName;
	}

	/**
	 * @return the display name of the web application, may be null.
	 */
	public String getServletContextName() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getServletContextName");
	}
}
