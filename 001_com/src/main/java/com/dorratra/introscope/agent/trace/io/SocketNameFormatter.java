package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Object, which knows how to format a socket, from the 
 * describing address and host name information found in the socket info.
 */
public class SocketNameFormatter extends ASocketNameFormatter { 
	
	/**
	 * Constructor. Takes the agent object that may be needed for description
	 * of the tracer.
	 * 
	 * @param agent The agent object associated with this tracer.
	 */
	public SocketNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Retrieves the resource name and the used address information by looking up
	 * the socket instance in our map. If there is no information for this socket
	 * instance, null will be returned.
	 * 
	 * @param data Reference to the data object about the particular trace.
	 * @return Object, containing the resource name and the destination address.
	 *              Null, if no socket info can be retrieved.
	 */
	protected ResourceAndAddress getResourceAndAddress(InvocationData data) {
		// Only Socket invocations are formatted. For any other object, including a ServerSocket,
		// this returns null.
		Object invocationObject = data.getInvocationObject();
		if (invocationObject instanceof Socket) {
			String resourceName = SocketMap.getResourceName(invocationObject);
			InetSocketAddress address = SocketMap.getAddress(invocationObject);
			InetSocketAddress local = SocketMap.getLocalAddress(invocationObject);
			// The local address is not checked and may be null in the result.
			if (resourceName != null && address != null) {
				return new ResourceAndAddress(resourceName, local, address);
			} 
		}				
		return null;
	}
}
