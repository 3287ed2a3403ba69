package com.dorratra.powerpack.sysview.ctgtracer.eci;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Blame point of a gateway flow (the traced method takes the gateway request as parameter 0).
 * Besides the component's metrics it has {@link JavaGatewayFlowPerThreadTracer} put the
 * correlation GUID into the request's COMMAREA or channel before the flow and take it out again
 * after, and it adds the request's attributes (as the invocation's parameter callback, read when
 * the trace is made and filtered) and the correlation to the component.
 */
public class JavaGatewayFlowTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{
	public JavaGatewayFlowTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		JavaGatewayFlowPerThreadTracer.initialize(agent);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// before the blame point starts: the trace session's filters read the parameters then
		data.setParameterCallback(this);
		super.ITracer_startTrace(tracerIndex, data);
		JavaGatewayFlowPerThreadTracer.startTraceThreadSpecific(getAgent(), tracerIndex, data);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		JavaGatewayFlowPerThreadTracer.getInstance().addParameters(data, parameters);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// before the component leaves the stack, so the correlation is still added to it
		JavaGatewayFlowPerThreadTracer.finishTraceThreadSpecific(getComponentTracer(), tracerIndex, data);
		super.ITracer_finishTrace(tracerIndex, data);
	}
}
