/*
 * Holds a list of RegisteredMetric entries, which starts empty rather than null.
 */
package com.ca.apm.agent.apmservices.client.metadata.register.model;

import java.util.ArrayList;
import java.util.List;

public class RegisteredMetrics {

	private List<RegisteredMetric> metrics = new ArrayList<RegisteredMetric>();

	/**
	 * Returns the live list, so adding to it changes this object.
	 */
	public List<RegisteredMetric> getMetrics() {
		return metrics;
	}

	public void setMetrics(List<RegisteredMetric> metrics) {
		this.metrics = metrics;
	}	



}
