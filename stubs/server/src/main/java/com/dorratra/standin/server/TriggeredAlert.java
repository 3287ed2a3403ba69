/*
 * The server's stand-in: an alert that triggered, as the server (not in this repo) hands it to the alert actions. It
 * is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.server.beans.alert.AlertName;
import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.introscope.server.beans.alert.IExtendedAlertSnapshot;
import com.dorratra.introscope.server.beans.alert.ISimpleAlertComponent;
import com.dorratra.introscope.server.enterprise.entity.alert.ITriggeredAlertInfo;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;

import java.net.InetAddress;

/**
 * A simple alert's evaluation that made it trigger: its status, the one before, and the metrics it was evaluated on,
 * each with its value and status. Its messages name the alert, its status and (the long one) each metric's value.
 */
final class TriggeredAlert implements ITriggeredAlertInfo {

	private static final String[] kStatusNames = { "No Data", "OK", "Caution", "Danger" };

	private final AESEAlertID fID;
	private final ESESimpleAlertDescriptor fDescriptor;
	private final String fName;
	private final int fStatus;
	private final int fPreviousStatus;
	private final Component[] fComponents;
	private final long fTime = System.currentTimeMillis();

	TriggeredAlert(AESEAlertID id, ESESimpleAlertDescriptor descriptor, int status, int previousStatus, Component[] components) {
		fID = id;
		fDescriptor = descriptor;
		fName = descriptor == null ? "Test alert" : descriptor.getName();
		fStatus = status;
		fPreviousStatus = previousStatus;
		fComponents = components;
	}

	/**
	 * @return the alert that an alert action's test runs for: danger, of no metric
	 */
	static TriggeredAlert test() {
		return new TriggeredAlert(null, null, AESEAlertDescriptor.kAlertStatusDanger, AESEAlertDescriptor.kAlertStatusOK, new Component[0]);
	}

	public String getAlertName() {
		return fName;
	}

	public AESEAlertID getAlertID() {
		return fID;
	}

	public boolean isBroadcastSet() {
		return fDescriptor != null && fDescriptor.isBroadcast();
	}

	public String getOwningManagementModule() {
		return fDescriptor == null ? null : String.valueOf(fDescriptor.getModuleID());
	}

	public long getTimestamp() {
		return fTime;
	}

	public boolean isSimpleAlert() {
		return true;
	}

	public AlertName toAlertName() {
		return new AlertName(fDescriptor, getOwningManagementModule(), fName, true);
	}

	public boolean hasAlertStatusChanged() {
		return fStatus != fPreviousStatus;
	}

	public int getCurrentAlertStatus() {
		return fStatus;
	}

	public int getPreviousAlertStatus() {
		return fPreviousStatus;
	}

	public Number getThresholdValue() {
		if (fDescriptor == null) {
			return null;
		}
		return fStatus == AESEAlertDescriptor.kAlertStatusDanger ? fDescriptor.getDangerTargetValue() : fDescriptor.getCautionTargetValue();
	}

	public ISimpleAlertComponent[] getSimpleAlertComponents() {
		return fComponents;
	}

	public IAlertSnapshot[] getDirectChildAlertSnapshots() {
		return new IAlertSnapshot[0];
	}

	public IAlertSnapshot[] getRootSimpleAlertSnapshots() {
		return new IAlertSnapshot[] { this };
	}

	public IAlertSnapshot[] getAllSummaryAlertSnapshots() {
		return new IAlertSnapshot[0];
	}

	public AESEID[] getBlackoutIDs() {
		return new AESEID[0];
	}

	public AlertItemType getType() {
		return AlertItemType.kAlertItemType;
	}

	public <T extends IExtendedAlertSnapshot> T getExtendedSnapshot() {
		return null;
	}

	public long getAlertTriggeredTime() {
		return fTime;
	}

	public ILocalizableMessage getShortAlertMessage() {
		return new LocalizedMessage(fName + " is " + kStatusNames[fStatus]);
	}

	public ILocalizableMessage getLongAlertMessage() {
		StringBuilder message = new StringBuilder(fName).append(" changed from ").append(kStatusNames[fPreviousStatus])
				.append(" to ").append(kStatusNames[fStatus]);
		for (Component component : fComponents) {
			message.append("; ").append(component.getMetric()).append(" = ").append(component.getCurrentMetricValue().getValueAsString());
		}
		return new LocalizedMessage(message.toString());
	}

	public String getEMHost() {
		return InetAddress.getLoopbackAddress().getHostName();
	}

	public String getEMIPAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public String getEMName() {
		return "Server stand-in";
	}

	/**
	 * One metric of the alert's evaluation.
	 */
	static final class Component implements ISimpleAlertComponent {
		private final AgentName fAgent;
		private final AgentMetricData fData;
		private final int fStatus;

		Component(AgentName agent, AgentMetricData data, int status) {
			fAgent = agent;
			fData = data;
			fStatus = status;
		}

		public AgentMetric getAgentMetric() {
			return fData.getAgentMetric();
		}

		public AgentName getAgentName() {
			return fAgent;
		}

		public Metric getMetric() {
			return Metric.getMetric(fAgent, fData.getAgentMetric());
		}

		public IMetricDataValue getCurrentMetricValue() {
			return fData.getDataValue();
		}

		public int getCurrentMetricStatus() {
			return fStatus;
		}
	}
}
