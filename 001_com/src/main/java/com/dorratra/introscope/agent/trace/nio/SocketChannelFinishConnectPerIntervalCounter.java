/*
 * Counts each finishConnect call that completes a connection as one incident in a per-interval
 * long counter. The counter is named from the invocation, and only channels that SocketChannelMap
 * marks as required are counted. Calls that are still pending, that threw, or that have no result
 * are not counted. The overhead mode and clamping checks come first.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.SocketChannel;

public class SocketChannelFinishConnectPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {

	public SocketChannelFinishConnectPerIntervalCounter (
			final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeID,
			final Object sampleObject) {
		super(agent, parameters, probeID, sampleObject);
	}

	@Override
	protected ILongIntervalCounterDataAccumulator createDataAccumulator(final InvocationData data) {
		final Object invocationObject = data.getInvocationObject();	    
	
		final SocketChannel channel = (SocketChannel)invocationObject;
	
		if (SocketChannelMap.isRequired(channel, getAgent())) {
			final String metricName = formatParameterizedName(data);
			if (metricName != null)
				return createDataAccumulator(metricName);
			else
				return null;
		}			
		else
			return null;
	}

	public ITracer ITracerFactory_allocateTracer(final int tracer_mark, final InvocationData data) {
		// Returns this shared instance, so all per-call work happens in finishTrace.
		return this;
	}

	public void ITracer_finishTrace(final int tracer_mark, final InvocationData data) {
		
		if (SocketAcceptMappingTracer.checkWithOverheadMgr()) return;

		if (data.isSocketClamped()) return;

		if (!data.hasInvocationThrownException() && data.hasMethodResultAvailable()) {
			final Boolean connectFinished = (Boolean)data.getInvocationReturnValueAsObject();
			
			// Only the call that completes the connection counts. A connect that needs three
			// polls, returning false, false, then true, adds one incident.
			if (connectFinished.booleanValue()) {
				final ILongIntervalCounterDataAccumulator accum = createDataAccumulator(data);
				
				// A null or shut-off accumulator drops the incident.
				if (accum != null && !accum.IDataAccumulator_isShutOff()) {					
					accum.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			}
		}		
	}

}
