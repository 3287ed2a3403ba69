/*
 * Meters a listening server socket for one port. It names its resource only by the port, leaves
 * itself out of the map, adds no blame stack annotation, and counts the connections accepted in
 * each interval. The constructor gives SocketMonitor a null host and then creates the accumulator
 * that eventAccept increments.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;

public final class ServerSocketMonitor extends SocketMonitor
{
	private final ILongIntervalCounterDataAccumulator fAcceptsPerInterval;

	public ServerSocketMonitor(
		int port)
	{
		super(null, port);
		DataAccumulatorFactory factory = getDataAccumulatorFactory();
		fAcceptsPerInterval = createAcceptsPerIntervalAccumulator(factory);
	}

	
	protected String getBackendResource() {
		return null;
	}
	
	protected boolean shouldAddToMap()
	{
		return false;
	}

	protected String calculateResourceName(
		String host,
		int    port)
	{
		// The host is ignored: port 8080 gives "Sockets|Server|Port 8080".
		return new StringBuffer("Sockets|Server|Port ").append(port).toString();
	}


	private final ILongIntervalCounterDataAccumulator createAcceptsPerIntervalAccumulator(
		DataAccumulatorFactory factory)
	{
		// With no factory, the accumulator stays null.
		if(factory != null) {
			return
				factory.safeGetLongIntervalCounterDataAccumulator(new StringBuffer(String.valueOf(getResourceName())).append(":").append("Accepts Per Interval").toString());
		}
	    else {
	    	return null;
	    }
	}


	public void eventAccept()
	{
		// The accumulator is incremented only when shouldMeter allows it, and it may be null when
		// no factory was available.
		if (shouldMeter(fAcceptsPerInterval))
		{
			fAcceptsPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}
	
	protected void delegateAnnotateBlameStack(Object agentIdentifier, LazyMetricNameProvider nameProvider, InvocationData data, boolean scalePercentages) {
	 	// do nothing currently
	}


}
