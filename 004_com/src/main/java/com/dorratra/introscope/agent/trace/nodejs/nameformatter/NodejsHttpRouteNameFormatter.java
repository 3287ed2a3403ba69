/*
 * Base formatter for Node.js HTTP route tracers: it takes the route and method from the
 * WrapperNodejsHttpRoute attached to the invocation, rewrites colons and pipes in the route as
 * underscores, and substitutes both into the metric name template. The Express, Koa and Fastify
 * formatters share it unchanged.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.WrapperNodejsHttpRoute;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.wilyassert.Assertion;

/**
 * Base NameFormatter for Nodejs HTTP Route Tracers
 *
 */
abstract class NodejsHttpRouteNameFormatter implements INameFormatter 
{
	/**
	 * Placeholders in the name template, then fallback values used when no route wrapper is
	 * present.
	 */
	private static final String kNodejsExpressRoute = "{route}";
	private static final String kNodejsExpressHttpMethod = "{http_method}";
	private static final String kUnknownNodejsExpressRoute = "unknownRoute";
	private static final String kUnknownNodejsExpressHttpMethod = "unknownHttpMethod";
	private static final String kSpecialCharacter_pipe = "|";
	private static final String kSpecialCharacter_colon = ":";
	private static final String kSpecialCharacter_underscore = "_";
	
    public NodejsHttpRouteNameFormatter(IAgent agent)
    {
    }
    
    public String INameFormatter_format(String name, InvocationData data) 
    {
        Assertion.wilyAssert(name != null);

		Assertion.wilyAssert(data != null);
		
		// A missing wrapper gives unknownRoute, and a wrapper holding a null route is mapped to
		// unknownRoute too; the HTTP method gets no such second fallback.
		String route = getRoute((WrapperNodejsHttpRoute)data.getInvocationObject());
		if (route == null) route = kUnknownNodejsExpressRoute;
		
        // Colons and pipes become underscores so route text adds no extra '|'-separated segments:
        // "/users/:id|x" becomes "/users/_id_x". The pipe is escaped because replaceAll takes a
        // regular expression.
        if (route.contains(kSpecialCharacter_colon)) {
			route = route.replaceAll(kSpecialCharacter_colon, kSpecialCharacter_underscore);
        }
		if (route.contains(kSpecialCharacter_pipe)) {
			route = route.replaceAll("\\" + kSpecialCharacter_pipe, kSpecialCharacter_underscore);
        }

		String http_method = getHttp_Method((WrapperNodejsHttpRoute)data.getInvocationObject());
		String formatted = name;
		
		// The method placeholder is filled only when the route placeholder is present; a template
		// with just {http_method} is returned unchanged.
		if (formatted.indexOf(kNodejsExpressRoute, 0) >= 0) 
		{
			formatted = StringUtils.replace(formatted, kNodejsExpressRoute, route);
			formatted = StringUtils.replace(formatted, kNodejsExpressHttpMethod, http_method);
		}
        return formatted;
    }
    
    /**
     * Applies the same colon and pipe rewriting to a bare route, without a wrapper or template.
     */
    public String formatTest(String route) {
        if (route.contains(kSpecialCharacter_colon)) {
			route = route.replaceAll(kSpecialCharacter_colon, kSpecialCharacter_underscore);
        }
		if (route.contains(kSpecialCharacter_pipe)) {
			route = route.replaceAll("\\" + kSpecialCharacter_pipe, kSpecialCharacter_underscore);
        }
        return route;
    }
	
	public static String getRoute(WrapperNodejsHttpRoute obj) 
	{
		// Sanity check
		if (null == obj) 
		{
			return kUnknownNodejsExpressRoute;
		}
		return obj.getRoute();
	}
	
	public static String getHttp_Method(WrapperNodejsHttpRoute obj) {
		// Sanity check
		if (null == obj) {
			return kUnknownNodejsExpressHttpMethod;
		}
		return obj.getHttp_Method();
	}
}
