/*
 * Decides per call whether a socket stream invocation is traced. It returns this shared instance
 * for client connections and null otherwise. Clamped sockets are rejected before anything else.
 * When the invocation data already carries a cached socket-name object, that object's client flag
 * decides. Only without that cache is the invoked stream looked up in StreamMap. The Class object
 * is resolved lazily and kept in a static field used by getPluginClass and getName.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.StreamMap;
import com.dorratra.util.properties.AttributeListing;

public class SocketAppMapEnablingTracer extends AppMapEnablingTracer {
    private static final String kMyName = "SocketAppMapEnablingTracer";

    public final ITracer ITracerFactory_allocateTracer(int param,
            InvocationData invocationData) {

        // A clamped socket is dropped first, so neither the cached name object nor StreamMap is
        // consulted for it.
        if (invocationData.isSocketClamped()) {
            return null;
        }
        // The cast assumes the stored partial name is a SocketFormatMetricsCache. Any other
        // non-null type would throw ClassCastException here.
        SocketFormatMetricsCache partialSocketMetricsCache = (SocketFormatMetricsCache) invocationData
                .getPartialSocketFormattedName();

        if (partialSocketMetricsCache != null) {
            boolean isClientConnection = partialSocketMetricsCache
                    .isClientConnection();
            // The cached flag is used as is; StreamMap is not consulted on this path even when the
            // flag is false.
            if (isClientConnection) {
                return this;
            } else {
                return null;
            }
        } else {
            // Fallback path: with no cached entry, the invocation object itself is the key for the
            // map lookup.
            Object baseStream = invocationData.getInvocationObject();
            if (StreamMap.isClientConnection(baseStream)) {
                return this;
            }
            return null;
        }
    }

    public SocketAppMapEnablingTracer() {
        super();
    }

    public SocketAppMapEnablingTracer(IAgent agent,
            AttributeListing properties, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, properties, probeIdentification, sampleTracedObject);
    }

    /**
     * Filled by whichever of getPluginClass or getName runs first, without locking.
     */
    static Class cachedClass;

    public Class getPluginClass() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.SocketAppMapEnablingTracer");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass;
    }

    public String getName() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.SocketAppMapEnablingTracer");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass.getName();
    }
}
