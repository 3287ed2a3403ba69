/*
 * Models a host with its agents and alerts, each in a concurrent map, plus the inherited aged flag
 * and a separate status-unknown flag. Agents are keyed by name and alerts by getMdrElementId;
 * equality and hashing use only the HostName. The protected copy constructor shares the existing
 * agent map but starts an empty alert map, so agent changes through either object are seen by both
 * while alerts are not carried over. The metric path is derived from the first agent's path.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.datamodel;

import com.dorratra.apm.catalyst.common.Alert;

import java.util.concurrent.ConcurrentHashMap;

public class Host extends AgedModelEntity {
	/**
	 * Protected and not final so subclasses can reach the map; the copy constructor shares one
	 * instance between objects.
	 */
	protected ConcurrentHashMap<String, Agent> fAgents;

	private final ConcurrentHashMap<String, Alert> fStatus;
	private final HostName fHostName;

	private volatile boolean fStatusUnknown = false;

	public Host(final String hostName, final boolean aged) {
		super(aged);
		this.fAgents = new ConcurrentHashMap<String, Agent>();
		this.fStatus = new ConcurrentHashMap<String, Alert>();
		fHostName = new HostName(hostName);
	}

	protected Host(final Host existing) {
		super(existing.isAged());
		this.fHostName = existing.fHostName;
		// The same map object, not a copy, so the two hosts see each other's agent additions and
		// clears.
		this.fAgents = existing.fAgents;
		this.fStatus = new ConcurrentHashMap<String, Alert>();
	}

	@Override
	public String getName() {
		return fHostName.getHostName();
	}

	public HostName getHostName() {
		return fHostName;
	}

	public boolean hasAgent(final String agentName) {
		return fAgents.containsKey(agentName);
	}

	public Agent getAgent(final String agentName) {
		return fAgents.get(agentName);
	}

	public Agent[] getAgents() {
		return fAgents.values().toArray(new Agent[fAgents.size()]);
	}

	public boolean addAgent(final Agent agent) {
		if (fAgents.put(agent.getName(), agent) != agent) {
			return true;
		}
		return false;
	}

	public Alert getAlert(final String alertId) {
		return fStatus.get(alertId);
	}

	public Alert[] getAlerts() {
		return fStatus.values().toArray(new Alert[fStatus.size()]);
	}

	public boolean addAlert(final Alert alert) {
		// True only when no alert had this id before; a repeated id replaces the stored alert and
		// returns false, unlike addAgent.
		if (fStatus.put(alert.getMdrElementId(), alert) == null) {
			return true;
		}
		return false;
	}

	public boolean clearAlert(final String alertId) {
		if (fStatus.remove(alertId) != null) {
			return true;
		}
		return false;
	}

	public boolean isStatusUnknown() {
		return fStatusUnknown;
	}

	/**
	 * Returns true only when the flag actually changes, like setAged.
	 */
	public boolean setStatusUnknown(final boolean unknownStatus) {
		if (fStatusUnknown != unknownStatus) {
			fStatusUnknown = unknownStatus;
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fHostName == null) ? 0 : fHostName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Host other = (Host) obj;
		if (fHostName == null) {
			if (other.fHostName != null) return false;
		} else if (!fHostName.equals(other.fHostName)) return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Host: ");
		sb.append(getName());
		for (final Alert a : getAlerts()) {
			sb.append(String.format("[%s]", a.getMdrElementId()));
		}
		for (final Agent a : getAgents()) {
			sb.append(String.format("\n(%s)", a));
		}
		return sb.toString();
	}

	/**
	 * Empties agents and their frontends only; alerts and both flags are kept.
	 */
	public void clear() {
		for (final Agent a : getAgents()) {
			a.clear();
		}
		fAgents.clear();
	}

	/**
	 * Empty string when there are no agents; otherwise the first two '|' segments of one agent's
	 * path, e.g. "Domain|host1|proc|agent" gives "Domain|host1". Which agent comes first follows
	 * map order.
	 */
	@Override
	public String getFullMetricPath() {
		String metricPath = "";
		if(fAgents.size() > 0)
		{
			String[] split = getAgents()[0].getFullMetricPath().split("\\|");
			metricPath += split[0] + "|";
			metricPath += split[1];
		}
		return metricPath;
	}
}
