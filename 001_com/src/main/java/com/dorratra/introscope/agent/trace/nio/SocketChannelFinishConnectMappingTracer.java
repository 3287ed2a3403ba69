/*
 * After SocketChannel.finishConnect reports a completed connection, registers the channel in
 * SocketChannelMap with its remote address, this probe's name parameter, and flag true. Allocation
 * always returns the shared instance and startTrace does nothing. finishTrace does the work, and
 * skips it under low overhead modes or for clamped sockets.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketChannelFinishConnectMappingTracer extends ABundledTracerFactory implements ITracer {

	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	
	public SocketChannelFinishConnectMappingTracer(
			final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeID,
			final Object sampleObject) {
		super(agent, parameters, probeID, sampleObject);
	}

	public final ITracer ITracerFactory_allocateTracer(final int tracer_mark, final InvocationData data) {
		// No checks happen here, so every call reaches finishTrace.
		return this;
	}

	public final void ITracer_startTrace(final int tracer_mark, final InvocationData data) { }

	public final void ITracer_finishTrace( final int tracer_mark,final InvocationData data) {
		if (SocketAcceptMappingTracer.checkWithOverheadMgr()) return;
		
		if (data.isSocketClamped()) return;
		
		// A call that threw, or one with no result, registers nothing.
		if (!data.hasInvocationThrownException() && data.hasMethodResultAvailable()) {
			final Boolean retval = (Boolean) data.getInvocationReturnValueAsObject();
			
			// finishConnect returns false while a non-blocking connect is still pending, so the
			// channel is registered on the later call that returns true.
			if (retval.booleanValue()) {
				// The remote address is read from the socket once the connection has completed.
				final InetSocketAddress addr = (InetSocketAddress) ((SocketChannel)data.getInvocationObject()).socket().getRemoteSocketAddress();
				SocketChannelMap.put((SocketChannel)data.getInvocationObject(), getNameParameter(), addr, true);
			}
		}		
	}

    public final void ITracerFactory_releaseTracer(final int tracer_mark, final ITracer tracer) { }
    
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    	return fReentrancyLevel;
    }
	
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

}
