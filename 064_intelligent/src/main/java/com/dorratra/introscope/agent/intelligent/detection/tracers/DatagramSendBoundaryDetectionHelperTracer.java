/*
 * Tags client-side UDP sends on a DatagramChannel with the destination host and port.
 * ITracer_startTrace reads the destination from the second argument, as in
 * DatagramChannel.send(ByteBuffer, SocketAddress), and checks with DatagramChannelMap that the
 * channel acts as a client toward that address. It then runs the inherited start logic and, if an
 * end boundary is present afterwards, adds remote server info to the parent element.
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

public final class DatagramSendBoundaryDetectionHelperTracer extends BoundaryDetectionHelperTracer implements ITracer {
    //first parameter is buffer, second is address
    private final int ADDRESS_PARAM_INDEX = 1;

    public DatagramSendBoundaryDetectionHelperTracer(IAgent owningAgent, AttributeListing parameters, ProbeIdentification probe,
                                                     Object sampleTracedObject) {
        super(owningAgent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerNum, InvocationData id) {
        if (id.isSocketClamped()) {
            return;
        }

        // first parameter is buffer, second is address
        if (! (id.getInvocationObject() instanceof DatagramChannel) ||
            !id.hasInvocationParametersAvailable() ||
            !(id.getInvocationParameterAsObject(ADDRESS_PARAM_INDEX) instanceof InetSocketAddress)) {
            return;
        }

        // The casts are reached only after the instanceof checks above, so a destination given as
        // any other SocketAddress type ends the trace earlier rather than failing here.
        DatagramChannel channel = (DatagramChannel)id.getInvocationObject();
        InetSocketAddress socketAddr = (InetSocketAddress)id.getInvocationParameterAsObject(ADDRESS_PARAM_INDEX);

        if (!DatagramChannelMap.isClientConnection(channel, socketAddr)) {
            return;
        }

        super.ITracer_startTrace(tracerNum, id);
        // The end boundary is read only after the inherited start logic has run for this
        // invocation, and the remote info goes to the parent element rather than to id itself.
        if (id.getEndBoundary() != null) {
            InvocationDataUtils.addRemoteServerInfo(id.getParent(),
                                                    AddressHostNameHelper.getHostName(socketAddr),
                                                    socketAddr.getPort());
        }
    }
}
