package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.Arrays;

/**
 * The metrics one repository gathers for, as a map key: two arrays with equal metrics in the same
 * order are equal.
 */
public class AAgentMetricArray {

	private final AgentMetric[] fMetrics;

	private final int fHashCode;

	public AAgentMetricArray(AgentMetric[] metrics) {
		fMetrics = metrics;
		fHashCode = Arrays.hashCode(metrics);
	}

	public AAgentMetricArray(AgentMetric metric) {
		this(new AgentMetric[] { metric });
	}

	public static AAgentMetricArray getInstance(AgentMetric metric) {
		return new AAgentMetricArray(metric);
	}

	public static AAgentMetricArray getInstance(AgentMetric[] metrics) {
		return new AAgentMetricArray(metrics);
	}

	/**
	 * The array itself, not a copy.
	 */
	public AgentMetric[] getMetrics() {
		return fMetrics;
	}

	/**
	 * Throws AssertionFailureException if the array or one of its metrics is missing or the null
	 * metric.
	 */
	public static void assertNoNullMetric(AAgentMetricArray metricArray) {
		if (metricArray == null || metricArray.fMetrics == null) {
			throw new AssertionFailureException("The metric array is null."); //$NON-NLS-1$
		}
		for (int i = 0; i < metricArray.fMetrics.length; i++) {
			AgentMetric metric = metricArray.fMetrics[i];
			if (metric == null || metric == AgentMetric.kNullAgentMetric) {
				throw new AssertionFailureException("The metric at position " + i + " is null."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public int hashCode() {
		return fHashCode;
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof AAgentMetricArray)) {
			return false;
		}
		return Arrays.equals(fMetrics, ((AAgentMetricArray) o).fMetrics);
	}

	public String toString() {
		return Arrays.toString(fMetrics);
	}
}
