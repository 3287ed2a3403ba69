/*
 * Stand-in for the server's event of its agent metrics limit monitor (not in this repo): the clamp and critical event
 * that the server's event monitor service sends the console, which shows it in the active feedback window. The build
 * puts it in parts/target/lib/console-standins.jar, on the console's class path, as the console's installation holds
 * the server's event classes. It is no part of the product.
 */
package com.dorratra.apm.monitor;

import com.dorratra.introscope.spec.metric.Metric;

import java.io.Serializable;

/**
 * An agent's metrics limit clamp: active while the agent has reported more metrics than the limit.
 */
public final class AgentMetricsLimitEvent implements IClampEvent, ICriticalEvent, IMonitorEventContext, Serializable {
	private static final long serialVersionUID = 1L;

	/** the server setting of the limit, the event's name **/
	public static final String kMetricsLimitProperty = "introscope.enterprisemanager.agent.metrics.limit";

	private final String fAgent;
	private final int fMetricCount;
	private final int fLimit;
	private final boolean fActive;
	private final long fTime = System.currentTimeMillis();
	/** the agent's first metric past the limit **/
	private final Metric fMetric;
	private final CollectorInfo fCollector;

	public AgentMetricsLimitEvent(String agent, int metricCount, int limit, boolean active, Metric metric,
			CollectorInfo collector) {
		fAgent = agent;
		fMetricCount = metricCount;
		fLimit = limit;
		fActive = active;
		fMetric = metric;
		fCollector = collector;
	}

	public String getName() {
		return kMetricsLimitProperty;
	}

	public String getDescription() {
		return "Agent metrics limit";
	}

	public String getLocalizedHelpText() {
		return "An agent reports more metrics than the server's limit " + kMetricsLimitProperty + " allows.";
	}

	public String getLocalizedContextualInfo() {
		return fAgent + (fActive ? " reports " + fMetricCount + " metrics, more than the limit of " + fLimit
				: " no longer reports more metrics than the limit of " + fLimit);
	}

	public Number getValue() {
		return Integer.valueOf(fMetricCount);
	}

	public Number getThreshold() {
		return Integer.valueOf(fLimit);
	}

	public String getSource() {
		return fAgent;
	}

	public boolean isActive() {
		return fActive;
	}

	public long getLatestClampedTime() {
		return fTime;
	}

	public IMonitorEventContext getClampContext() {
		return this;
	}

	public Metric metric() {
		return fMetric;
	}

	public Severity getSeverity() {
		return fActive ? Severity.DANGER : Severity.NORMAL;
	}

	public CollectorInfo getCollectorInfo() {
		return fCollector;
	}
}
