/*
 * Route name formatter for Fastify tracers; it adds nothing of its own and inherits all route and
 * HTTP method substitution from NodejsHttpRouteNameFormatter.
 */
package com.dorratra.introscope.agent.trace.nodejs.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;

/**
 * The NameFormatter for Nodejs Fastify Route Tracers
 *
 */
public class NodejsFastifyRouteNameFormatter extends NodejsHttpRouteNameFormatter implements INameFormatter {

	public NodejsFastifyRouteNameFormatter(IAgent agent) {
		super(agent);
	}
}
