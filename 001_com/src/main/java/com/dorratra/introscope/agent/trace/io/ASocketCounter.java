package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Base of the socket tracers: each records one socket metric, kept at its position in the
 * invocation's SocketFormatMetricsCache together with the metric's accumulator.
 */
public abstract class ASocketCounter extends ABundledTracerFactory {

	public ASocketCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * @return the position of this tracer's metric in the SocketFormatMetricsCache.
	 */
	protected abstract int getMetricPosition();

	/**
	 * @return the accumulator of the invocation's socket metric, or null when there is none.
	 */
	protected abstract IDataAccumulator createDataAccumulator(InvocationData data);

	/**
	 * Formats the metric name of the invocation's socket. A socket name formatter keeps the name
	 * at the position in the socket's cache; any other formatter formats it every time.
	 *
	 * @return the name, or null when the socket is not known.
	 */
	protected final String quickFormat(InvocationData data, int position) {
		INameFormatter formatter = getCustomNameFormatter();
		if (formatter instanceof ISocketNameFormatter) {
			return ((ISocketNameFormatter) formatter).ISocketNameFormatter_format(getFormattedName(), data, position);
		}
		return formatParameterizedName(data);
	}

	/**
	 * The accumulator kept in the invocation's socket cache at this tracer's position; made and
	 * kept there on first use.
	 */
	protected final IDataAccumulator getAccumulator(InvocationData data) {
		SocketFormatMetricsCache cache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		int position = getMetricPosition();
		IDataAccumulator accumulator = (cache == null) ? null : cache.getAccumulators(position);
		if (accumulator == null) {
			accumulator = createDataAccumulator(data);
			if (accumulator != null && cache != null) {
				cache.setAccumulators(accumulator, position);
			}
		}
		return accumulator;
	}
}
