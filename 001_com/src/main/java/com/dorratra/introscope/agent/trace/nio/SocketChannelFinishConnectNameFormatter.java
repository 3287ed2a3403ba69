/*
 * Supplies the naming resource for finishConnect metrics. The resource name comes from
 * SocketChannelMap, and the remote and local addresses are read from the channel's own socket.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketChannelFinishConnectNameFormatter extends ASocketNameFormatter {

	public SocketChannelFinishConnectNameFormatter(IAgent agent) {
		super(agent);
	}

	protected ResourceAndAddress getResourceAndAddress(InvocationData data) {
		final Object invocationObject = data.getInvocationObject();

		if (invocationObject instanceof SocketChannel) {
			// The resource name is null when the map holds no entry for this channel.
			String resource = SocketChannelMap.getResourceName(invocationObject);
			// The remote address is null when the socket is not connected, and then the method
			// returns null.
			InetSocketAddress address = (InetSocketAddress)((SocketChannel)data.getInvocationObject()).socket().getRemoteSocketAddress();
			InetSocketAddress local = (InetSocketAddress)((SocketChannel)data.getInvocationObject()).socket().getLocalSocketAddress();
			return (resource != null && address != null) ? new ResourceAndAddress(resource, local, address) : null;
		}
		else
			return null;
	}

}
