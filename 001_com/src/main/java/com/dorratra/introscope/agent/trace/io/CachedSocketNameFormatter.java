/*
 * Supplies socket info for a Socket invocation by looking up its resource name, remote address and
 * local address in SocketMap, for the cached formatter it extends.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.InetSocketAddress;
import java.net.Socket;

public class CachedSocketNameFormatter  extends APartialMetricCachedSocketNameFormatter{

	public CachedSocketNameFormatter(IAgent agent) {
		super(agent);
	}

	@Override
	protected final ResourceAndAddress getResourceAndAddress(
			InvocationData data) {
		ResourceAndAddress ret=null;
		Object invocationObject=data.getInvocationObject();
		if(invocationObject instanceof Socket){
			String resourceName=SocketMap.getResourceName(invocationObject);
			
			InetSocketAddress address=SocketMap.getAddress(invocationObject);
			InetSocketAddress local=SocketMap.getLocalAddress(invocationObject);
			// Null is returned for non-Socket targets or when SocketMap has no resource name or
			// remote address; only the local address may be null.
			if(resourceName!=null && address !=null){
				ret= new ResourceAndAddress(resourceName,local,address);
			}
		}
		
		return ret;

	}
}
