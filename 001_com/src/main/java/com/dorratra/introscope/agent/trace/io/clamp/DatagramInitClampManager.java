package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramInitClampManager extends ASocketClampManager {
	private final static String kAddressParameterIndexKey = "addressparameterindex"; //$NON-NLS-1$
	private final int addressParamIndex;
	

	public DatagramInitClampManager(IAgent agent,
										AttributeListing attributes,
										ProbeIdentification probeId,
										Object				tracedObjectSample)
	{
		super(agent, attributes, probeId, tracedObjectSample);
		
		// Position of the address argument comes from configuration and defaults to 0.
		this.addressParamIndex = getIntegerParameter(kAddressParameterIndexKey, 0); 
	}
	
	/**
	 * Decides on the traces based on the clamp pattern.
	 * If the connection is allowed, then do not clamp.
	 * If connection is not allowed, then set clamp to true
	 */
	protected void decideOnClamp(InvocationData data) {
		// addresses already known to the datagram channel map need no decision here
		if (isServerSideAndNotClamped(data)) {
			// Returns without touching the clamp flag.
			return;
		}
		
		boolean traced = false;
		
		try {
			Object objAddress = data.getInvocationParameterAsObject(this.addressParamIndex);
			// A null passes the cast. A value of any other type is caught below and logged without
			// setting a clamp.
			InetSocketAddress endPoint = (InetSocketAddress) objAddress;
			traced = TracedSockets.isTraced(endPoint);
			if (!traced) {
				traced = TracedSockets.add(endPoint);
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

	/**
	 * These casts run outside the try in decideOnClamp, so a wrong parameter or invocation type
	 * propagates to the caller.
	 */
	private boolean isServerSideAndNotClamped(InvocationData data) {
		InetSocketAddress address;
		InetSocketAddress remoteAddress = (InetSocketAddress) data.getInvocationParameterAsObject(this.addressParamIndex);
		DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
		
		address = DatagramChannelMap.getAddress(channel, remoteAddress);
		
		return address != null;
	}
}
