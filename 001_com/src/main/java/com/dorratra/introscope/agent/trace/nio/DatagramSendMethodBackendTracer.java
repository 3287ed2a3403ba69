/*
 * Supplies the DatagramChannel-specific hooks that ChannelBackendTracer calls to treat a datagram
 * send as a backend call. The destination is invocation parameter 1, an InetSocketAddress.
 * DatagramChannelMap decides, from the channel plus that destination, whether the call is tracked,
 * which remote address is reported, and whether it counts as a client connection. The local
 * address comes from the channel's own socket.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodBackendTracer extends ChannelBackendTracer {

	protected final String getComponentName(final InvocationData data) {
		final Object invocationObject = data.getInvocationObject();

		if (invocationObject instanceof DatagramChannel) {
			
			final DatagramChannel channel = (DatagramChannel)invocationObject;
			final InetSocketAddress socketAddress = (InetSocketAddress)data.getInvocationParameterAsObject(1);

			// An untracked channel and address pair gives a null component name.
			if (DatagramChannelMap.isRequired(channel, socketAddress, getAgent()))
				return formatParameterizedName(data);
			else
				return null;
		}
		else {
			Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
			return null;
		}
	}
	
	/**
	 * Returns true only when the invocation is a DatagramChannel with an InetSocketAddress as
	 * parameter 1, the map classes the pair as a client connection, and the map's client check
	 * also passes. Any other case returns false.
	 */
	protected final boolean isRequired (final InvocationData data) {
		if (data.getInvocationObject() instanceof DatagramChannel 
				&& data.hasInvocationParametersAvailable() 
				&& data.getInvocationParameterAsObject(1) instanceof InetSocketAddress) 
		{
			final DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
			final InetSocketAddress socketAddress = (InetSocketAddress)data.getInvocationParameterAsObject(1);
			
			if (DatagramChannelMap.isClientConnection(channel, socketAddress)) {
				return DatagramChannelMap.isClientRequired(channel, socketAddress, getAgent());
			}
			else
				return false;
		}
		else
			return false;
	}

	public DatagramSendMethodBackendTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probeID, final Object sampleObject) {
		super(agent, parameters, probeID, sampleObject);
	}

	protected String getAnnotationTitle(final InvocationData data) {
		// The title is built from the probe's method name. A probe on a method named send gives
		// "Datagram send".
		return "Datagram " + data.getProbeInformation().getProbeIdentification().getProbeMethodName();
	}

	protected InetSocketAddress getResourceAddress(final InvocationData data) {
		final DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
		final InetSocketAddress socketAddress = (InetSocketAddress)data.getInvocationParameterAsObject(1);
		// The map resolves the reported address from both the channel and the destination, so the
		// result can differ from parameter 1 itself.
		return DatagramChannelMap.getAddress(channel, socketAddress);
	}

	protected InetSocketAddress getLocalAddress(InvocationData data) {
		final DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
		// Null when the channel's socket is not bound.
		return (InetSocketAddress)channel.socket().getLocalSocketAddress();
	}
}
