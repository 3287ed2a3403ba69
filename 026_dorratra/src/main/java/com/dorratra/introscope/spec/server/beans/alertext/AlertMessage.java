/*
 * Serializable holder for one alert event: management module, agent and alert identifiers, metric
 * name, current and previous status, warning and critical thresholds, the current value as text
 * and a message. It has only accessors, so callers must do any checks on the values.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import java.io.Serializable;

/**
 * Holds the alert message  
 */
public class AlertMessage implements Serializable {
	
	private static final long serialVersionUID = 5282894377703208200L;
	private String manModuleName;
	private String agentIdentifier;
	private String alertIdentifier;
	private String metricName;
	/**
	 * Plain ints with no range check. IAlertsConstants defines 0 to 3 for no data, OK, caution and
	 * danger, but nothing here enforces that.
	 */
	private int currentStatus;
	private int previousStatus;
	private int warningThreshold;
	private int criticalThreshold;
	/**
	 * Kept as a String, unlike the int thresholds.
	 */
	private String currentValue;	
	private String alertMessage;
	
	public AlertMessage() {

	}
	
	/**
	 * The parameter named alertName sets alertIdentifier. Every other field keeps its default:
	 * null for strings, 0 for ints.
	 */
	public AlertMessage(String alertName) {
		this.alertIdentifier = alertName;
	}
	
	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}
	
	public String getAlertIdentifier() {
		return alertIdentifier;
	}

	public void setAlertIdentifier(String alertName) {
		this.alertIdentifier = alertName;
	}

	public String getAgentIdentifier() {
		return agentIdentifier;
	}

	public void setAgentIdentifier(String agentIdentifier) {
		this.agentIdentifier = agentIdentifier;
	}

	public String getManModuleName() {
		return manModuleName;
	}

	public void setManModuleName(String manModuleName) {
		this.manModuleName = manModuleName;
	}

	public int getCriticalThreshold() {
		return criticalThreshold;
	}

	public void setCriticalThreshold(int criticalThreshold) {
		this.criticalThreshold = criticalThreshold;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public int getPreviousStatus() {
		return previousStatus;
	}

	public void setPreviousStatus(int previousStatus) {
		this.previousStatus = previousStatus;
	}

	public int getWarningThreshold() {
		return warningThreshold;
	}

	public void setWarningThreshold(int warningThreshold) {
		this.warningThreshold = warningThreshold;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}
	
}
