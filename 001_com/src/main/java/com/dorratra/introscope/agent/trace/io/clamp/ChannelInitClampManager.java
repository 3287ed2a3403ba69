package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;

public class ChannelInitClampManager extends ASocketClampManager {

	public ChannelInitClampManager(IAgent agent,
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
			Object address = data.getInvocationParameterAsObject(0);

			// A null or non-InetSocketAddress parameter 0 is clamped.
			if (!(address instanceof InetSocketAddress)) {
				data.setSocketClamp(true);
				return;
			}
			
			InetSocketAddress endPoint = (InetSocketAddress) address;
			traced = TracedSockets.isTraced(endPoint);
			if (!traced) {
				// On first sight the endpoint is registered. The invocation is clamped only if
				// registration also returns false.
				traced = TracedSockets.add(endPoint);
			}
			
			if (!traced) {
				data.setSocketClamp(!traced);
			}			 			 
		}
		catch (Exception e) {
			// Failures are logged and leave the clamp unset.
			getModuleFeedback().error(e);
		}
	}

}
