/*
 * Builds a metric name for Express route tracers by filling the {route} and {http_method}
 * placeholders of the given name pattern from the invocation's WrapperNodejsExpressRoute. Colons
 * and pipes in the route become underscores so they cannot act as separators in the result. A
 * missing wrapper or route falls back to fixed unknown values. formatTest repeats only the
 * character replacement on a bare route string.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.WrapperNodejsExpressRoute;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.wilyassert.Assertion;

/**
 *  {@link INameFormatter} implementation for nodejs methods.
 * Formats individually for 
 * <li> NodejsExpressRouteTracer
 */
public class NodejsExpressRouteNameFormatter implements INameFormatter
{
    private static final String kNodejsExpressRoute = "{route}";
    private static final String kNodejsExpressHttpMethod = "{http_method}";
    
    private static final String kUnknownNodejsExpressRoute = "unknownRoute";
    private static final String kUnknownNodejsExpressHttpMethod = "unknownHttpMethod";
    
    private static final String kSpecialCharacter_pipe = "|";
    private static final String kSpecialCharacter_colon = ":";
    private static final String kSpecialCharacter_underscore = "_";

    
    public NodejsExpressRouteNameFormatter(IAgent agent)
    {
        ;
    }

    public String INameFormatter_format(String name, InvocationData data)
    {
        Assertion.wilyAssert(name != null);
        Assertion.wilyAssert(data != null);
        
        // use the name formatting string as blueprint
        String route = getRoute((WrapperNodejsExpressRoute)data.getInvocationObject());
        // Catches a wrapper whose own route is null, which getRoute passes through unchanged.
        if (route == null) route = kUnknownNodejsExpressRoute;
        
        // colons and pipes in routes are replaced by underscores
        if (route.contains(kSpecialCharacter_colon))
        {
            // A colon has no regex meaning, so it needs no escaping; for example "/users/:id|all"
            // ends as "/users/_id_all" after both steps.
            route = route.replaceAll(kSpecialCharacter_colon, kSpecialCharacter_underscore);
        }
        if (route.contains(kSpecialCharacter_pipe))
        {
            // the pipe has to be escaped since replaceAll() takes a regex
            route = route.replaceAll("\\"+kSpecialCharacter_pipe, kSpecialCharacter_underscore);
        }
        
        // Unlike the route, a null method from a non-null wrapper is not replaced with the unknown
        // value here.
        String http_method = getHttp_Method((WrapperNodejsExpressRoute)data.getInvocationObject());
        
        String formatted = name;

        // Both placeholders are replaced only when {route} occurs; a pattern holding just
        // {http_method} is returned unchanged.
        if(formatted.indexOf(kNodejsExpressRoute,0) >= 0)
        {
            formatted = StringUtils.replace(formatted, kNodejsExpressRoute, route);
            formatted = StringUtils.replace(formatted, kNodejsExpressHttpMethod, http_method);
        }

        return formatted;
    }
    
    public String formatTest(String route)
    {
        // A null route throws NullPointerException here, since there is no null check.
        if (route.contains(kSpecialCharacter_colon))
        {
            route = route.replaceAll(kSpecialCharacter_colon, kSpecialCharacter_underscore);
        }
        if (route.contains(kSpecialCharacter_pipe))
        {
            // the pipe has to be escaped since replaceAll() takes a regex
            route = route.replaceAll("\\"+kSpecialCharacter_pipe, kSpecialCharacter_underscore);
        }
                
        return route;
    }
    
    /**
     * Only a null wrapper yields unknownRoute; a wrapper holding a null route yields null.
     */
    public static String getRoute(WrapperNodejsExpressRoute obj)
    {
        if (obj == null)
        {
            return kUnknownNodejsExpressRoute;
        }

        return obj.getRoute();  
    }
    
    /**
     * Only a null wrapper yields unknownHttpMethod; a wrapper holding a null method yields null.
     */
    public static String getHttp_Method(WrapperNodejsExpressRoute obj)
    {
        if (obj == null)
        {
            return kUnknownNodejsExpressHttpMethod;
        }

        return obj.getHttp_Method();  
    }
    
}
