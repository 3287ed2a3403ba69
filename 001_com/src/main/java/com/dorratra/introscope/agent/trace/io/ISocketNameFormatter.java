package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * A socket name formatter that keeps the names it formats for an invocation's socket, one per
 * socket metric position (see SocketFormatMetricsCache), so later calls reuse them.
 */
public interface ISocketNameFormatter extends INameFormatter {

	/**
	 * @param name the tracer's name, with its {hostname} and {port} placeholders.
	 * @param socketMetricPosition the position the name is kept under.
	 * @return the metric name, or null when the socket is not known.
	 */
	public String ISocketNameFormatter_format(String name, InvocationData data, int socketMetricPosition);
}
