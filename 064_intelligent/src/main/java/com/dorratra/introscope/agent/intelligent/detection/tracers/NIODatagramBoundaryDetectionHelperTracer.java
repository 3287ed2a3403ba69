/*
 * Tags reads or writes on a connected DatagramChannel with the peer's host and port. Because the
 * traced call carries no address, ITracer_startTrace takes the peer from the channel socket's
 * remote address and confirms through DatagramChannelMap that the channel is a client connection.
 * It then runs the inherited start logic and, when an end boundary is set, adds remote server info
 * to the parent element.
 */
package com.dorratra.introscope.agent.intelligent.detection.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.AddressHostNameHelper;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.introscope.agent.util.InvocationDataUtils;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class NIODatagramBoundaryDetectionHelperTracer extends BoundaryDetectionHelperTracer implements ITracer {

    public NIODatagramBoundaryDetectionHelperTracer(final IAgent owningAgent, final AttributeListing parameters,
                                                    final ProbeIdentification probe, final Object sampleTracedObject) {
        super(owningAgent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerNum, InvocationData id) {
        if (id.isSocketClamped())
            return;

        final Object obj = id.getInvocationObject();
        if (!(obj instanceof DatagramChannel)) {
            return;
        }

        /** the object is a DatagramChannel */
        DatagramChannel channel = null;
        InetSocketAddress socketAddr = null;

        channel = (DatagramChannel) obj;
        // DatagramSocket.getRemoteSocketAddress gives the address the channel is connected to, so
        // the peer comes from channel state rather than from any call argument.
        socketAddr = (InetSocketAddress) channel.socket().getRemoteSocketAddress();

        /** only handle client connection */
        if (!DatagramChannelMap.isClientConnection(channel, socketAddr)) {
            return;
        }

        super.ITracer_startTrace(tracerNum, id);
        // This follows the same order as the send tracer: the inherited start logic runs first,
        // and only then is the end boundary checked.
        if (id.getEndBoundary() != null) {
            InvocationDataUtils.addRemoteServerInfo(id.getParent(),
                                                    AddressHostNameHelper.getHostName(socketAddr),
                                                    socketAddr.getPort());
        }
    }
}
