/*
 * Measures how many bytes a DatagramChannel receive call writes into its ByteBuffer argument, and
 * adds that count to an integer rate accumulator named for the invocation. One instance serves as
 * both factory and tracer. Allocation checks the shape of the invocation and returns itself.
 * startTrace stores the buffer position in the InvocationData, and finishTrace computes the change
 * after the call. A count is recorded only when the call returned a sender address and
 * DatagramChannelMap says that channel and address must be tracked. Both trace steps return early
 * when SocketAcceptMappingTracer.checkWithOverheadMgr reports a low overhead mode.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public final class DatagramReceiveMethodResultRateTracer extends ABundledTracerFactory implements ITracer {
	
	/**
	 * Key for the pre-call buffer position. startTrace writes it and finishTrace reads it back
	 * from the same InvocationData, because the shared tracer instance holds no per-call fields.
	 */
	private static final String POSITION_BEFORE = "position-before";

	/**
	 * Computed once per instance from the kNone default, then returned unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	
	/**
	 * Called by the InvocationData overload once a metric name has been formatted.
	 */
	protected final IIntegerRateDataAccumulator createDataAccumulator(final String metricName) {
		return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(metricName);
	}
	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}
	
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	public DatagramReceiveMethodResultRateTracer(
			final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeID,
			final Object sampleTracedObject) {
		
		super(agent, parameters, probeID, sampleTracedObject);
	}
	
	/**
	 * Returns this shared instance, not a new tracer, so every piece of per-call state must live
	 * in InvocationData. When the invocation does not match, it asserts and returns null, and the
	 * call is not traced.
	 */
	public final ITracer ITracerFactory_allocateTracer (final int tracer_mark, final InvocationData data) {
		final Object invocationObject = data.getInvocationObject();
		if (invocationObject instanceof DatagramChannel
				&& data.hasInvocationParametersAvailable()
				&& data.getInvocationParameterAsObject(0) instanceof ByteBuffer )
			return this;
		
		Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter of type ByteBuffer");
		return null;
	}
	
	public final void ITracer_startTrace (final int tracer_mark, final InvocationData data) {
		if (SocketAcceptMappingTracer.checkWithOverheadMgr()) return;
		
		ByteBuffer bb = (ByteBuffer)data.getInvocationParameterAsObject(0); 
		// Boxed because InvocationData holds objects. For example, a buffer at position 10 before
		// the call stores Integer 10.
		data.put(POSITION_BEFORE, Integer.valueOf(bb.position()));
	}
	
	// mechanism for reusable data accumulator
	protected final IIntegerRateDataAccumulator createDataAccumulator(final InvocationData data) {

		final DatagramChannel channel = (DatagramChannel)data.getInvocationObject();

		// With no method result available, for example when the call threw, no accumulator is
		// returned and nothing is counted.
		if (data.hasMethodResultAvailable()) {

			final Object returnValue = data.getInvocationReturnValueAsObject();
			// DatagramChannel.receive returns null when a non-blocking channel has no datagram
			// ready, so nothing arrived and nothing is counted.
			if (returnValue == null) return null;
			
			if (! (returnValue instanceof InetSocketAddress)) {
				Assertion.wilyAssert("Instrumentation error: instrumented method return value is not an InetSocketAddress");
				return null;
			}
			
			final InetSocketAddress address = (InetSocketAddress)returnValue;		
			
			// An address the map does not require ends in null, just like a name that cannot be
			// formatted.
			if (DatagramChannelMap.isRequired(channel, address, getAgent())) {	
				final String metricName = formatParameterizedName(data);
				if (metricName != null) {
					return createDataAccumulator(metricName);
				}
				else {
					return null;
				}
			}
			else
				return null;
		}
		else
			return null;
	}
	
	public final void ITracer_finishTrace (final int tracer_mark, final InvocationData data) {
		if (SocketAcceptMappingTracer.checkWithOverheadMgr()) return;
		
		// Clamped sockets are skipped before any accumulator lookup or buffer arithmetic.
		if (data.isSocketClamped()) return;
		
		final IIntegerRateDataAccumulator accum = createDataAccumulator(data);
		
		// A null or shut-off accumulator drops the count without reading the buffer.
		if (accum != null && ! accum.IDataAccumulator_isShutOff()) {
			ByteBuffer bb = (ByteBuffer)data.getInvocationParameterAsObject(0);
			
			Integer integerPositionBefore = (Integer)data.get(POSITION_BEFORE);
			
			// The property is missing when startTrace returned early without storing a position.
			// In that case the count is skipped and an assertion is raised.
			if (integerPositionBefore != null) {
				final int positionBefore = integerPositionBefore.intValue();
				
				// Bytes read is the position change. For example, 10 before and 58 after gives 48,
				// which is added as a batch of 48 incidents.
				final int bytesRead =  bb.position() - positionBefore;
				
				accum.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead);
			}
			else {
				Assertion.wilyAssert("Instrumentation error: property " + POSITION_BEFORE + " missing");
			}
		}
	}
	
	/**
	 * Nothing to release, since allocation hands out this instance.
	 */
	public final void ITracerFactory_releaseTracer (final int tracer_mark, final ITracer tracer) { }

}
