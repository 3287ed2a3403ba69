/*
 * Decides, before a traced SocketChannel call runs, whether tracing of that call is clamped. The
 * inherited allocateTracer calls decideOnClamp, which branches on the side recorded in
 * SocketChannelMap. A client channel is checked by its remote address and a server channel by its
 * local port, both against TracedSockets. Neither path registers new endpoints. The clamp is only
 * ever set to true, so a traced endpoint leaves the flag as it was.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class ChannelClampManager extends ASocketClampManager {

	public ChannelClampManager(IAgent agent,
										AttributeListing attributes,
										ProbeIdentification probeId,
										Object				tracedObjectSample)
	{
		super(agent, attributes, probeId, tracedObjectSample);
	}
	
	/**
	 * Decides on the traces based on the clamp pattern.
	 * If the connection is allowed, then do not clamp.
	 * If connection is not allowed, then set clamp to true
	 */
	protected void decideOnClamp(InvocationData data) {
		SocketChannel channel = (SocketChannel) data.getInvocationObject();
                
		if (SocketChannelMap.isClientConnection(channel)) {
			decideForClient(channel, data);
		}
		else {
			decideForServer(channel, data);
		}
	}

	private void decideForServer(SocketChannel channel, InvocationData data) {
		boolean traced = false;
		try {
			Socket socket = channel.socket();
			int port = socket.getLocalPort();
			traced = TracedSockets.isTraced(port);
			
			if (!traced) {
				// This is the only place the flag is set on this path. It is always set to true,
				// so a traced port never clears an earlier clamp.
				data.setSocketClamp(!traced);
			}	
		} catch (UnsupportedOperationException e) {
			// When the channel has no Socket view, socket() throws, so the call is clamped rather
			// than left traced.
			getModuleFeedback().debug("Cannot get socket for SocketChannel, it's probably UnixDomainSocket.");
			data.setSocketClamp(true);
		} catch (Exception e) {
			// Any other failure is logged and the clamp is left as it was, so the call is traced.
			getModuleFeedback().error(e);
		}
	}

	protected void decideForClient(SocketChannel channel, InvocationData data) {
		boolean traced = false;
		try {
			InetSocketAddress address = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
			traced = TracedSockets.isTraced(address);
			
			if (!traced) {
				data.setSocketClamp(!traced);
			}								
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}		
}
