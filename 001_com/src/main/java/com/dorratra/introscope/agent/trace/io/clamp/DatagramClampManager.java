package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * DatagramClampManager decides on the clamp for DatagramChannel invocations,
 * based on the remote address of the channel. 
 */
public class DatagramClampManager extends ASocketClampManager {

	public DatagramClampManager(IAgent agent,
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
			Object object = data.getInvocationObject();
			// Any object that is not a DatagramChannel leaves traced false and is therefore
			// clamped.
			if (object instanceof DatagramChannel) {
				DatagramChannel channel = (DatagramChannel) object;
				InetSocketAddress remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
				traced = TracedSockets.isTraced(remoteAddress);
			}

			if (!traced) {
				data.setSocketClamp(!traced);
			}			 			 
		} catch (ClassCastException cce) {
			getModuleFeedback().error(kIncorrectTracerMappingErrorMsg);
		} catch (Exception e) {
			getModuleFeedback().error(e);
		}
	}

}
