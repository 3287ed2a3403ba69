/*
 * Holds the route path and HTTP method of one traced Node.js route call, which
 * NodejsHttpRouteNameFormatter reads to fill its placeholders. Unlike the GraphQL holder, both
 * values can be changed through setters.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.remote.IRemoteTracedObject;

public class WrapperNodejsHttpRoute implements IRemoteTracedObject {

	private String route;
	private String http_method;

	public WrapperNodejsHttpRoute(String route, String http_method) {
		this.route = route;
		this.http_method = http_method;
	}

	public String getRoute() {
		return route;
	}

	public String getHttp_Method() {
		return http_method;
	}
	

	public void setRoute(String route) {
		this.route = route;
	}
	
	public void setHttp_Method(String http_method) {
		this.http_method = http_method;
	}
}
