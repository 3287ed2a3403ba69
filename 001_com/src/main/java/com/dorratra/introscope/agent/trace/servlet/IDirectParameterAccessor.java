package com.dorratra.introscope.agent.trace.servlet;

import java.util.Map;

/**
 * Reads one configured request value (a header, parameter or attribute) through a request helper,
 * which calls the servlet API directly.
 */
public interface IDirectParameterAccessor {

	/**
	 * @return the name the value is reported under, e.g. "httprequest.header.X-User".
	 */
	public String IParameterAccessor_getParameterName();

	/**
	 * @param parameterMap the request's query parameters, name to String[].
	 */
	public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap);
}
