/*
 * Traces Redis commands as backend calls, using the probed method name as the command. Commands on
 * the exclusion list held by RedisNameClamp are dropped before any tracing starts. For all other
 * commands the inherited backend start runs and this tracer registers as the parameter callback,
 * which stores the command under REDIS_COMMAND.
 */
package com.dorratra.introscope.agent.trace.nodejs.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.nodejs.nameformatter.NodeExtensionUtils;
import com.dorratra.introscope.agent.trace.nodejs.nameformatter.RedisNameClamp;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class NodejsRedisTracer extends BackendTracer 
implements IInvocationDataParameterCallback
{
	private IModuleFeedbackChannel logger;
	private static final String REDIS_COMMAND = "ATTR_Redis Command";
	
	public NodejsRedisTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object o) {
		super(agent, parameters, probeIdentification, o);
		this.logger = NodeExtensionUtils.getLogger();
		RedisNameClamp.init(agent);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		String command = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		// The name is lowercased before lookup, so only lowercase list entries can match; a null
		// name skips the check and is traced.
		if (command != null && RedisNameClamp.getExcludedRedisCommandsList().contains(command.toLowerCase()))
		{
			if (logger.isDebugEnabled(RedisNameClamp.MODULE))
				logger.debug(RedisNameClamp.MODULE, " Excluding Command [" + command + "] as it's part of ["
						+ "introscope.agent.redis.command.exclude" + "] property");
			// Returning here skips both the backend start and the callback registration for the
			// excluded command.
			return;
		}
		
		super.ITracer_startTrace(tracerIndex, invocationData);
		if (! invocationData.isParameterCallbackInitialized())
			invocationData.setParameterCallback(this);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData,
			Map parameters) {
		String command = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		// An empty command name is left out of the parameters.
		if (command != null && !command.isEmpty())
		{
			parameters.put(REDIS_COMMAND,command);
		}
		
	}
}
