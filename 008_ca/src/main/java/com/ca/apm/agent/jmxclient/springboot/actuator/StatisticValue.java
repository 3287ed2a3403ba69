package com.ca.apm.agent.jmxclient.springboot.actuator;

/**
 * One measurement of an actuator metric: its statistic (COUNT, TOTAL_TIME, MAX, VALUE ...) and
 * value.
 */
public class StatisticValue {

	private String statistic;
	private Double value;

	public String getStatistic() {
		return statistic;
	}

	public Double getValue() {
		return value;
	}
}
