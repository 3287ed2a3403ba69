/*
 * Records a Koa route as a blame point and tags the trace with its route and HTTP method. After
 * the inherited start logic, this tracer becomes the invocation's parameter callback, so
 * addParameters can later copy both fields from the WrapperNodejsHttpRoute invocation object.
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

public class NodejsKoaRouteTracer extends BlamePointTracer  implements IInvocationDataParameterCallback
{
	public NodejsKoaRouteTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object o) {
		super(agent, parameters, probeIdentification, o);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		super.ITracer_startTrace(tracerIndex,invocationData);
		// The guard leaves any callback registered by an earlier tracer on the same invocation
		// untouched.
		if (! invocationData.isParameterCallbackInitialized())
			invocationData.setParameterCallback(this);
	}
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData invocationData, Map parameters) {
		WrapperNodejsHttpRoute wrapperNodejsHttpRoute = null;
		// If the invocation object is some other type, nothing is added to the map.
		if (invocationData.getInvocationObject() instanceof WrapperNodejsHttpRoute)
		{
			wrapperNodejsHttpRoute = (WrapperNodejsHttpRoute) invocationData.getInvocationObject();
			String route = wrapperNodejsHttpRoute.getRoute();
			String http_method = wrapperNodejsHttpRoute.getHttp_Method();
			parameters.put("Koa Route", route);
			parameters.put("HTTP Method", http_method);
		}
	}
}
