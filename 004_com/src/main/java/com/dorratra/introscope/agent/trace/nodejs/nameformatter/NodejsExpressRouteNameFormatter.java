/*
 * Route name formatter for Express tracers; it adds nothing of its own and inherits all route and
 * HTTP method substitution from NodejsHttpRouteNameFormatter.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;

/**
 * The NameFormatter for Nodejs Express Route Tracers
 *
 */
public class NodejsExpressRouteNameFormatter extends NodejsHttpRouteNameFormatter implements INameFormatter {

	public NodejsExpressRouteNameFormatter(IAgent agent) {
		super(agent);
	}
}
