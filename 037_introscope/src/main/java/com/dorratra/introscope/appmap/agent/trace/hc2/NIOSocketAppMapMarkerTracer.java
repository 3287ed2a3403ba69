/*
 * Allocates the marker tracer for an NIO socket channel only when SocketChannelMap reports the
 * invocation object as a client connection, and returns null otherwise. The plugin class is
 * resolved by name once and then cached in a static field.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

public class NIOSocketAppMapMarkerTracer extends AppMapMarkerTracer {
    static Class cachedPluginClass;

    public NIOSocketAppMapMarkerTracer() {
    }

    public NIOSocketAppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        // on ne prend que les sockets clientes
        if (SocketChannelMap.isClientConnection(data.getInvocationObject())) {
            // The same tracer instance is shared by every qualifying invocation; null means
            // nothing is traced for that call.
            return this;
        }
        return null;
    }

    public Class getPluginClass() {
        Class pluginClass = cachedPluginClass;
        if (pluginClass == null) {
            try {
                // The class is loaded by its literal name, and the NoClassDefFoundError thrown
                // below on failure escapes to the caller of getName.
                pluginClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.hc2.NIOSocketAppMapMarkerTracer");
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
