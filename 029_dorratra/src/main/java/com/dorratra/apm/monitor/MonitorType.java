package com.dorratra.apm.monitor;

/**
 * The kinds of events the server's monitors report.
 */
public enum MonitorType
{
	/** An agent reached the most metrics it may report: its new metrics are clamped. */
	AGENT_METRICS_LIMIT
}
