/*
 * Route name formatter for Koa tracers; it adds nothing of its own and inherits all route and HTTP
 * method substitution from NodejsHttpRouteNameFormatter.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;

/**
 * The NameFormatter for Nodejs Koa Route Tracers
 *
 */
public class NodejsKoaRouteNameFormatter extends NodejsHttpRouteNameFormatter implements INameFormatter {

	public NodejsKoaRouteNameFormatter(IAgent agent) {
		super(agent);
	}
}
