/*
 * Mutable holder for an Express route and its HTTP method, attached to a tracer wrapper as its
 * traced object and read back by the route tracer and the route name formatter.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.remote.IRemoteTracedObject;

public class WrapperNodejsExpressRoute implements IRemoteTracedObject
{    
    private String route;
    private String http_method;
    
    public WrapperNodejsExpressRoute(String route, String http_method)
    {
        this.route = route;
        this.http_method = http_method;
    }
    
    public String getRoute()
    {
        return route;
    }
    
    public String getHttp_Method()
    {
        return http_method;
    }
    
    public void setRoute(String route)
    {
        this.route = route;
    }
    
    public void setHttp_Method(String http_method)
    {
        this.http_method = http_method;
    }
}
