/*
 * A ServletConfig whose only non-null answer is the context given to its constructor. The servlet
 * name, the init parameters and the enumeration of their names all return null.
 */
package com.dorratra.introscope.agent.collector.http;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class WrapperServletConfig implements ServletConfig {

	ServletContext fContext;
	
	public WrapperServletConfig(WrapperServletContext wrapperServletContext) {
		fContext = wrapperServletContext;
	}
	
	public String getInitParameter(String name) {
		return null;
	}

	public Enumeration getInitParameterNames() {
		return null;
	}

	public ServletContext getServletContext() {
		return fContext;
	}

	public String getServletName() {
		return null;
	}

}
