/*
 * Variant of the AppMap enabling tracer for datagram channels that traces a call only when the
 * channel is a client connection to its remote address; all other tracing behaviour is inherited.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * AppMap enabling tracer for NIO datagram channels; a tracer is only
 * allocated when the channel is a client connection to its remote address.
 */
public class NIODatagramAppMapEnablingTracer
extends AppMapEnablingTracer
implements IOSGiClassPlugin
{
	private static final String kMyName = "NIODatagramAppMapEnablingTracer";

	public NIODatagramAppMapEnablingTracer()
	{
		super();
	}

	public NIODatagramAppMapEnablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public final ITracer ITracerFactory_allocateTracer(int newTracerIndex, InvocationData data)
	{
		// The traced object must be a DatagramChannel; any other type makes this cast throw.
		DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
		
		// Remote address of the channel's socket, which is null when the socket is not connected.
		InetSocketAddress remoteAddress = (InetSocketAddress) (channel.socket().getRemoteSocketAddress());
		if(DatagramChannelMap.isClientConnection(channel, remoteAddress))
		{
			return this;
		}
		// Returning null allocates no tracer for this invocation, unlike the parent, which always
		// returns itself.
		return null;
	}

	public Class getPluginClass() {
		return NIODatagramAppMapEnablingTracer.class;
	}

	public String getName() {
		return NIODatagramAppMapEnablingTracer.class.getName();
	}
}
