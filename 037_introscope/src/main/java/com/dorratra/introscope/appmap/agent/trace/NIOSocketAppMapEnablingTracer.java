/*
 * Decides per call whether a socket-channel invocation is traced. The allocate method returns this
 * same instance only when SocketChannelMap reports the invoked channel as a client connection, and
 * null otherwise, so no tracer object is created per call. All other tracing behaviour is
 * inherited from AppMapEnablingTracer. The Class object is looked up by name on first use and kept
 * in a static field that getPluginClass and getName share.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.util.properties.AttributeListing;

public class NIOSocketAppMapEnablingTracer extends AppMapEnablingTracer {
    private static final String kMyName = "NIOSocketAppMapEnablingTracer";

    /**
     * A null return means the call is not traced. For a channel the map does not report as a
     * client connection, the result is null.
     */
    public final ITracer ITracerFactory_allocateTracer(int param,
            InvocationData invocationData) {
        Object sockChannel = invocationData.getInvocationObject();
        if (SocketChannelMap.isClientConnection(sockChannel)) {
            return this;
        }
        return null;
    }

    public NIOSocketAppMapEnablingTracer() {
        super();
    }

    public NIOSocketAppMapEnablingTracer(IAgent agent,
            AttributeListing properties, ProbeIdentification probeIdentification,
            Object sampleTracedObject) {
        super(agent, properties, probeIdentification, sampleTracedObject);
    }

    /**
     * Filled on first use by either getPluginClass or getName, with no lock; two racing threads
     * both store the result of the same lookup.
     */
    static Class cachedClass;

    public Class getPluginClass() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.NIOSocketAppMapEnablingTracer");
            } catch (ClassNotFoundException x) {
                // A failed lookup is rethrown as an Error with the lookup message, so callers need
                // no checked-exception handling.
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass;
    }

    public String getName() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.dorratra.introscope.appmap.agent.trace.NIOSocketAppMapEnablingTracer");
            } catch (ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
        }
        return cachedClass.getName();
    }
}
