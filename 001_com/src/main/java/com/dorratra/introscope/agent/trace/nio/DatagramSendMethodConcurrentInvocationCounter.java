/*
 * Allocates a concurrent-invocation tracer for DatagramChannel send calls, under a metric name
 * formatted from the invocation. It allocates only when DatagramChannelMap requires the
 * destination in parameter 1. It returns null, so the call goes uncounted, when the overhead mode
 * is low, the socket is clamped, the invocation has the wrong shape, the map does not require the
 * pair, or no name can be formatted. Only the wrong-shape case raises an assertion.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodConcurrentInvocationCounter extends ChannelConcurrentInvocationCounter {
	
	public DatagramSendMethodConcurrentInvocationCounter(
			final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeID,
			final Object sampleObject) {
		super(agent, parameters, probeID, sampleObject);
	}

	public final ITracer ITracerFactory_allocateTracer (final int tracer_mark, final InvocationData data) {
		// This check comes before any inspection of the invocation, so low overhead modes cost
		// only the mode lookup.
		if (SocketAcceptMappingTracer.checkWithOverheadMgr()) return null;
		
		if (data.isSocketClamped()) return null;
		
		final Object invocationObject = data.getInvocationObject();
		
		if (invocationObject instanceof DatagramChannel 
				&& data.hasInvocationParametersAvailable()
				&& data.getInvocationParameterAsObject(1) instanceof InetSocketAddress) {
			final DatagramChannel datagramChannel = (DatagramChannel)data.getInvocationObject();

			final InetSocketAddress socketAddress = (InetSocketAddress)data.getInvocationParameterAsObject(1);

			// An unrequired pair falls through to the final null without asserting, because it is
			// a normal outcome and not an instrumentation error.
			if (DatagramChannelMap.isRequired(datagramChannel, socketAddress, getAgent())) {

				final String metricName = formatParameterizedName(data);
				if (metricName != null) {
					// The inherited allocation builds the tracer for this metric name.
					return allocateTracer(data, metricName);
				}
				else 
					return null;
			}
		}
		else {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
		}
		
		return null;
	}

}
