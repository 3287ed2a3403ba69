/*
 * Allocates the marker tracer for a send on a datagram channel that is not connected, where the
 * destination comes from a call argument rather than from the socket. It checks that the
 * instrumented object and the argument at addressParamIndex have the expected types, then lets
 * DatagramChannelMap decide whether the channel and address form a client connection. It returns
 * this shared tracer instance when they do, and null when they do not.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIOUnconnectedDatagramAppMapMarkerTracer extends AppMapMarkerTracer {
    /**
     * Position of the InetSocketAddress argument within the invocation parameters; the type check
     * below and the read that follows both use it.
     */
    private static final int addressParamIndex = 1;
    static Class cachedPluginClass;

    public NIOUnconnectedDatagramAppMapMarkerTracer() {
    }

    public NIOUnconnectedDatagramAppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }


    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        Object invocationObject = data.getInvocationObject();

        // Three things lead to rejection: a receiver that is not a DatagramChannel, parameters
        // that are not recorded, or an argument at addressParamIndex that is not an
        // InetSocketAddress. Each raises an assertion and allocates no tracer, so the casts that
        // follow cannot fail.
        if (!(invocationObject instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() ||
                !(data.getInvocationParameterAsObject(addressParamIndex) instanceof InetSocketAddress)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
            return null;
        }

        final DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        // The destination address of this call is used in place of the socket's peer, which a
        // channel that is not connected lacks.
        InetSocketAddress remoteAddress = (InetSocketAddress) data.getInvocationParameterAsObject(addressParamIndex);

        // on ne prend que les clients qui se connectent
        if (DatagramChannelMap.isClientConnection(channel, remoteAddress)) {
            return this;
        }
        return null;
    }

    public Class getPluginClass() {
        Class pluginClass = cachedPluginClass;
        if (pluginClass == null) {
            try {
                // Resolved by name on first use and cached in a static field. A lookup failure is
                // rethrown as NoClassDefFoundError.
                pluginClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.NIOUnconnectedDatagramAppMapMarkerTracer");
            }
            catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedPluginClass = pluginClass;
        }
        return pluginClass;
    }

    public String getName() {
        return getPluginClass().getName();
    }
}
