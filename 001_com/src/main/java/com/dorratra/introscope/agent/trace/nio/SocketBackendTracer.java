/*
 * Supplies the SocketChannel-specific hooks for ChannelBackendTracer: whether a call is a backend
 * call, its component name, its annotation title, and its remote and local addresses. Requirement
 * and remote address come from the channel's entry in SocketChannelMap, and the local address
 * comes from the socket.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketBackendTracer extends ChannelBackendTracer {

	public SocketBackendTracer(
			final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeID,
			final Object sampleObject) {
		super(agent, parameters, probeID, sampleObject);
	}

	protected final String getComponentName(final InvocationData data) {
		final Object invocationObject = data.getInvocationObject();

		if (invocationObject instanceof SocketChannel) {
			final SocketChannel socketChannel = (SocketChannel)invocationObject;
			// A channel the map does not require falls through to the final null.
			if (SocketChannelMap.isRequired(socketChannel, getAgent()))
				return formatParameterizedName(data);
		}
		else {
			// Unlike isRequired, a non-SocketChannel here returns null without asserting.
			return null;
		}
			
		return null;
	}

	protected final boolean isRequired (final InvocationData data) {
		final Object invocationObject = data.getInvocationObject();

		if (invocationObject instanceof SocketChannel) {
			final SocketChannel channel = (SocketChannel)invocationObject;
			// Both map conditions must hold: the channel is required and it is recorded as a
			// client connection.
			return SocketChannelMap.isRequired(channel, getAgent())
					? SocketChannelMap.isClientConnection(channel) 
					: false;					
		}
		else {
			Assertion.wilyAssert("Instrumentation error: invocation object not a SocketChannel");
			return false;
		}
	}
	
	protected String getAnnotationTitle(final InvocationData data) {
		// The title is built from the probe's method name. A probe on a method named write gives
		// "Socket write".
		return "Socket " + data.getProbeInformation().getProbeIdentification().getProbeMethodName();
	}

	protected InetSocketAddress getResourceAddress(final InvocationData data) {
		final Object channel = data.getInvocationObject();
		// The address is read from the map, so it is whatever a mapping tracer stored for this
		// channel.
		return SocketChannelMap.getAddress(channel);
	}

	protected InetSocketAddress getLocalAddress(final InvocationData data) {
		final Object channel = data.getInvocationObject();
		if (channel instanceof SocketChannel) {
			final SocketChannel sc = (SocketChannel)channel;
			// Null when the socket is not bound.
			return (InetSocketAddress)sc.socket().getLocalSocketAddress();
		}
		else
			return null;
	}

}
