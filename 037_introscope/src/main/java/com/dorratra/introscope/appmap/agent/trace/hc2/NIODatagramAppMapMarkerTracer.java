/*
 * Allocates the marker tracer for a DatagramChannel only when the channel's connected peer address
 * qualifies as a client connection under DatagramChannelMap. It shares one tracer instance across
 * calls and returns null otherwise.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class NIODatagramAppMapMarkerTracer extends AppMapMarkerTracer {
    /**
     * Static cache of the resolved class; concurrent first calls may each perform the lookup
     * before one assignment wins.
     */
    static Class cachedPluginClass;

    public NIODatagramAppMapMarkerTracer() {
    }

    public NIODatagramAppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        // vérification : on ne prend que les sockets clientes
        final DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        // The peer comes from the channel's socket; for a datagram socket that is not connected,
        // getRemoteSocketAddress yields null, and that null is passed on as-is.
        InetSocketAddress remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
        if (DatagramChannelMap.isClientConnection(channel, remoteAddress)) {
            // Returns this shared tracer rather than a new one; null tells the factory caller that
            // no tracer is allocated for this invocation.
            return this;
        }
        return null;
    }

    public Class getPluginClass() {
        Class pluginClass = cachedPluginClass;
        if (pluginClass == null) {
            try {
                // A lookup failure is rethrown as NoClassDefFoundError, so it surfaces as a
                // linkage error rather than a checked exception.
                pluginClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.NIODatagramAppMapMarkerTracer");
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
