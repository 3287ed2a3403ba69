package com.ca.apm.agent.jmxclient.springboot.actuator;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric as Spring Boot's actuator metrics endpoint returns it (read with Gson):
 * {"name":..., "measurements":[{"statistic":"COUNT","value":3.0}], "availableTags":[{"tag":"area","values":["heap"]}]}.
 */
public class MetricValue {

	private String name;
	private List<StatisticValue> measurements = new ArrayList<StatisticValue>();
	private List<TagValue> availableTags = new ArrayList<TagValue>();

	public String getName() {
		return name;
	}

	public List<StatisticValue> getMeasurements() {
		return measurements;
	}

	public List<TagValue> getAvailableTags() {
		return availableTags;
	}
}
