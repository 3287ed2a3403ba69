/*
 * Backend tracer for DatagramChannel calls. It reads the channel socket's connected remote address
 * and asks DatagramChannelMap whether the call is required and is a client connection, and which
 * address to report. isRequired gates annotation in ChannelBackendTracer, getResourceAddress
 * supplies the remote endpoint and getLocalAddress the local one.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;

/**
 * The implementation of the backend tracer for DatagramChannel.
 *
 */
public final class DatagramBackendTracer extends ChannelBackendTracer {

	public DatagramBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.BackendTracer#getComponentName(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected final String getComponentName(InvocationData data) {
        Object invocationObject = data.getInvocationObject();
        // A non-DatagramChannel invocation object is asserted as an instrumentation error and
        // yields a null component name.
        if (invocationObject instanceof java.nio.channels.DatagramChannel) {
            java.nio.channels.DatagramChannel channel = (java.nio.channels.DatagramChannel) invocationObject;
            // For an unconnected socket this address is null, and it is passed to
            // DatagramChannelMap as it is.
            InetSocketAddress remoteAddress =
                (InetSocketAddress) channel.socket().getRemoteSocketAddress();
            if (DatagramChannelMap.isRequired(channel, remoteAddress, getAgent())) {
                return formatParameterizedName(data);
            }
        } else {
            Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.nio.ChannelBackendTracer#isRequired(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected final boolean isRequired(InvocationData data) {
        if (data.getInvocationObject() instanceof java.nio.channels.DatagramChannel) {
            java.nio.channels.DatagramChannel channel = (java.nio.channels.DatagramChannel) data.getInvocationObject();
            InetSocketAddress remoteAddress =
                (InetSocketAddress) channel.socket().getRemoteSocketAddress();
            if (DatagramChannelMap.isRequired(channel,remoteAddress, getAgent())) {
                // Only calls that DatagramChannelMap both requires and classifies as client
                // connections are annotated; everything else returns false.
                return DatagramChannelMap.isClientConnection(channel, remoteAddress);
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.nio.ChannelBackendTracer#getAnnotationTitle(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected String getAnnotationTitle(InvocationData data) {
        // A probe on a method named send gives the title "Datagram send".
        return "Datagram " + data.getProbeInformation().getProbeIdentification().getProbeMethodName();
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.nio.ChannelBackendTracer#getResourceAddress(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected InetSocketAddress getResourceAddress(InvocationData data) {
        // Casts without an instanceof check; in ChannelBackendTracer this runs only after
        // isRequired returned true for the same data.
        java.nio.channels.DatagramChannel channel = (java.nio.channels.DatagramChannel) data.getInvocationObject();
        InetSocketAddress remoteAddress =
            (InetSocketAddress) channel.socket().getRemoteSocketAddress();
        // The reported address is chosen by DatagramChannelMap from the channel and its connected
        // remote address.
        return DatagramChannelMap.getAddress(channel, remoteAddress);
    }

	protected InetSocketAddress getLocalAddress(InvocationData data) {
		java.nio.channels.DatagramChannel channel = (java.nio.channels.DatagramChannel) data.getInvocationObject();
        InetSocketAddress localAddress =
            (InetSocketAddress) channel.socket().getLocalSocketAddress();
        // Null when the socket is not bound, a case ChannelBackendTracer handles by passing no
        // local address.
        return localAddress;
	}

}
