/*
 * Shared alert status codes, configuration property keys, defaults and the agent identifier
 * separator.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

public interface IAlertsConstants {

	/**
	 * Status codes rise with severity, from 0 for no data to 3 for danger.
	 */
	public static final int kAlertStatusNoData = 0;
	public static final int kAlertStatusOK = 1;
	public static final int kAlertStatusCaution = 2;
	public static final int kAlertStatusDanger = 3;

	public static final String kAlertsExtensionMMEnable = "introscope.alerts.extension.managementmodules.enable";
	public static final String kAlertsExtensionPollingInterval = "introscope.alerts.extension.inventory.updatecheckintervalsecs";
	public static final String kAlertsPropertiesFile = "config/IntroscopeEnterpriseManager.properties";

	/**
	 * Defaults are strings to match property values: ALL modules and a 60-second polling interval.
	 */
	public static final String kAlertsExtensionDefaultMM = "ALL";
	public static final String kAlertsExtensionDefaultPollingIntSecs = "60";

    /**
     * Same value as AgentSnapshot's private separator constant.
     */
    public static final String AGENT_SEPARATOR = "|";

}
