/*
 * Records a Fastify route as a blame point and attaches the route and HTTP method to its trace
 * parameters. The inherited start logic runs first, then this tracer registers as the parameter
 * callback, from which addParameters reads a WrapperNodejsHttpRoute.
 */
package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.WrapperNodejsHttpRoute;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class NodejsFastifyRouteTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{

	public NodejsFastifyRouteTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object o) {
		super(agent, parameters, probeIdentification, o);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		super.ITracer_startTrace(tracerIndex,invocationData);
		// The check keeps a callback set earlier on the same invocation; this tracer takes the
		// role only when none exists.
		if (! invocationData.isParameterCallbackInitialized())
			invocationData.setParameterCallback(this);

	}

	public void IInvocationDataParameterCallback_addParameters(
			InvocationData invocationData, Map parameters) {
		
		// When the invocation object is not a route wrapper, the map is left unchanged.
		if (invocationData.getInvocationObject() instanceof WrapperNodejsHttpRoute)
		{
			WrapperNodejsHttpRoute wrapperNodejsHttpRoute = (WrapperNodejsHttpRoute) invocationData.getInvocationObject();
			String route = wrapperNodejsHttpRoute.getRoute();
			String httpMethod = wrapperNodejsHttpRoute.getHttp_Method();
			parameters.put("Fastify Route", route);
			parameters.put("HTTP Method", httpMethod);
		}
	}
}
