package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * A cached socket name formatter whose placeholders are filled in the socket's resource name only:
 * the metric name is the filled resource, a colon and the tracer's name. Each formatted name is
 * kept in the invocation's socket cache at its metric position.
 */
public abstract class APartialMetricCachedSocketNameFormatter extends ACachedSocketNameFormatter {

	public APartialMetricCachedSocketNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Only the resource name takes part in the placeholder substitution.
	 */
	protected String getFormattableMetric(String resourceName, String name) {
		return resourceName;
	}

	/**
	 * For example, the filled resource "Sockets|db1|Port 5432" and the name "Bytes Read" give
	 * "Sockets|db1|Port 5432:Bytes Read".
	 */
	protected String calculateMetricNameFromBuilderString(String bldrString, String name) {
		return calculateMetricName(bldrString, name);
	}

	protected void updateCachedResource(String name, InvocationData data, String bldrString, int socketMetricPosition) {
		SocketFormatMetricsCache cache = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
		if (cache != null) {
			cache.setFormattedMetrics(calculateMetricNameFromBuilderString(bldrString, name), socketMetricPosition);
		}
	}
}
