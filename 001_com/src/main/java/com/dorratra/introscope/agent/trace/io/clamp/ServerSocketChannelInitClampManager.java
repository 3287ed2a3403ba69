package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

public class ServerSocketChannelInitClampManager extends ASocketClampManager {

	public ServerSocketChannelInitClampManager(IAgent agent,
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
		boolean traced = false;
		
		try {
			// A wrong invocation type throws inside the try. It is logged by the generic handler
			// and no clamp is set.
			ServerSocketChannel serverChannel = (ServerSocketChannel) data.getInvocationObject();
			ServerSocket srvSocket = serverChannel.socket();
			// Decided on the listening port. An unseen port is registered before it is clamped.
			traced = TracedSockets.isTraced(srvSocket.getLocalPort());
			if (!traced) {
				traced = TracedSockets.add(srvSocket.getLocalPort());
			}
			
			if (!traced) {
				data.setSocketClamp(!traced);
			}				
		} catch (UnsupportedOperationException e) {
			getModuleFeedback().debug("Cannot get socket for SocketChannel, it's probably UnixDomainSocket.");
			// A server channel without a socket view is clamped.
			data.setSocketClamp(true);
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}
}
