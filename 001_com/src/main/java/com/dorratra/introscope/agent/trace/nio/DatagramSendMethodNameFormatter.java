/*
 * Builds the resource and addresses used to name metrics for DatagramChannel sends. It combines
 * DatagramChannelMap's resource name and remote address for the destination in parameter 1 with
 * the channel's local socket address.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramSendMethodNameFormatter extends ASocketNameFormatter {

	public DatagramSendMethodNameFormatter(IAgent agent) {
		super(agent);
	}

	protected ResourceAndAddress getResourceAndAddress(InvocationData data) {
		final Object invocationObject = data.getInvocationObject();

		// Any other invocation shape returns null without asserting.
		if (invocationObject instanceof DatagramChannel
				&& data.hasInvocationParametersAvailable()
				&& data.getInvocationParameterAsObject(1) instanceof InetSocketAddress) 
		{
			final DatagramChannel channel = (DatagramChannel)invocationObject;
			
			final InetSocketAddress socketAddress = (InetSocketAddress)data.getInvocationParameterAsObject(1);
			
			final String resource = DatagramChannelMap.getResourceName(channel, socketAddress);
			// The remote address comes from the map, not directly from parameter 1.
			final InetSocketAddress address = DatagramChannelMap.getAddress(channel, socketAddress);
			final InetSocketAddress localSocketAddress = (InetSocketAddress)channel.socket().getLocalSocketAddress();
			
			// Returns null when the map has no resource name or no address for the pair. The local
			// address is not checked and may be null for an unbound socket.
			return (resource != null && address != null) ? new ResourceAndAddress(resource, localSocketAddress, address) : null;
		}
		else
			return null;
	}

}
