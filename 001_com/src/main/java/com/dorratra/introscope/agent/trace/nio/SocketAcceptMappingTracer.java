/*
 * Registers accepted connections in SocketChannelMap. After ServerSocketChannel.accept returns a
 * SocketChannel, both the server channel and the accepted channel are stored under this probe's
 * name parameter, with the server's local port and flag false. Allocation returns the single
 * shared instance unless the socket is clamped, the invocation is not a ServerSocketChannel, or a
 * selector open is in progress on the thread. The class also holds the static overhead-mode check
 * that the other tracers here call before doing work.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class SocketAcceptMappingTracer extends ABundledTracerFactory implements ITracer {

	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	
	public SocketAcceptMappingTracer(
			final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeID,
			final Object sampleObject) {
		super(agent, parameters, probeID, sampleObject);
	}

	public final ITracer ITracerFactory_allocateTracer(final int tracer_mark, final InvocationData data) {
        if (data.isSocketClamped())
        	return null;
        
		final Object invocationObject = data.getInvocationObject();

		if (invocationObject instanceof ServerSocketChannel) {
            
            if ( ! SelectorOpenWatcher.isInSelectorOpen())
            	return this;
            else	// accepts made while a selector is being opened are not traced
            	return null;
		}
		else {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocketChannel");
			return null;
		}
	}

	/**
	 * Nothing is needed before the call, because all the work depends on the channel that accept
	 * returns.
	 */
	public final void ITracer_startTrace(final int tracer_mark, final InvocationData data) { }

	public final void ITracer_finishTrace( final int tracer_mark,final InvocationData data) {
		// Under a low overhead mode, accepted channels are never added to the map.
		if (checkWithOverheadMgr()) return;
		
		if (!data.hasMethodResultAvailable()) {
			Assertion.wilyAssert("Instrumentation error: no method result");
			return;
		}
			
		final Object methodResult = data.getInvocationReturnValueAsObject();
		
		// accept returns null on a non-blocking channel when no connection is pending.
		if (methodResult == null)
			// nothing to do
			return;
		
		if (!(methodResult instanceof SocketChannel)) {
			Assertion.wilyAssert("Instrumentation error: method result is not a SocketChannel");
			return;
		}
			
		final SocketChannel sc = (SocketChannel) methodResult; 
		final ServerSocketChannel ssc = (ServerSocketChannel) data.getInvocationObject();

		// Builds a wildcard address with only the server's port. A server bound to port 8080 gives
		// the wildcard address with port 8080, whichever interface it listens on.
		final InetSocketAddress localAddress = new InetSocketAddress(ssc.socket().getLocalPort());

		// Both channels get the same name and address. The flag is false here, while the
		// finishConnect mapping tracer passes true.
		SocketChannelMap.put(ssc, getNameParameter(), localAddress, false);
		SocketChannelMap.put(sc, getNameParameter(), localAddress, false);
	}

    public final void ITracerFactory_releaseTracer(final int tracer_mark, final ITracer tracer) { }
    
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    	return fReentrancyLevel;
    }
	
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * This check is static so that every tracer here can call it without an instance. When it
	 * returns true, callers skip their work.
	 */
	public static boolean checkWithOverheadMgr ()
	{
			// true when the overhead mode is low enough that tracing should be skipped
		return OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
				|| OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode();
	}
}
