/*
 * Tags client-side TCP operations on a SocketChannel with the server's host and port.
 * ITracer_startTrace skips clamped sockets and non-SocketChannel targets and lets SocketChannelMap
 * decide whether the channel is a client connection. It then runs the inherited start logic and,
 * if an end boundary is set, adds remote server info to the parent element.
 */
package com.dorratra.introscope.agent.intelligent.detection.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.introscope.agent.util.InvocationDataUtils;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.SocketChannel;

public final class NIOSocketBoundaryDetectionHelperTracer extends BoundaryDetectionHelperTracer implements ITracer {

    public NIOSocketBoundaryDetectionHelperTracer(IAgent owningAgent, AttributeListing parameters, ProbeIdentification probe,
                                                  Object sampleTracedObject) {
        super(owningAgent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(final int tracerNum, final InvocationData id) {
        if (id.isSocketClamped()) {
            return;
        }

        final Object obj = id.getInvocationObject();
        if (!(obj instanceof SocketChannel)) {
            return;
        }

        final SocketChannel channel = (SocketChannel) obj;
        /** make sure this is a client connection */
        if (!SocketChannelMap.isClientConnection(channel)) {
            return;
        }

        super.ITracer_startTrace(tracerNum, id);
        if (id.getEndBoundary() != null) {
            // Host and port come from SocketChannelMap lookups keyed by the channel, not from the
            // channel's own socket.
            InvocationDataUtils.addRemoteServerInfo(id.getParent(),
                                                    SocketChannelMap.getHost(channel),
                                                    SocketChannelMap.getPort(channel));
        }
    }
}
