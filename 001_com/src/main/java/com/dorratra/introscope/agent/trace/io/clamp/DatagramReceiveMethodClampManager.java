/*
 * Decides the clamp for a DatagramChannel receive call only after it returns, because the sender's
 * address is known only then, and decideOnClamp stays empty for that reason. If DatagramChannelMap
 * already holds the channel together with the returned address, no decision is needed. Otherwise
 * the channel's local port is looked up in TracedSockets and registered if absent. Only a port
 * that cannot be registered clamps the call.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramReceiveMethodClampManager extends ASocketClampManager {

	public DatagramReceiveMethodClampManager(IAgent agent,
										AttributeListing attributes,
										ProbeIdentification probeId,
										Object				tracedObjectSample)
	{
		super(agent, attributes, probeId, tracedObjectSample);
	}
	
	/**
	 * No-op; the clamp is decided when the receive call returns.
	 */
	protected void decideOnClamp(InvocationData data) {

	}
	
	/**
	 * Decides on the clamp from the address returned by the receive call.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		
		Object result = data.getInvocationReturnValueAsObject();
		Object invocationObject = data.getInvocationObject();
		
		try {
			// A null result, as from a non-blocking receive with no datagram waiting, skips the
			// decision.
			if (result instanceof InetSocketAddress) {
				if (!(invocationObject instanceof DatagramChannel)) {
					return;
				}
				
				// addresses already known to the datagram channel map need no decision here
				if (isClientSideAndNotClamped((InetSocketAddress) result, (DatagramChannel) invocationObject)) {
					return;
				}
		
				DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
				int port = channel.socket().getLocalPort();
				boolean traced = TracedSockets.isTraced(port);
				if (!traced) {
					// add reports whether the port was accepted; false means it was not
					// registered, so the call is clamped.
					traced = TracedSockets.add(port);
				}
				
				if (!traced) {
					data.setSocketClamp(!traced);
				}
			}
		}
		catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}
	
	private boolean isClientSideAndNotClamped(InetSocketAddress remoteAddress, DatagramChannel channel) {
		InetSocketAddress address = DatagramChannelMap.getAddress(channel, remoteAddress);
		
		return address != null;
	}
}
