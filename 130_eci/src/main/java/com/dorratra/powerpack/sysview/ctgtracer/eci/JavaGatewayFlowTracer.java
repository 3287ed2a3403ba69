package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Blame point of a gateway flow (the traced method takes the gateway request as parameter 0).
 * Besides the component's metrics it has {@link JavaGatewayFlowPerThreadTracer} put the
 * correlation GUID into the request's COMMAREA or channel before the flow and take it out again
 * after, and it adds the request's attributes and the correlation to the component.
 */
public class JavaGatewayFlowTracer extends BlamePointTracer
{
	public JavaGatewayFlowTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		JavaGatewayFlowPerThreadTracer.initialize(agent);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		super.ITracer_startTrace(tracerIndex, data);
		JavaGatewayFlowPerThreadTracer.startTraceThreadSpecific(getAgent(), tracerIndex, data);

		// the component is on the stack now, so the attributes go to it
		Map<String, String> parameters = new HashMap<String, String>();
		JavaGatewayFlowPerThreadTracer.getInstance().addParameters(data, parameters);
		ComponentTracer componentTracer = getComponentTracer();
		for (Map.Entry<String, String> parameter : parameters.entrySet())
		{
			componentTracer.addExtraParameter(parameter.getKey(), parameter.getValue());
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// before the component leaves the stack, so the correlation is still added to it
		JavaGatewayFlowPerThreadTracer.finishTraceThreadSpecific(getComponentTracer(), tracerIndex, data);
		super.ITracer_finishTrace(tracerIndex, data);
	}
}
