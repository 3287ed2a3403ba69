/*
 * Records the remote endpoint of a client-side UDP receive on a DatagramChannel after the call has
 * returned, because the sender's address exists only as the method's return value.
 * ITracer_finishTrace filters the invocation step by step: the socket must not be clamped, the
 * target must be a DatagramChannel, the first argument a ByteBuffer, and the result an
 * InetSocketAddress that DatagramChannelMap reports as a client connection. It then suggests stack
 * trace recording and, when an end boundary is set, attaches host and port to the element on top
 * of the VirtualStack.
 */
package com.dorratra.introscope.agent.intelligent.detection.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.io.AddressHostNameHelper;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.introscope.agent.util.InvocationDataUtils;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public final class DatagramReceiveBoundaryDetectionHelperTracer extends BoundaryDetectionHelperTracer implements ITracer {

    public DatagramReceiveBoundaryDetectionHelperTracer(final IAgent owningAgent, final AttributeListing parameters,
                                                        final ProbeIdentification probe, final Object sampleTracedObject) {
        super(owningAgent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(final int tracerNum, final InvocationData id) {
        /** The actual activity is done in finishTrace */
    }

    public void ITracer_finishTrace(final int tracerNum, final InvocationData id) {
        if (id.isSocketClamped())
            return;

        final Object obj = id.getInvocationObject();
        if (!(obj instanceof DatagramChannel)) {
            return;
        }

        // Parameter 0 must be the ByteBuffer, matching DatagramChannel.receive(ByteBuffer); calls
        // with no available arguments or a different first argument are ignored.
        if (!id.hasInvocationParametersAvailable() || !(id.getInvocationParameterAsObject(0) instanceof ByteBuffer)) {
            return;
        }

        final DatagramChannel channel = (DatagramChannel) obj;
        if (!id.hasMethodResultAvailable()) {
            return;
        }

        // receive returns null when a non-blocking channel has no datagram ready, so a null here
        // ends the trace with nothing recorded.
        final Object addrObj = id.getInvocationReturnValueAsObject();
        if (addrObj == null || !(addrObj instanceof InetSocketAddress)) {
            return;
        }
        final InetSocketAddress socketAddr = (InetSocketAddress) addrObj;
        /** only handle client connection */
        if (!DatagramChannelMap.isClientConnection(channel, socketAddr)) {
            return;
        }

        // Recording is suggested for every client receive that passed the filters, whether or not
        // an end boundary exists.
        suggestStackTraceRecording();
        if (id.getEndBoundary() != null) {
            // The send-side tracers annotate id.getParent(), but this one annotates whatever
            // element is on top of the virtual stack at finish time.
            final IStackElement current = VirtualStack.peek();
            InvocationDataUtils.addRemoteServerInfo(current, AddressHostNameHelper.getHostName(socketAddr), socketAddr.getPort());
        }
    }
}
