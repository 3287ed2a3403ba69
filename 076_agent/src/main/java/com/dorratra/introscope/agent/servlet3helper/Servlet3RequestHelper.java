package com.dorratra.introscope.agent.servlet3helper;

import com.dorratra.introscope.agent.servlethelper.ServletRequestHelper;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * Adds a Servlet 3.0 way to find the context name for filters: ServletRequest.getServletContext(),
 * which is not available before Servlet 3.0.
 */
public class Servlet3RequestHelper extends ServletRequestHelper {

	public String getApplicationName(Object servletObject, Object calledObjectObject)
	{
		String sContextName = null;
		// first find servletconfig, then context
		Object servletConfig = getServletConfig(calledObjectObject);
		// if servlet config cannot be found; checks if it is a Filter
		if (servletConfig == null)
		{
			if (calledObjectObject instanceof Filter)
			{
				try
				{
					if (servletObject instanceof ServletRequest)
					{
						// now tries to get ServletContext from request
						Object servletContextObject = getServletContextFromRequest(servletObject);
						if (servletContextObject != null)
						{
							sContextName = getServletContextName(servletContextObject);
						}

					}
				}
				catch (Exception e)
				{
					// falls back to the superclass lookup below
				}
			}
		}
		// Also reached when a servlet config was found. That path is never handled here and goes
		// wholly to the superclass.
		if (sContextName == null)
		{
			sContextName = super.getApplicationName(servletObject, calledObjectObject);
		}
		return sContextName;
	}

	private Object getServletContextFromRequest(Object servletObject) {
		ServletRequest sr = (ServletRequest)servletObject;
		ServletContext servletContext = sr.getServletContext();
		return servletContext;
	}

}
