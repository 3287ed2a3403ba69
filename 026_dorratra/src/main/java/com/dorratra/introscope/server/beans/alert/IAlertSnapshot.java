package com.dorratra.introscope.server.beans.alert;

import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.introscope.spec.server.type.AlertItemType;

/**
 * Allows access to all the relevant info related to alerts
 * <br>Alert Status should map to AlertStatus values
 * 
 */
public interface IAlertSnapshot
{
	/** The name of the alert */
	public String getAlertName();
	
	/** The Unique identifier for the alert. This identifier is used in the alert tree and for managing the alerts in the alert engine. */
	public AESEAlertID getAlertID();
	
	/** True if the alert should be broadcast by SNMP and MAIL. If false, it can still be sent to the dashboard or other visual outlets for the Introscope client. */
	public boolean isBroadcastSet();
	
	/** The module that owns this alert */
	public String getOwningManagementModule();
	
	/** The time when this snapshot was taken */
	public long getTimestamp();
	
	/** True if the alert is a simple alert (that corresponds to an agent metric) as opposed to a 
	 * composite alert (that is a parent/aggregation for other alerts) */
	public boolean isSimpleAlert();
	
	/** The name of the alert expressed as a value object that can be used to get descriptions and to re-enable this alert later */
	public AlertName toAlertName();
	
	/** True if the status has changed since the last time this alert was analyzed */
	boolean hasAlertStatusChanged();
	
	/**
	 * Compared numerically, with higher values treated as more severe, e.g. against minimumState
	 * in AlertUtils.
	 */
	public int getCurrentAlertStatus();
	
	/**
	 * Status before the latest analysis; read together with getCurrentAlertStatus.
	 */
	public int getPreviousAlertStatus();
	
	/** The value that determines the state threshold. Once it is met, the alert should change state. 
	 * (For an "is below" alert condition, if the monitored values drop below or are equal to the threshold, the state changes. 
	 * For an "is above" alert condition, if the monitored values go above or are equal to the threshold, the state changes.) 
	 * This value is defined for simple alerts only, otherwise it returns null. */
	public Number getThresholdValue();
	
	/** The components that make up this alert, if it is a simple alert. An alert is simple when it is based on a single agent value. 
	 * If the alert is not simple this value should return an empty array, and the results should be retrieved from the children alerts. */
	public ISimpleAlertComponent[] getSimpleAlertComponents();
	
	/** Gets direct child alert snapshots (just one level) */
	public IAlertSnapshot[] getDirectChildAlertSnapshots();
	
	/** Recurses down the tree of alert snapshots until it finds alert snapshots that represent simple alerts. These can be considered the root snapshots. */
	public IAlertSnapshot[] getRootSimpleAlertSnapshots();
	
	/** Recurses down the tree of alert snapshots until it finds alert snapshots that represent summaries for simple alerts. */
	public IAlertSnapshot[] getAllSummaryAlertSnapshots();
	
	/** All the blackouts to which this alert is subject. If no blackouts are defined, the value will be an empty array. */
	public AESEID[] getBlackoutIDs();
	
	/** NOT_SET: the alert and/or its components contain no information. No alerts should have this type.
	 * SIMPLE: the alert may have components that need to be accessed.
	 * AGGREGATE: the alert has no components but only computes status from children. */
	public AlertItemType getType();
	
	/**
	 * The return type is inferred from the caller's assignment. A mismatched type fails with
	 * ClassCastException where the result is assigned.
	 */
	public <T extends IExtendedAlertSnapshot> T getExtendedSnapshot();
}
