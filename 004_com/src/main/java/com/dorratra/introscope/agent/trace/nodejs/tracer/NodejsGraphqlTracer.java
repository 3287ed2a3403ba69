/*
 * Traces GraphQL calls as blame points and attaches the operation and query text to each trace.
 * The constructor initialises GraphqlNameClamp with the agent. Starting a trace registers this
 * tracer as the parameter callback, which reads both values from a WrapperNodejsGraphql invocation
 * object.
 */
package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.collector.WrapperNodejsGraphql;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.nodejs.nameformatter.GraphqlNameClamp;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class NodejsGraphqlTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{	
	public NodejsGraphqlTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object o) {
		super(agent, parameters, probeIdentification, o);
		// Runs on every construction, so each new tracer instance calls init again.
		GraphqlNameClamp.init(agent);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		super.ITracer_startTrace(tracerIndex,invocationData);
		// An earlier registered callback is kept; this one is set only if none exists yet.
		if (! invocationData.isParameterCallbackInitialized())
			invocationData.setParameterCallback(this);
	}

	public void IInvocationDataParameterCallback_addParameters(
			InvocationData invocationData, Map parameters) {
		WrapperNodejsGraphql wrapperNodejsGraphql = null;
		// Other invocation objects contribute no parameters.
		if (invocationData.getInvocationObject() instanceof WrapperNodejsGraphql) {
			wrapperNodejsGraphql = (WrapperNodejsGraphql) invocationData.getInvocationObject();
			String query = wrapperNodejsGraphql.getQuery();
			String operation = wrapperNodejsGraphql.getOperation();
			parameters.put("Graphql Operation", operation);
			parameters.put("Graphql Query", query);
		}
	}
}
